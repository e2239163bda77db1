/*
 * Builds one Retrofit client for token requests and one for everything else from a shared
 * RestAdapter builder, and keeps their auth headers in step with the stored grant. ApiSetup fills
 * both interceptors with Basic client credentials and device headers. login and createUserAndLogIn
 * request a grant through the OAuth API, and OAuthUpdateCallback stores it and puts a Bearer
 * header on the Lanravo interceptor. checkAuth reuses a stored token or refreshes it, and
 * refreshToken lets one refresh run at a time while other callers wait for it.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;

import com.lanravo.Lanravo;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.RandomHelper;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Holds the Retrofit APIs and two interceptors. The OAuth interceptor serves token and
 * user-creation calls, and the Lanravo interceptor serves the rest. ApiSetup must run before any
 * other method.
 */
public class ApiCommon {
    public static final String BASIC = "Basic %s";
    public static final String BEARER = "Bearer %s";
    public static final int SC_BAD_REQUEST = 400;
    public static final int SC_UNAUTHORIZED = 401;

    /**
     * Created once and kept across ApiSetup calls, so each later setup only overwrites its
     * headers.
     */
    private LanravoInterceptor mOAuthIntercepter;
    /**
     * Serves every call made through mRestAdapter; it starts with a Basic header, which
     * setAuthToken replaces with a Bearer one.
     */
    private LanravoInterceptor mLanravoInterceptor;
    private LanravoUserPreferences mPrefs = null;
    private LanravoDBHelper mData = null;
    private RestAdapter mRestAdapter = null;

    /**
     * Only one of mUserApi and mPaymentApi is assigned per ApiSetup call, chosen by isTransaction;
     * the other keeps its earlier value, which is null after a single setup, so user() or
     * payment() can return null.
     */
    private UserApi mUserApi = null;
    private PaymentApi mPaymentApi = null;
    private OAuthApi mOAuthApi = null;
    private LanravoApi mLanravoApi = null;
    private LocationUtils locationUtils = null;
    private LanravoPreferences prefGlobal = null;

    private boolean didReceiveLocationUpdates = false;

    /**
     * Holds one permit: the caller that takes it runs the refresh, and other callers block on it
     * until that refresh ends.
     */
    private final Semaphore mRefreshTokenLock = new Semaphore(1);

    private AccountAuthController mAuthController = null;

