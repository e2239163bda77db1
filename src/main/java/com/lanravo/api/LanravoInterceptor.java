/*
 * Adds device, game, location and auth headers to API requests and, for OkHttp calls to hosts
 * ending in .tournament-api.example, retries them. Retrofit calls intercept(RequestFacade) to add
 * headers. OkHttp calls intercept(Chain), which passes other hosts through once and, for API
 * hosts, runs a loop that refreshes the token on 401, refreshes the location on stale-location
 * 409s and sleeps between tries after exceptions. Header values sit in static fields set through
 * instance setters, so all instances share them, while the auth token belongs to one instance;
 * Creator hands out one shared instance. The header methods read the fields at call time, so
 * setters should run before requests go out.
 */
package com.lanravo.api;

import android.os.Build;

import com.facebook.react.modules.network.NetworkInterceptorCreator;
import com.lanravo.activity.HomeActivity;
import com.lanravo.model.Error;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.LanravoPreferences;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RequestInterceptor;

public class LanravoInterceptor implements RequestInterceptor, Interceptor {

    /**
     * A call gets at most two rounds that count as API attempts (token refresh or location retry)
     * and three tries after exceptions; the loop stops as soon as either limit is passed.
     */
    private static final int MAX_API_ATTEMPTS = 2;
    private static final int MAX_SERVER_ATTEMPTS = 3;
    /**
     * Default wait in milliseconds between tries after an exception; an X-Lanravo-Retry-After
     * response header replaces it for the rest of that call.
     */
    private static final int RETRY_DEFAULT = 1500;

    /**
     * Per-instance token guarded by the synchronized accessors; the header values below are static
     * and shared by every instance.
     */
    private String mAuth;
    private static String packageId;
    private static String gameId;
    private static String location;
    private static String deviceId;
    private static String fingerPrint;
    private static String altFingerPrint;
    private static String MACAddress;
    private static String acceptLanguage;
    private static String serverURL;
    private static ApiCommon apiCommon;

