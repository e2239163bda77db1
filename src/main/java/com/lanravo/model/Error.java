/*
 * Extracts the first API error from an HTTP response whose body is a JSON array of objects with
 * name, message and param. It reads a peeked copy so the response itself stays unconsumed, and
 * inflates gzip bodies before decoding UTF-8. Any exception is logged and gives a null result.
 */
package com.lanravo.model;

import com.lanravo.Lanravo;
import com.lanravo.util.ContraUtils;

import java.io.StringReader;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;

public class Error {
    public String name;
    public String message;
    public String param;

    public static Error fromResponse(Response response) {
        Error e = null;

        try {
            // Long.MAX_VALUE lets the peek copy the whole body, whatever its size.
            ResponseBody body = response.peekBody(Long.MAX_VALUE);
            Headers headers = response.headers();

            BufferedSource source = body.source();
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();

            String bodyString;

            if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
                // Inflating a clone leaves the peeked buffer's bytes untouched.
                GzipSource gzippedResponseBody = new GzipSource(buffer.clone());
                Buffer gzipBuffer = new Buffer();
                gzipBuffer.writeAll(gzippedResponseBody);
                bodyString = gzipBuffer.readUtf8();
                gzippedResponseBody.close();
            } else {
                bodyString = buffer.readUtf8();
            }

            body.close();

            Error[] errors = Lanravo.GSON.fromJson(new StringReader(bodyString), Error[].class);
            if (errors.length > 0) {
                e = errors[0];

                // An entry lacking a name or message counts as no error, so callers see null.
                if(e.name == null || e.message == null)
                    e = null;
            }
        } catch(Exception ex) {
            ContraUtils.log("Error", "e", ex, "Error reading response");
        }

        return e;
    }
}
