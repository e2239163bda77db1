package retrofit;

import java.lang.reflect.Type;

import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * The error handed to LanravoCallback.failure: a copy of the RetrofitError that Retrofit reported,
 * with the same message, URL, response, success type, kind and cause, and a converter that reads
 * bodies as the original does, so getBody and getBodyAs still give the server's error body.
 *
 * It lives in Retrofit's package because RetrofitError's constructor is package-private.
 */
public class LanravoError extends RetrofitError {

    public LanravoError(RetrofitError error) {
        super(error.getMessage(), error.getUrl(), error.getResponse(), converterOf(error), error.getSuccessType(),
                error.getKind(), error.getCause());
        setStackTrace(error.getStackTrace());
    }

    /**
     * RetrofitError keeps its converter private, and getBodyAs is the one method that uses it. A
     * converter that asks the original error's getBodyAs gives the copy the same results.
     */
    private static Converter converterOf(final RetrofitError error) {
        return new Converter() {
            @Override
            public Object fromBody(TypedInput body, Type type) {
                return error.getBodyAs(type);
            }

            @Override
            public TypedOutput toBody(Object object) {
                throw new UnsupportedOperationException("LanravoError only reads bodies");
            }
        };
    }
}
