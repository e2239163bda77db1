package com.lanravo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lanravo.Lanravo;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.Match;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.push.PushMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's settings and state, one per process ({@link #instance(Context)}).
 *
 * <p>The host app configures the SDK with application-level {@code <meta-data>} in its manifest:
 * <ul>
 * <li>{@code com.lanravo.game_id}: the game's id on the server (required).</li>
 * <li>{@code com.lanravo.orientation}: "landscape" or "portrait", the orientation of the SDK's
 * screens (required).</li>
 * <li>{@code com.lanravo.game_activity}: class name of the game's activity, either full or
 * starting with "." (required unless Unity).</li>
 * <li>{@code com.lanravo.exit_activity}: class name of the activity to open when the player leaves
 * the SDK.</li>
 * <li>{@code com.lanravo.production}: "true" for the production server, "false" for the sandbox
 * (required).</li>
 * <li>{@code com.lanravo.allow_exit}: "true" when the player may leave the SDK from its screens
 * (required).</li>
 * <li>{@code com.lanravo.disable_checks}: "true" turns off the start-up integration checks.</li>
 * <li>{@code com.lanravo.unity}: "true" for a Unity game.</li>
 * <li>{@code com.lanravo.skip_ftue}: "YES" marks the first-time slides as seen.</li>
 * <li>{@code com.lanravo.server_url}: base URL of a server to use instead of the production or
 * sandbox one, e.g. {@code http://127.0.0.1:8080} for a local stand-in server. The environment is
 * then "Custom".</li>
 * <li>{@code com.lanravo.local_js_server}: host:port of a JavaScript packager, used on an emulator
 * in developer mode.</li>
 * <li>{@code com.lanravo.local_sync_server_url}: address of a sync match server to use instead of
 * the one the server assigns.</li>
 * </ul>
 * Values are read with {@code String.valueOf}, so "true" and "123", which aapt stores as a boolean
 * and an int, read as written.
 *
 * <p>The rest is state kept in the shared preferences file "lanravo", which LanravoUserPreferences
 * also uses, so clearPrefs forgets the stored user too: the server settings, the OAuth grant, the
 * current user id, the last-known server, game and SDK version, and the flags and values that the
 * screens read and write.
 */
public class LanravoPreferences {

    private static final String TAG = "LanravoPreferences";

    private static final String PREFERENCES_NAME = "lanravo";

    // Manifest meta-data
    static final String META_PREFIX = "com.lanravo.";
    public static final String META_GAME_ID = META_PREFIX + "game_id";
    public static final String META_ORIENTATION = META_PREFIX + "orientation";
    public static final String META_GAME_ACTIVITY = META_PREFIX + "game_activity";
    public static final String META_EXIT_ACTIVITY = META_PREFIX + "exit_activity";
    public static final String META_PRODUCTION = META_PREFIX + "production";
    public static final String META_ALLOW_EXIT = META_PREFIX + "allow_exit";
    public static final String META_DISABLE_CHECKS = META_PREFIX + "disable_checks";
    public static final String META_UNITY = META_PREFIX + "unity";
    public static final String META_SKIP_FTUE = META_PREFIX + "skip_ftue";
    public static final String META_SERVER_URL = META_PREFIX + "server_url";
    public static final String META_LOCAL_JS_SERVER = META_PREFIX + "local_js_server";
    public static final String META_LOCAL_SYNC_SERVER_URL = META_PREFIX + "local_sync_server_url";

    // Servers of the two standard environments
    static final String PRODUCTION_SERVER_URL = "https://ts.gaming-platform.example";
    static final String SANDBOX_SERVER_URL = "https://sandbox.gaming-platform.example";
    static final String PRODUCTION_GAME_URL = "https://ts.tournament-api.example";
    static final String SANDBOX_GAME_URL = "https://ts.staging.tournament-api.example";
    static final String PRODUCTION_PAYMENT_URL = "https://payments.tournament-api.example";
    static final String SANDBOX_PAYMENT_URL = "https://payments.staging.tournament-api.example";

    public static final String ENVIRONMENT_PRODUCTION = "Production";
    public static final String ENVIRONMENT_SANDBOX = "Sandbox";
    public static final String ENVIRONMENT_CUSTOM = "Custom";

    // The JavaScript package that ships inside the SDK; nothing downloads another one.
    static final String BUNDLED_OTA_VERSION = "0";

    // Stored values
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_MOPUB_AD_UNITS = "mopubAdUnits";
    private static final String KEY_GRANT = "grant";
    private static final String KEY_GRANT_TIME = "grantTime";
    private static final String KEY_CURRENT_USER_ID = "currentUserId";
    private static final String KEY_LAST_KNOWN_SERVER_URL = "lastKnownServerUrl";
    private static final String KEY_LAST_KNOWN_GAME_ID = "lastKnownGameId";
    private static final String KEY_LAST_KNOWN_CODE_VERSION = "lastKnownCodeVersion";
    private static final String KEY_PREVIOUS_ORIENTATION = "previousOrientation";
    private static final String KEY_FORCE_SAVE_ACCOUNT = "shouldForceSaveAccount";
    private static final String KEY_ON_SAVE_ACCOUNT_SCREEN = "onSaveAccountScreen";
    private static final String KEY_GAME_TUTORIAL_VIEWED = "gameTutorialViewed";
    private static final String KEY_TOURNAMENT_TUTORIALS_VIEWED = "tournamentTutorialsViewed";
    private static final String KEY_PUSH_ENABLED = "pushEnabled";
    private static final String KEY_PUSH_MESSAGES = "pushMessages";
    private static final String KEY_REPLAY_SETTINGS = "replaySettings";
    private static final String KEY_REPLAY_RECORDING = "replayRecordingSetting";
    private static final String KEY_REPLAY_BETA_ENABLED = "replayBetaEnabled";
    private static final String KEY_LOGGING = "loggingStatus";
    private static final String KEY_YOJIMBO_LOGGING = "yojimboLoggingStatus";
    private static final String KEY_SYNC_ANALYTICS = "syncAnalyticsStatus";
    private static final String KEY_PENDING_USER = "pendingMatchUser";
    private static final String KEY_PENDING_MATCH = "pendingMatch";

    private static final List<String> GRANT_KEYS = Arrays.asList(KEY_GRANT, KEY_GRANT_TIME);

    private static LanravoPreferences sInstance;

    // Set by a Unity game at run time, in place of the manifest's game id and production flag.
    private static volatile String sUnityGameId;
    private static volatile String sUnityGameEnvironment;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Bundle mMetaData;

    private Map<String, String> mSettings;
    private OAuthApi.Grant mGrant;
    private boolean mGrantLoaded;

    /**
     * Nothing here may log through ContraUtils: it creates this object when none exists yet.
     */
    private LanravoPreferences(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mMetaData = readMetaData(context);
    }

    /**
     * The one instance, made with the first non-null context.
     */
    public static synchronized LanravoPreferences instance(Context context) {
        if (sInstance == null && context != null) {
            Context appContext = context.getApplicationContext();
            sInstance = new LanravoPreferences(appContext != null ? appContext : context);
        }
        return sInstance;
    }

    /**
     * The instance, or null before {@link #instance(Context)} has made it.
     */
    public static synchronized LanravoPreferences instance() {
        return sInstance;
    }

    private static Bundle readMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot read the manifest meta-data", e);
        }
        return new Bundle();
    }

    private String metaData(String key) {
        Object value = mMetaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private boolean metaDataFlag(String key) {
        return Boolean.parseBoolean(metaData(key));
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    //region Host configuration

    public static void setUnityGameId(String unityGameId) {
        sUnityGameId = unityGameId;
    }

    /**
     * @param unityGameEnvironment "production" for the production server, anything else for the
     *                             sandbox
     */
    public static void setUnityGameEnvironment(String unityGameEnvironment) {
        sUnityGameEnvironment = unityGameEnvironment;
    }

    /**
     * The game id from the manifest.
     */
    public String getManifestGameId() {
        return metaData(META_GAME_ID);
    }

    /**
     * The game id a Unity game set at run time, else the manifest's.
     */
    public String getGameId() {
        String unityGameId = sUnityGameId;
        return isBlank(unityGameId) ? getManifestGameId() : unityGameId;
    }

    /**
     * "landscape" or "portrait" as the manifest says, or null.
     */
    public String getOrientation() {
        return metaData(META_ORIENTATION);
    }

    public boolean isPortraitOrientation() {
        return "portrait".equalsIgnoreCase(getOrientation());
    }

    public String getGameActivityClassName() {
        return metaData(META_GAME_ACTIVITY);
    }

    /**
     * The host app's package: the game activity's component belongs to it, and a class name
     * starting with "." is resolved against it.
     */
    public String getGameActivityPackageName() {
        return mContext.getPackageName();
    }

    public String getExitActivityClassName() {
        return metaData(META_EXIT_ACTIVITY);
    }

    /**
     * "true" or "false" for the production flag (a Unity game's environment when set), or null
     * when the manifest has none.
     */
    public String getProductionValue() {
        String unityEnvironment = sUnityGameEnvironment;
        if (!isBlank(unityEnvironment)) {
            return String.valueOf("production".equalsIgnoreCase(unityEnvironment.trim()));
        }
        return metaData(META_PRODUCTION);
    }

    private boolean isProduction() {
        return Boolean.parseBoolean(getProductionValue());
    }

    /**
     * Whether the player may leave the SDK from its screens, or null when the manifest does not
     * say.
     */
    public Boolean isExitAllowed() {
        String value = metaData(META_ALLOW_EXIT);
        return value == null ? null : Boolean.valueOf(value);
    }

    public boolean checksDisabled() {
        return metaDataFlag(META_DISABLE_CHECKS);
    }

    public boolean isUnity() {
        return metaDataFlag(META_UNITY);
    }

    public String getSkipFTUE() {
        return metaData(META_SKIP_FTUE);
    }

    public boolean useLocalJSServer() {
        return !isBlank(metaData(META_LOCAL_JS_SERVER));
    }

    /**
     * host:port of the local JavaScript packager, or null.
     */
    public String getLocalJSServerIP() {
        return metaData(META_LOCAL_JS_SERVER);
    }

    public boolean useLocalSyncServer() {
        return !isBlank(metaData(META_LOCAL_SYNC_SERVER_URL));
    }

    /**
     * The local sync server's address, or "" when none is set.
     */
    public String getLocalSyncServerUrl() {
        String url = metaData(META_LOCAL_SYNC_SERVER_URL);
        return url == null ? "" : url.trim();
    }

    /**
     * The host app's version name, or null when it cannot be read.
     */
    public String getApplicationVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log(TAG, "e", e, "Cannot read the application version");
            return null;
        }
    }

    /**
     * The version of the JavaScript package in use.
     */
    public String getOTAVersion() {
        return BUNDLED_OTA_VERSION;
    }

    //endregion

    //region Environment and server URLs

    private String getCustomServerUrl() {
        String url = metaData(META_SERVER_URL);
        if (isBlank(url)) {
            return null;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * True when the manifest points the SDK at its own server.
     */
    public boolean isCustomEnvironment() {
        return getCustomServerUrl() != null;
    }

    /**
     * True unless the production flag is "true". A custom server counts as a sandbox unless the
     * flag says production.
     */
    public boolean isSandboxEnvironment() {
        return !isProduction();
    }

    /**
     * "Custom", "Production" or "Sandbox".
     */
    public String getEnvironmentName() {
        if (isCustomEnvironment()) {
            return ENVIRONMENT_CUSTOM;
        }
        return isProduction() ? ENVIRONMENT_PRODUCTION : ENVIRONMENT_SANDBOX;
    }

    /**
     * The server of this environment: the custom server URL when set.
     */
    public String getServerUrl() {
        String custom = getCustomServerUrl();
        if (custom != null) {
            return custom;
        }
        return isProduction() ? PRODUCTION_SERVER_URL : SANDBOX_SERVER_URL;
    }

    /**
     * Base URL of the game API.
     */
    public String getLanravoGameUrl() {
        String custom = getCustomServerUrl();
        if (custom != null) {
            return custom;
        }
        return isProduction() ? PRODUCTION_GAME_URL : SANDBOX_GAME_URL;
    }

    /**
     * Base URL of the payment API.
     */
    public String getLanravoPaymentUrl() {
        String custom = getCustomServerUrl();
        if (custom != null) {
            return custom;
        }
        return isProduction() ? PRODUCTION_PAYMENT_URL : SANDBOX_PAYMENT_URL;
    }

    //endregion

    //region Last-known values of the previous launch

    public String getLastKnownServerUrl() {
        return mPrefs.getString(KEY_LAST_KNOWN_SERVER_URL, null);
    }

    public void setLastKnownServerUrl(String serverUrl) {
        mPrefs.edit().putString(KEY_LAST_KNOWN_SERVER_URL, serverUrl).apply();
    }

    public String getLastKnownGameId() {
        return mPrefs.getString(KEY_LAST_KNOWN_GAME_ID, null);
    }

    public void setLastKnownGameId(String gameId) {
        mPrefs.edit().putString(KEY_LAST_KNOWN_GAME_ID, gameId).apply();
    }

    /**
     * The SDK version of the previous launch, as written by {@link #setLastKnownVersionCode}.
     */
    public String getLastKnownCodeVersion() {
        return mPrefs.getString(KEY_LAST_KNOWN_CODE_VERSION, null);
    }

    public void setLastKnownVersionCode(String codeVersion) {
        mPrefs.edit().putString(KEY_LAST_KNOWN_CODE_VERSION, codeVersion).apply();
    }

    /**
     * Keeps the orientation (a Configuration.ORIENTATION_ value) the game had when it handed over
     * to the SDK.
     */
    public void sendPreviousOrientation(int orientation) {
        mPrefs.edit().putInt(KEY_PREVIOUS_ORIENTATION, orientation).apply();
    }

    //endregion

    //region Server settings

    /**
     * Replaces the stored server settings with these name/value pairs.
     */
    public synchronized void updateSettings(SettingCell[] settingCells) {
        Map<String, String> settings = new HashMap<>();
        if (settingCells != null) {
            for (SettingCell cell : settingCells) {
                if (cell != null && cell.getName() != null) {
                    settings.put(cell.getName(), cell.getValue());
                }
            }
        }
        mSettings = settings;
        mPrefs.edit().putString(KEY_SETTINGS, Lanravo.GSON.toJson(settings)).apply();
    }

    /**
     * The server settings by name; empty before any were received.
     */
    public synchronized Map<String, String> getSettings() {
        if (mSettings == null) {
            Map<String, String> settings = null;
            String json = mPrefs.getString(KEY_SETTINGS, null);
            if (json != null) {
                try {
                    settings = Lanravo.GSON.fromJson(json, new TypeToken<HashMap<String, String>>() { }.getType());
                } catch (JsonParseException e) {
                    ContraUtils.log(TAG, "e", e, "Stored settings are unreadable");
                }
            }
            mSettings = settings != null ? settings : new HashMap<String, String>();
        }
        return Collections.unmodifiableMap(mSettings);
    }

    /**
     * The value of a server setting, or null when the server did not send it.
     */
    public String getSetting(GameSetting setting) {
        return getSettings().get(setting.getName());
    }

    /**
     * A server setting read as an int, or -1 when it is missing or not a number (or before the
     * preferences exist).
     */
    public static int getIntClientProperty(String name) {
        LanravoPreferences preferences = instance();
        if (preferences == null) {
            return -1;
        }
        String value = preferences.getSettings().get(name);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isVirtualCurrencyOnly() {
        return Boolean.parseBoolean(getSetting(GameSetting.VIRTUAL_CURRENCY_ONLY));
    }

    public boolean isGDPREnabled() {
        return Boolean.parseBoolean(getSetting(GameSetting.GDPR_ENABLED));
    }

    public void updateMopubAdUnits(MoPubAdUnits[] adUnits) {
        mPrefs.edit().putString(KEY_MOPUB_AD_UNITS, Lanravo.GSON.toJson(adUnits)).apply();
    }

    //endregion

    //region OAuth grant and user

    /**
     * The stored grant, or null.
     */
    public synchronized OAuthApi.Grant getGrant() {
        if (!mGrantLoaded) {
            mGrant = fromJson(mPrefs.getString(KEY_GRANT, null), OAuthApi.Grant.class);
            mGrantLoaded = true;
        }
        return mGrant;
    }

    /**
     * Stores the grant with the time (ms) it was received.
     */
    public synchronized void updateGrant(OAuthApi.Grant grant, long time) {
        mGrant = grant;
        mGrantLoaded = true;
        mPrefs.edit()
                .putString(KEY_GRANT, grant == null ? null : Lanravo.GSON.toJson(grant))
                .putLong(KEY_GRANT_TIME, time)
                .apply();
    }

    /**
     * The time (ms) the stored grant was received, or 0.
     */
    public long getGrantTime() {
        return mPrefs.getLong(KEY_GRANT_TIME, 0L);
    }

    public synchronized void clearGrant() {
        mGrant = null;
        mGrantLoaded = true;
        mPrefs.edit().remove(KEY_GRANT).remove(KEY_GRANT_TIME).apply();
    }

    public String getCurrentUserId() {
        return mPrefs.getString(KEY_CURRENT_USER_ID, null);
    }

    public void setCurrentUserId(String userId) {
        mPrefs.edit().putString(KEY_CURRENT_USER_ID, userId).apply();
    }

    //endregion

    //region Flags of the screens

    public boolean shouldForceSaveAccount() {
        return mPrefs.getBoolean(KEY_FORCE_SAVE_ACCOUNT, false);
    }

    public void setShouldForceSaveAccount(boolean force) {
        mPrefs.edit().putBoolean(KEY_FORCE_SAVE_ACCOUNT, force).apply();
    }

    /**
     * Whether the save-account flow is showing.
     */
    public boolean onSaveAccountScreen() {
        return mPrefs.getBoolean(KEY_ON_SAVE_ACCOUNT_SCREEN, false);
    }

    public void setOnSaveAccountScreen(boolean showing) {
        mPrefs.edit().putBoolean(KEY_ON_SAVE_ACCOUNT_SCREEN, showing).apply();
    }

    public boolean isGameTutorialViewed() {
        return mPrefs.getBoolean(KEY_GAME_TUTORIAL_VIEWED, false);
    }

    public void setGameTutorialViewed(boolean viewed) {
        mPrefs.edit().putBoolean(KEY_GAME_TUTORIAL_VIEWED, viewed).apply();
    }

    public boolean isTournamentTutorialViewed(String tournamentId) {
        return mPrefs.getStringSet(KEY_TOURNAMENT_TUTORIALS_VIEWED, Collections.<String>emptySet())
                .contains(tournamentId);
    }

    public synchronized void setTournamentTutorialViewed(String tournamentId, boolean viewed) {
        Set<String> ids = new HashSet<>(mPrefs.getStringSet(KEY_TOURNAMENT_TUTORIALS_VIEWED,
                Collections.<String>emptySet()));
        if (viewed) {
            ids.add(tournamentId);
        } else {
            ids.remove(tournamentId);
        }
        mPrefs.edit().putStringSet(KEY_TOURNAMENT_TUTORIALS_VIEWED, ids).apply();
    }

    //endregion

    //region Push

    /**
     * Whether the push token is sent to the server; on unless turned off.
     */
    public boolean isPushEnabled() {
        return mPrefs.getBoolean(KEY_PUSH_ENABLED, true);
    }

    public void setPushEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
    }

    /**
     * Hands over the kept push messages, oldest first, and forgets them, so each is shown once.
     * Never null.
     */
    public synchronized PushMessage[] getPushMessages() {
        PushMessage[] messages = fromJson(mPrefs.getString(KEY_PUSH_MESSAGES, null), PushMessage[].class);
        mPrefs.edit().remove(KEY_PUSH_MESSAGES).apply();
        return messages != null ? messages : new PushMessage[0];
    }

    //endregion

    //region Replays

    /**
     * The replay streaming settings from the server, or null.
     */
    public ReplaySettings getReplaySettings() {
        return fromJson(mPrefs.getString(KEY_REPLAY_SETTINGS, null), ReplaySettings.class);
    }

    public void updateReplaySettings(ReplaySettings replaySettings) {
        mPrefs.edit().putString(KEY_REPLAY_SETTINGS,
                replaySettings == null ? null : Lanravo.GSON.toJson(replaySettings)).apply();
    }

    /**
     * "serverControlled", "alwaysOn" or "alwaysOff" as chosen on the replay beta screen, or null.
     */
    public String getReplayRecordingSetting() {
        return mPrefs.getString(KEY_REPLAY_RECORDING, null);
    }

    public void setReplayRecordingSetting(String setting) {
        mPrefs.edit().putString(KEY_REPLAY_RECORDING, setting).apply();
    }

    public boolean replayBetaEnabled() {
        return mPrefs.getBoolean(KEY_REPLAY_BETA_ENABLED, false);
    }

    public void setReplayBetaEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_REPLAY_BETA_ENABLED, enabled).apply();
    }

    //endregion

    //region Debug switches

    /**
     * Whether ContraUtils logs; on by default outside production.
     */
    public Boolean getLoggingStatus() {
        return mPrefs.getBoolean(KEY_LOGGING, !isProduction());
    }

    public void toggleLoggingStatus() {
        mPrefs.edit().putBoolean(KEY_LOGGING, !getLoggingStatus()).apply();
    }

    /**
     * Whether the native sync client logs; off by default.
     */
    public Boolean getYojimboLoggingStatus() {
        return mPrefs.getBoolean(KEY_YOJIMBO_LOGGING, false);
    }

    public void toggleYojimboLoggingStatus() {
        mPrefs.edit().putBoolean(KEY_YOJIMBO_LOGGING, !getYojimboLoggingStatus()).apply();
    }

    /**
     * Which sync analytics run: -1 all, 0 none (the default), 1 client API, 2 internal, 3 JNI
     * bridge.
     */
    public int getSyncAnalyticsStatus() {
        return mPrefs.getInt(KEY_SYNC_ANALYTICS, 0);
    }

    /**
     * Steps through the statuses: -1, 0, 1, 2, 3 and back to -1.
     */
    public void toggleSyncAnalyticsStatus() {
        int next = getSyncAnalyticsStatus() + 1;
        mPrefs.edit().putInt(KEY_SYNC_ANALYTICS, next > 3 ? -1 : next).apply();
    }

    //endregion

    //region Pending match

    /**
     * Keeps the user and match of a match being played, so that a match left unfinished can be
     * aborted at the next launch. Two nulls clear it.
     */
    public synchronized void setPendingMatch(User user, Match match) {
        SharedPreferences.Editor editor = mPrefs.edit();
        if (user == null && match == null) {
            editor.remove(KEY_PENDING_USER).remove(KEY_PENDING_MATCH);
        } else {
            editor.putString(KEY_PENDING_USER, user == null ? null : Lanravo.GSON.toJson(user))
                    .putString(KEY_PENDING_MATCH, match == null ? null : Lanravo.GSON.toJson(match));
        }
        editor.apply();
    }

    /**
     * The pending user and match, or null when none is kept.
     */
    public synchronized Pair<User, Match> getPendingMatch() {
        if (!mPrefs.contains(KEY_PENDING_USER) && !mPrefs.contains(KEY_PENDING_MATCH)) {
            return null;
        }
        User user = fromJson(mPrefs.getString(KEY_PENDING_USER, null), User.class);
        Match match = fromJson(mPrefs.getString(KEY_PENDING_MATCH, null), Match.class);
        return new Pair<>(user, match);
    }

    //endregion

    //region Clearing

    /**
     * Forgets every stored value. Each key is removed by name: a clear() would tell the change
     * listeners (HomeActivity's among them) of a null key.
     */
    public synchronized void clearPrefs() {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            editor.remove(key);
        }
        editor.apply();
        mSettings = null;
        mGrant = null;
        mGrantLoaded = true;
    }

    /**
     * Forgets every stored value except the OAuth grant and its time.
     */
    public synchronized void clearPrefsExceptGrantInfo() {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            if (!GRANT_KEYS.contains(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
        mSettings = null;
    }

    //endregion

    private static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return Lanravo.GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            ContraUtils.log(TAG, "e", e, "Stored " + type.getSimpleName() + " is unreadable");
            return null;
        }
    }
}