    /**
     * Error names for which a non-2xx response is returned at once instead of retried; matching is
     * exact and case-sensitive.
     */
    private static final String[] NO_RETRY_ERRORS = new String[]{
            "JOIN_NEEDS_FULL_REG",
            "INVALID_JOINTOURNAMENT_REQUEST",
            "JOIN_ALREADY_PLAYING_SYNC",
            "JOIN_INSUFFICIENT_FUND",
            "DEPOSIT_ERROR",
            "DEPOSIT_DUPLICATE_PAYMENT_INFO",
            "OFFER_EXPIRED",
            "DEPOSIT_BAD_OFFER",
            "DEPOSIT_PROMO_INVALID",
            "DEPOSIT_PENDING_WITHDRAWAL",
            "CREDIT_CARD_DEPOSIT_DISABLED",
            "INVALID_USER_ID",
            "PARAMETER_VALIDATION_ERROR",
    };

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("Authorization", getAuthHeader());
        // Location is sent only when non-empty and the alternate fingerprint only when non-null;
        // the other headers are added whatever their fields hold.
        if (location != null && !"".equals(location)) {
            request.addHeader("X-Lanravo-Location", location);
        }
        LanravoPreferences prefGlobal = LanravoPreferences.instance();
        request.addHeader("X-Lanravo-Fingerprint", fingerPrint);
        if (altFingerPrint != null) {
            request.addHeader("X-Lanravo-Alternate-Fingerprint", altFingerPrint);
        }
        request.addHeader("X-Lanravo-Ota-Version", prefGlobal.getOTAVersion());
        request.addHeader("X-Lanravo-Sdk-Version", "20.1.8.13");
        request.addHeader("X-Lanravo-Device-Id", deviceId);
        request.addHeader("X-Lanravo-Platform", "Android");
        request.addHeader("X-Lanravo-OS-Version", Build.VERSION.RELEASE);
        request.addHeader("X-Lanravo-Device", Build.MODEL);
        request.addHeader("X-Lanravo-Game", gameId);
        request.addHeader("X-Lanravo-Android-Package-Id", packageId);
        request.addHeader("Accept-Language", acceptLanguage);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;
        Request request = chain.request();
        String requestUrl = request.url().host();
        // An empty host, or one that is the text null or undefined, gets a synthetic code 0
        // response with no network call, so the caller sees a failed response rather than an
        // exception.
        if (request.url() == null || requestUrl.equals("") || requestUrl.equals("null") || requestUrl.equals("undefined")) {
            //invalid request
            ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Invalid request, please try again");
            response = new Response.Builder()
                    .code(0)
                    .protocol(Protocol.HTTP_1_1)
                    .message("LanravoInterceptor Failure")
                    .body(body)
                    .request(request)
                    .build();
            return response;
        }
        // Only API hosts get header rewriting and the retry rules below.
        final boolean lanravoHost = requestUrl.endsWith(".tournament-api.example");
        if (!lanravoHost) {// other hosts are passed through unchanged
            // One plain attempt; if it throws IOException, the loop below retries the request with
            // its original headers, under the same attempt limits.
            try {
                response = chain.proceed(request);
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("REQUEST %s", request.url().toString()));
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("RESPONSE %d", response.code()));
                if (response != null) return response;
                ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Unable to contact server, please try again");
                Response.Builder responseBuilder = new Response.Builder().code(0).protocol(Protocol.HTTP_1_1).body(body).message("LanravoInterceptor Failure").request(request);
                response = responseBuilder.build();
                return response;
            } catch (IOException e) {
                // fall through to the retrying request below, which leaves the request unchanged
            }
        }
        // Both counters start at 1 and count the attempt in progress; exceptions on three straight
        // tries raise server_attempts to 4 and throw after two sleeps.
        int server_attempts = 1;
        int api_attempts = 1;
        int retryDelayMillis = RETRY_DEFAULT;

        while (server_attempts <= MAX_SERVER_ATTEMPTS && api_attempts <= MAX_API_ATTEMPTS) {
            try {
                // Headers are rebuilt on each pass so a token refreshed earlier is sent; the token
                // is then captured so a 401 can tell whether another thread has already replaced
                // it.
                Request newRequest = lanravoHost ? addLanravoHeaders(request) : request;
                String savedAuthToken = getAuthHeader();
                // Closes the previous pass's response before issuing a new call so its connection
                // is released.
                if (response != null) {
                    response.close();
                }
                response = chain.proceed(newRequest);

                if (response.headers() == null) {
                    break;
                }
                // The server may ask for a longer wait between retries.
                if (response.header("X-Lanravo-Retry-After") != null) {
                    // The value is used as milliseconds for Thread.sleep and only affects waits
                    // after exceptions; a non-numeric value throws NumberFormatException, which
                    // the catch below counts as a failed server attempt.
                    retryDelayMillis = Integer.valueOf(response.header("X-Lanravo-Retry-After"));
                }
                // Condition 1: We succeeded on the request or the error is not retryable, so break out of the loop.
                if ((response.code() >= 200 && response.code() < 300) ||
                        isDeclinedDepositResponse(response) || isNonRetryErrorResponse(response)) {
                    break;
                }
                // Condition 2: If we received a 401, try the request again.
                if (response.code() == ApiCommon.SC_UNAUTHORIZED) {
                    // If the sent token is still current, this thread refreshes it and spends an
                    // API attempt; if it already changed, the retry costs nothing. Two 401s with
                    // the same token take api_attempts from 1 to 3, ending the loop and returning
                    // the second 401.
                    if (savedAuthToken.equals(getAuthHeader())) {
                        // Access token is expired/about to be expired
                        apiCommon.refreshToken();
                        api_attempts++;
                    }
                    // try the request again with the current token
                    continue;
                }
                // Condition 3: Indicates Location header is stale
                if (response.code() == 409 && isStaleLocationResponse(response)) {
                    ContraUtils.log(getClass().getSimpleName(), "i", "Received Stale Location Error");
                    final LocationUtils locationUtils = new LocationUtils(HomeActivity.getHomeActivity());
                    // Only the thread that wins the permit starts location updates, and its
                    // callback releases the permit when they finish. Every thread, the winner
                    // included, then blocks on acquire until that release, so one update serves
                    // all requests waiting on it.
                    if (sLocationSemaphore.tryAcquire()) {
                        locationUtils.startLocationUpdates(new Runnable() {
                            @Override
                            public void run() {
                                sLocationSemaphore.release();
                            }
                        });

                    }
                    sLocationSemaphore.acquireUninterruptibly();
                    // Written to the shared static field, so later requests from any thread carry
                    // the new location.
                    location = locationUtils.getLocation();
                    sLocationSemaphore.release();
                    ContraUtils.log(getClass().getSimpleName(), "i", String.format("Retry Location Header: %s", request.header("X-Lanravo-Location")));
                    //Re-add the header with the updated location value.
                    if (lanravoHost) {
                        request = addLanravoHeaders(request);
                    }

                    // Retry the request with the location header
                    response.close();
                    // This retry runs once outside the loop checks, and whatever it returns, even
                    // another 409, is passed back after the break.
                    response = chain.proceed(request);
                    api_attempts++;
                }
                // Any other status, such as a 5xx, ends the loop and that response is returned as
                // is.
                break;
            } catch (Exception e) {
                // Exceptions from proceed or from parsing are retried after the delay until the
                // server attempt limit is passed.
                ContraUtils.log(getClass().getSimpleName(), "e", e, "Request failed");
                server_attempts++;
                if (server_attempts > MAX_SERVER_ATTEMPTS) {
                    // Only the message is kept; the original exception's type and stack trace are
                    // not passed on.
                    throw new IOException(e.getMessage()); // send error to retrofit for handling
                }
                // wait, then retry the call
                try {
                    Thread.sleep(retryDelayMillis);
                } catch (InterruptedException interruptedException) {
                    ContraUtils.log(getClass().getSimpleName(), "e", interruptedException, "Interrupted Exception");
                    throw new IOException(e.getMessage());
                }
            }
        }
        // Fallback so null is never returned; it builds the same kind of code 0 response as the
        // invalid-host case.
        if (response == null) {
            ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Unable to contact server, please try again");
            Response.Builder responseBuilder = new Response.Builder().code(0).protocol(Protocol.HTTP_1_1).body(body).message("LanravoInterceptor Failure").request(request);
            response = responseBuilder.build();
        }
        return response;
    }

    /**
     * Uses header(), which replaces an existing value, so rebuilding an already rebuilt request
     * updates headers instead of duplicating them; it also sets Content-Type to JSON, which the
     * Retrofit path does not add.
     */
    private Request addLanravoHeaders(Request request) {
        LanravoPreferences prefGlobal = LanravoPreferences.instance();
        Request.Builder r = request.newBuilder();
        if (location != null && !"".equals(location)) {
            r = r.header("X-Lanravo-Location", location);
        }
        if (altFingerPrint != null) {
            r = r.header("X-Lanravo-Alternate-Fingerprint", altFingerPrint);
        }
        return r.header("Authorization", getAuthHeader())
                .header("X-Lanravo-Fingerprint", fingerPrint)
                .header("X-Lanravo-Sdk-Version", "20.1.8.13")
                .header("X-Lanravo-Ota-Version", prefGlobal.getOTAVersion())
                .header("X-Lanravo-Device-Id", deviceId)
                .header("X-Lanravo-Platform", "Android")
                .header("X-Lanravo-OS-Version", Build.VERSION.RELEASE)
                .header("X-Lanravo-Device", Build.MODEL)
                .header("Content-Type", "application/json")
                .header("X-Lanravo-Game", gameId)
                .header("X-Lanravo-Android-Package-Id", packageId)
                .header("Accept-Language", acceptLanguage)
                .build();
    }

    private boolean isStaleLocationResponse(Response response) {
        Error error;
        boolean result = false;
        // Any of the three join error names counts as stale; a response whose error can't be
        // parsed counts as not stale.
        if (response.code() == 409 && (error = Error.fromResponse(response)) != null) {
            result = "JOIN_STALE_LOCATION".equals(error.name) || "JOIN_NO_LOCATION".equals(error.name) || "JOIN_NO_CASH_LOCATION".equals(error.name);
        }
        return result;
    }

    private boolean isDeclinedDepositResponse(Response response) {
        Error error;
        boolean result = false;
        // Only a 422 with DEPOSIT_ERROR matches here; the same name under another status is still
        // caught by the no-retry list.
        if (response.code() == 422 && (error = Error.fromResponse(response)) != null) {
            result = "DEPOSIT_ERROR".equals(error.name);
        }
        return result;
    }

    private boolean isNonRetryErrorResponse(Response response) {
        boolean result = false;
        // Unlike the two checks above, this parses the error whatever the status code, so a listed
        // name stops retries even on a 5xx.
        Error error = Error.fromResponse(response);
        if (error != null) {
            String errorName = error.name;
            for (String noRetryErrorName : NO_RETRY_ERRORS) {
                if (errorName.equals(noRetryErrorName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Synchronized so a token written after a refresh is seen by threads reading it in the retry
     * loop.
     */
    public synchronized void setAuthHeader(String aAuth) {
        mAuth = aAuth;
    }

    public synchronized String getAuthHeader() {
        return mAuth;
    }

    /**
     * These setters write static fields, so a value set through any instance applies to all of
     * them, and API requests pick it up when their headers are next rebuilt.
     */
    public void setPackageId(String packageId) {
        LanravoInterceptor.packageId = packageId;
    }

    public void setGameId(String gameId) {
        LanravoInterceptor.gameId = gameId;
    }

    public void setLocation(String location) {
        LanravoInterceptor.location = location;
    }

    public void setDeviceId(String deviceId) {
        LanravoInterceptor.deviceId = deviceId;
    }

    public void setFingerPrint(String fingerPrint) {
        LanravoInterceptor.fingerPrint = fingerPrint;
    }

    public void setAltFingerPrint(String altFingerPrint) {
        LanravoInterceptor.altFingerPrint = altFingerPrint;
    }

    public void setMACAddress(String MACAddress) {
        LanravoInterceptor.MACAddress = MACAddress;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        LanravoInterceptor.acceptLanguage = acceptLanguage;
    }

    public void setServerURL(String url) {
        LanravoInterceptor.serverURL = url;
    }

    public void setApiCommon(ApiCommon apiCom) {
        LanravoInterceptor.apiCommon = apiCom;
    }

    /**
     * One permit, held while a location update is running during the 409 handling in
     * intercept(Chain).
     */
    private static Semaphore sLocationSemaphore = new Semaphore(1);

    /**
     * Creates an instance of {@link LanravoInterceptor} that is suitable for use with {@link com.facebook.react.modules.network.OkHttpClientProvider}.
     */
    public static class Creator implements NetworkInterceptorCreator {
        private static LanravoInterceptor sLanravoInterceptor;

        public Creator() {
        }

        @Override
        public Interceptor create() {
            // Creates the instance lazily and returns that same one on every later call, so
            // OkHttp, React Native and LanravoClient share its token and state.
            if (sLanravoInterceptor == null) {
                sLanravoInterceptor = new LanravoInterceptor();
            }
            return sLanravoInterceptor;
        }

    }
}
