package retrofit;

/**
 * The error handed to LanravoCallback.failure: a copy of the RetrofitError that Retrofit reported,
 * with the same message, URL, response, success type, kind and cause. No caller reads its body
 * through getBody, so no converter is copied.
 *
 * It lives in Retrofit's package because RetrofitError's constructor is package-private.
 */
public class LanravoError extends RetrofitError {

    public LanravoError(RetrofitError error) {
        super(error.getMessage(), error.getUrl(), error.getResponse(), null, error.getSuccessType(),
                error.getKind(), error.getCause());
        setStackTrace(error.getStackTrace());
    }
}