    /**
     * An isTransaction of 0 selects LanravoClient.setup and the user API; any other value selects
     * setupTransactions and the payment API. A repeated call builds a new adapter and new APIs
     * around the same two interceptors.
     */
    void ApiSetup(int isTransaction, Context context) {
        // Initialize only once.
        if (mOAuthIntercepter == null && mLanravoInterceptor == null) {
            mOAuthIntercepter = new LanravoInterceptor();
            mLanravoInterceptor = (LanravoInterceptor) new LanravoInterceptor.Creator().create();
        }

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setConverter(new GsonConverter(Lanravo.GSON))
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String msg) {
                        ContraUtils.log(getClass().getSimpleName(), "d", msg);
                    }
                });

        // The preferences must be loaded here, before the game id is read below.
        prefGlobal = LanravoPreferences.instance(context);
        mPrefs = LanravoUserPreferences.instance(context);
        mData = LanravoDBHelper.getInstance(context);
        locationUtils = new LocationUtils(context);
        DeviceUtils deviceUtils = new DeviceUtils(context);

        if (isTransaction == 0) {
            LanravoClient.setup(builder, prefGlobal, context);
        } else {
            LanravoClient.setupTransactions(builder, prefGlobal, context);
        }

        String gameId = prefGlobal.getGameId();
        // The client secret is empty; for a game id of 42 the credentials are "42:", Base64
        // "NDI6", giving the header "Basic NDI6".
        String clientCredentials = gameId + ":";
        String clientCredentialsBase64 = Base64.encodeToString(clientCredentials.getBytes(), Base64.NO_WRAP);
        mOAuthIntercepter.setAuthHeader(String.format(BASIC, clientCredentialsBase64));
        mLanravoInterceptor.setAuthHeader(String.format(BASIC, clientCredentialsBase64));
        mOAuthIntercepter.setGameId(gameId);
        if (locationUtils != null) {
            // The location is read once here, so the OAuth interceptor keeps the value from setup
            // time.
            mOAuthIntercepter.setLocation(locationUtils.getLocation());
        }
        mOAuthIntercepter.setDeviceId(deviceUtils.getDeviceId());
        // Only this game id sends the fixed fingerprint, with the computed one as the alternate.
        // The same split is repeated for the Lanravo interceptor below.
        if (gameId.equals("1410")) {
            mOAuthIntercepter.setFingerPrint("$android$v0$c5078baa876402b27b6ae0bd024ae9d64585c951");
            mOAuthIntercepter.setAltFingerPrint(Fingerprint.fingerprint(context));
        } else {
            mOAuthIntercepter.setFingerPrint(Fingerprint.fingerprint(context));
        }
        mOAuthIntercepter.setMACAddress(deviceUtils.getMACAddress());
        mOAuthIntercepter.setAcceptLanguage(mPrefs.getAcceptLanguage());

        // Order matters on the shared builder. The OAuth adapter is built before setClientRetry
        // and the Lanravo interceptor are applied, so token requests get neither.
        builder.setRequestInterceptor(mOAuthIntercepter);
        mOAuthApi = builder.build().create(OAuthApi.class);

        LanravoClient.setClientRetry(builder, this, prefGlobal);

        builder.setRequestInterceptor(mLanravoInterceptor);
        mRestAdapter = builder.build();
        // The general API and the user or payment API share this adapter.
        mLanravoApi = LanravoClient.getApiInstance(mRestAdapter);

        if (isTransaction == 0) {
            mUserApi = LanravoClient.getUserApiInstance(mRestAdapter);
        } else {
            mPaymentApi = LanravoClient.getPaymentApiInstance(mRestAdapter);
        }

        // ApiSetup gives the Lanravo interceptor no game id or location; its game id is set only
        // by refreshHeaders.
        mLanravoInterceptor.setDeviceId(deviceUtils.getDeviceId());
        if (gameId.equals("1410")) {
            mLanravoInterceptor.setFingerPrint("$android$v0$c5078baa876402b27b6ae0bd024ae9d64585c951");
            mLanravoInterceptor.setAltFingerPrint(Fingerprint.fingerprint(context));
        } else {
            mLanravoInterceptor.setFingerPrint(Fingerprint.fingerprint(context));
        }
        mLanravoInterceptor.setAcceptLanguage(mPrefs.getAcceptLanguage());
        mLanravoInterceptor.setMACAddress(deviceUtils.getMACAddress());
        mLanravoInterceptor.setApiCommon(this);
        mLanravoInterceptor.setPackageId(context.getPackageName());

        mAuthController = AccountAuthController.getInstance(context);
    }

    /**
     * mRestAdapter is null until ApiSetup has run.
     */
    public void setLogLevel(RestAdapter.LogLevel aLevel) {
        mRestAdapter.setLogLevel(aLevel);
    }

    protected void initPref() {
        mPrefs.initLanravoPref();
    }

    /**
     * Does nothing until ApiSetup has set mPrefs. A logged-in user gets a Bearer header from the
     * stored grant; otherwise a stored refresh token starts a refresh that blocks this caller.
     */
    public void checkAuth() {
        if (this.mPrefs != null) {
            if (isLoggedIn()) {
                setAuthToken();
            } else if (hasRefreshToken()) {
                refreshToken();
            }
        }
    }

    public boolean didReceiveLocationUpdate() {
        return this.didReceiveLocationUpdates;
    }

    public void setDidReceiveLocationUpdate(boolean didReceive) {
        this.didReceiveLocationUpdates = didReceive;
    }

    /**
     * The callback sets the flag on each update, and only setDidReceiveLocationUpdate clears it.
     */
    public void restartLocationUpdates() {
        this.locationUtils.startLocationUpdates(new Runnable() {
            @Override
            public void run() {
                ApiCommon.this.setDidReceiveLocationUpdate(true);
            }
        });
    }

    /**
     * Re-reads the game id from preferences, so a changed id reaches later requests.
     */
    void refreshHeaders() {
        mLanravoInterceptor.setGameId(prefGlobal.getGameId());
    }

    /**
     * Returns an empty string when there is no location helper.
     */
    String getLocation() {
        return locationUtils != null ? locationUtils.getLocation() : "";
    }

    /**
     * Of the headers, only the OAuth interceptor's game id is updated here.
     */
    void refreshOAuthHeaders() {
        mOAuthIntercepter.setGameId(prefGlobal.getGameId());
        if (locationUtils != null) {
        }
    }

    void setBasicAuthToken() {
        // Only the OAuth interceptor is switched back to Basic auth. The Lanravo interceptor keeps
        // its bearer header.
        String clientCredentials = prefGlobal.getGameId() + ":";
        String clientCredentialsBase64 = Base64.encodeToString(clientCredentials.getBytes(), Base64.NO_WRAP);
        mOAuthIntercepter.setAuthHeader(String.format(BASIC, clientCredentialsBase64));
    }

    void setAuthToken() {
        // If the access token is expired, no refresh happens here.
        mLanravoInterceptor.setAuthHeader(createAuthHeader());
    }

    String getAuthHeader() {
        return mLanravoInterceptor.getAuthHeader();
    }

    /**
     * A grant must already be stored; for an access token "abc" the result is "Bearer abc".
     */
    public String createAuthHeader() {
        OAuthApi.Grant grant = prefGlobal.getGrant();
        String accessToken = grant.accessToken;
        return String.format(BEARER, accessToken);
    }

    /**
     * Switches the OAuth interceptor to Basic auth, then creates a user with a random temporary
     * password. On success it stores the user and password, adds a device account and logs in with
     * them, so callback receives the login result rather than the User. A creation failure goes
     * straight to callback.
     */
    public void createUserAndLogIn(final LanravoCallback callback, final FragmentActivity activity) {
        setBasicAuthToken();
        final UserApi.UserPatch data = new UserApi.UserPatch();
        data.password = RandomHelper.generateTempPassword();

        mOAuthApi.createUser(data, new LanravoCallback<User>(activity) {
            @Override
            public void success(User user) {
                TrackManager.initTracker(activity.getApplicationContext());
                TrackManager.sendIdentityLinkEvent(user.getId());

                mPrefs.updateUser(user);
                mPrefs.setGeneratedPassword(data.password);
                mAuthController.addAccount(user, data.password);
                login(user.getUsername(), data.password, callback);
            }

            @Override
            public void failure(LanravoError error){
                callback.failure(error);
            }
        });
    }

    public void login(String username, String password, LanravoCallback callback) {
        Map<String, String> map = new HashMap<>();
        // On success, OAuthUpdateCallback stores the grant and switches the Lanravo interceptor to
        // the bearer header.
        map.put("grant_type", "password");
        map.put("username", username);
        map.put("password", password);
        map.put("scope", "sdk");
        // The caller's callback gets the raw Response from OAuthUpdateCallback, not the grant
        // itself.
        oauth().token(map, new OAuthUpdateCallback(this, callback));
    }

    /**
     * The caller waits until the refresh is over: the token call runs synchronously on a new
     * thread, which join waits for. The permit is released on every path, including when no grant
     * is stored.
     */
    public void refreshToken() {
        if (mRefreshTokenLock.tryAcquire()) {
            final OAuthApi.Grant grant = prefGlobal.getGrant();
            if (grant != null) {
                final ApiCommon common = this;
                final Map<String, String> map = new HashMap<>();
                map.put("grant_type", "refresh_token");
                map.put("refresh_token", grant.refreshToken);
                map.put("scope", "sdk");
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Only a RetrofitError reaches failure; any other exception ends the
                            // thread without touching the stored grant.
                            OAuthApi.Grant newGrant = oauth().token(map);
                            // Built without a callback, so success only stores the grant and
                            // updates the Bearer header.
                            new OAuthUpdateCallback(common).success(newGrant, null);
                        } catch (Exception e) {
                            if (e instanceof RetrofitError) {
                                RetrofitError error = (RetrofitError) e;
                                new OAuthUpdateCallback(common).failure(error);
                            }
                        }

                    }
                });

                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not refresh token");
                } finally {
                    // Released whether join completes or is interrupted.
                    mRefreshTokenLock.release();
                }
            } else {
                // With no stored grant there is nothing to refresh, and the permit goes back at
                // once.
                mRefreshTokenLock.release();
            }
        } else {
            // Another refresh holds the permit; waiting for it and releasing it at once makes this
            // call return after that refresh without starting a second one.
            mRefreshTokenLock.acquireUninterruptibly();
            mRefreshTokenLock.release();
        }
    }

    public boolean isLoggedIn() {
        return mPrefs.isLoggedIn();
    }

    /**
     * Both a stored grant and its refresh token are required.
     */
    public boolean hasRefreshToken() {
        OAuthApi.Grant grant = prefGlobal.getGrant();
        return grant != null && grant.refreshToken != null;
    }

    public void deleteMatch(String matchID) {
        mData.deleteMatch(matchID);
    }

    public UserApi user() {
        return mUserApi;
    }

    public PaymentApi payment() {
        return mPaymentApi;
    }

    public OAuthApi oauth() {
        return mOAuthApi;
    }

    public LanravoApi api() {
        return mLanravoApi;
    }

    /**
     * Shared by login and refresh; the outer callback is optional and is called after the grant is
     * stored or rejected.
     */
    private class OAuthUpdateCallback implements retrofit.Callback<OAuthApi.Grant> {
        private ApiCommon client;
        private LanravoCallback callback;

        public OAuthUpdateCallback(ApiCommon client) {
            this.client = client;
        }

        public OAuthUpdateCallback(ApiCommon client, LanravoCallback callback) {
            this.client = client;
            this.callback = callback;
        }

        public void success(OAuthApi.Grant grant, Response resp) {
            // The grant is stored with the current time in milliseconds.
            client.prefGlobal.updateGrant(grant, System.currentTimeMillis());
            client.setAuthToken();

            if (callback != null) {
                callback.success(resp);
            }
        }

        public void failure(RetrofitError error) {
            // Only 400 and 401 responses clear the grant; an error with no response, such as a
            // network failure, keeps it so a later refresh can use it.
            if (error.getResponse() != null && (error.getResponse().getStatus() == SC_UNAUTHORIZED ||
                    error.getResponse().getStatus() == SC_BAD_REQUEST)) {
                // The stored grant was rejected.
                prefGlobal.clearGrant();
            }

            if (callback != null) {
                callback.failure(error);
            }
        }
    }

    /**
     * Both hooks do nothing by default; subclasses override the ones they need.
     */
    public static class CompletionCallback {
        public void complete() {
        }

        public void error(Exception e) {
        }
    }
}
