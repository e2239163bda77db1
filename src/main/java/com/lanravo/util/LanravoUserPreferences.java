/*
 * Keeps per-user state in the "lanravo" SharedPreferences file behind a process-wide instance
 * obtained from instance(). When that instance is first built, it copies entries from the older
 * per-user file once and records that the copy is done. Getter and setter pairs read and write
 * tutorial-seen flags, counters, the birth date and a generated password. The current user is
 * stored as GSON JSON and decoded on each getUser call. initLanravoPref and updateUser(Context)
 * refresh that stored user from the server through asynchronous Retrofit callbacks, and login
 * state comes from the OAuth grant held in the global LanravoPreferences.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.Lanravo;
import com.lanravo.api.ApiClient;
import com.lanravo.api.OAuthApi;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.push.PushRoutingService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This is the User model (in the MVC sense) and all access to user data
 * should go through here
 */
public class LanravoUserPreferences {

    static final String FIRST_LAUNCH = "first_launch";
    static final String SEEN_PENDING_TUTORIAL = "seen_pending_tutorial";
    static final String SEEN_PLAY_AGAIN_PROMPT = "seen_play_again_prompt";
    static final String SEEN_LEADERBOARDS = "seen_leaderboards";
    static final String SEEN_CASH_TUTORIAL = "seen_cash_tutorial";
    static final String SEEN_TICKETZ = "seen_ticketz";
    static final String SEEN_TROPHIES = "seen_trophies";
    static final String SEEN_LIVE_EVENTS = "seen_live_events";
    /**
     * Marker written after the per-user migration. Once it is present in the shared file, the copy
     * does not run again.
     */
    static final String SHARED_PREFERENCE_KEY = "LanravoUserMigrated";

    static final String CURRENT_USER = "current_user";
    static final String GENERATED_PASSWORD = "generated_password";
    static final String BIRTH_DATE = "birth_date";
    static final String RATE_APP_REMINDER = "rate_app_reminder";
    static final String LEADERBOARD_COMPLETE = "leaderboard_complete";
    static final String SEEN_MAIN_TUTORIAL = "seen_main_tutorial";
    /**
     * Same string as kMatchStreamTutorialKey, so both names address one stored flag.
     */
    static final String SEEN_MATCH_STREAM_TUTORIAL = "SKZFTUEMatchStreamTutorialViewed";
    static final String SEEN_STORE_TUTORIAL = "hasSeenStoreTutorialSKZ";
    static final String UNREAD_CHAT_MESSAGES_COUNT = "unreadChatMessagesCountSKZ";
    static final String IS_CURRENTLY_MATCHMAKING = "isCurrentlyMatchmaking";
    static final String SEEN_FTUE_INTRO = "seen_FTUE_VIDEO_OR_SLIDE";
    static final String SEEN_FTUE = "seen_FTUE";
    static final String UNCLAIMED_TROPHIES_COUNT = "trophiesAwardedAmountSKZ";
    static final String UNREAD_SUPPORT_MESSAGES = "unreadSupportMessagesCountSKZ";

    // FTUE Keys
    static final String kFTUELegacyTabTutorialKey = "SKZFTUETabTutorialViewed";
    static final String kMatchStreamTutorialKey = "SKZFTUEMatchStreamTutorialViewed";
    static final String kMatchSelectTutorialKey = "SKZFTUEMatchSelectTutorialViewed";
    static final String kVersusTutorialTwoKey = "SKZFTUEVersusTutorialTwoViewed";
    static final String kVersusTutorialOneKey = "SKZFTUEVersusTutorialOneViewed";
    static final String kPLOWWinTutorialOneKey = "SKZFTUEPLOWWinTutorialOneViewed";
    static final String kPLOWWinTutorialTwoKey = "SKZFTUEPLOWWinTutorialTwoViewed";
    static final String kPLOWWinTutorialThreeKey = "SKZFTUEPLOWWinTutorialThreeViewed";
    static final String kPLOWPendLossTutorialOneKey = "SKZFTUEPLOWPendLossTutorialOneViewed";
    static final String kPLOWPendLossTutorialTwoKey = "SKZFTUEPLOWPendLossTutorialTwoViewed";
    static final String kPLOWPendLossTutorialThreeKey = "SKZFTUEPLOWPendLossTutorialThreeViewed";
    static final String kPLOWCompletedTutorialOneKey = "SKZFTUEPLOWCompletedTutorialOneViewed";
    static final String kPLOWCompletedTutorialTwoKey = "SKZFTUEPLOWCompletedTutorialTwoViewed";

    /**
     * Set by the first instance() call. Later calls reuse it whatever context they pass.
     */
    private static LanravoUserPreferences sInstance;
    /**
     * Application context, so the instance does not keep an Activity passed to instance() alive.
     */
    Context context;
    private LanravoPreferences globalPrefs;
    /**
     * The shared "lanravo" file that the accessors in this class read and write.
     */
    private SharedPreferences prefs;

    public LanravoUserPreferences(Context aContext) {
        context = aContext.getApplicationContext();
        globalPrefs = LanravoPreferences.instance(aContext);
        // Mode 0 is private mode, so only this app can read the file.
        prefs = aContext.getSharedPreferences("lanravo", 0);

        // This is a one-time migration: entries from the per-user file "lanravo_user_<id>" are
        // copied into the shared "lanravo" file. The SHARED_PREFERENCE_KEY flag is written only
        // after the copy. If the copy is interrupted, it runs again on the next start.
        if (globalPrefs.getCurrentUserId() != null) {
            SharedPreferences migratePreference = aContext.getSharedPreferences("lanravo_user_" + globalPrefs.getCurrentUserId(), 0);

            if (!prefs.contains(SHARED_PREFERENCE_KEY)) {
                Map<String, ?> allEntries = migratePreference.getAll();
                // Copied into a HashMap to match the parameter type of setValuesToPreference.
                HashMap<String, Object> migratedEntries = new HashMap<>(allEntries);
                setValuesToPreference(migratedEntries, prefs);

                SharedPreferences.Editor editor = prefs.edit();
                // commit writes synchronously, so the marker is on disk before the constructor
                // returns.
                editor.putBoolean(SHARED_PREFERENCE_KEY, true).commit();
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The lifecycle monitor
     * is registered on every call that passes a non-null context, not only when the instance is
     * created.
     */
    public synchronized static LanravoUserPreferences instance(Context aContext) {
        if (sInstance == null) {
            sInstance = new LanravoUserPreferences(aContext);
        }
        if (aContext != null) {
            // register the lifecycle monitor again
            PushRoutingService.registerLifeCycleMonitor(aContext);
        }

        return sInstance;
    }

    /**
     * Copies a map into pref through one editor and commits it synchronously. Null values remove
     * their key and Strings stay strings. Any Number is stored as a float, so an int 3 becomes
     * 3.0f and must be read back with getFloat. Booleans are written by the separate check below.
     * Arrays and other types, such as string sets, are not written.
     */
    public void setValuesToPreference(HashMap<String, Object> sourceMap, SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        for (Map.Entry<String, Object> entry : sourceMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                editor.remove(key);
            } else if (!value.getClass().isArray()) {
                if (value instanceof String) {
                    editor.putString(key, (String) sourceMap.get(key));
                } else if (value instanceof Number) {
                    editor.putFloat(key, ((Number) value).floatValue());
                }
            }
            // Kept outside the else-if chain. A Boolean is neither a String nor a Number, so only
            // this branch handles it.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) sourceMap.get(key));
            }
        }
        editor.commit();
    }

    public void initLanravoPref() {

        // Runs only when a user is already stored. Both requests are asynchronous, and their
        // callbacks write into the shared instance later.
        if (sInstance.getUser() != null) {
            UserApi userApi = ApiClient.getInstance(context).user();

            userApi.getUser(new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    // Overwrites the stored user and the current user id with the server copy. A
                    // failed request leaves the stored copy as it was.
                    sInstance.updateUser(user);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });

            // The id comes from the user stored before the refresh above finishes, because the two
            // requests do not wait for each other.
            userApi.getUserPersonalInfo(sInstance.getUser().getId(), new Callback<UserPersonalInfo>() {
                @Override
                public void success(UserPersonalInfo personalInfo, Response response) {
                    // A null birth date leaves any stored one untouched, so hasSetBirthDate keeps
                    // its earlier answer.
                    if (personalInfo.getBirthDate() != null) {
                        sInstance.setBirthDate(personalInfo.getBirthDate());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    ContraUtils.log(this.getClass().getSimpleName(), "e", "Fail to get user info: " + error.getMessage());
                }
            });
        }
    }

    public void updateUser(Context aContext) {
        UserApi userApi = ApiClient.getInstance(aContext).user();

        userApi.getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Stores the user before posting the event, so subscribers that call getUser see
                // the new data.
                sInstance.updateUser(user);
                BusProvider.getInstance().post(new FooterUpdateEvent());
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    public boolean isFirstLaunch() {
        // True when no user is stored, even if the flag was cleared. Otherwise it returns the
        // flag, which defaults to true until setFirstLaunch(false) is called.
        return getUser() == null || prefs.getBoolean(FIRST_LAUNCH, true);
    }

    public boolean hasSeenLeaderboardComplete(String aLeaderboardId) {
        // Only one leaderboard id is remembered. Marking another id overwrites it, and the earlier
        // id then reports false.
        return prefs.contains(LEADERBOARD_COMPLETE) && prefs.getString(LEADERBOARD_COMPLETE, "").equals(aLeaderboardId);
    }

    public void setSeenLeaderboardComplete(String aLeaderboardId) {
        prefs.edit().putString(LEADERBOARD_COMPLETE, aLeaderboardId).apply();
    }

    public void setFirstLaunch(boolean firstLaunch) {
        prefs.edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    public boolean hasSeenMainTutorial() {
        return prefs.getBoolean(SEEN_MAIN_TUTORIAL, false);
    }

    public void setSeenMainTutorial(boolean hasSeen) {
        prefs.edit().putBoolean(SEEN_MAIN_TUTORIAL, hasSeen).apply();
    }

    public boolean hasSeenFTUEIntro() {
        return prefs.getBoolean(SEEN_FTUE_INTRO, false);
    }

    public void setHasSeenFTUEIntro(boolean hasSeen) {
        prefs.edit().putBoolean(SEEN_FTUE_INTRO, hasSeen).apply();

    }

    public boolean hasSeenFTUE() {
        return prefs.getBoolean(SEEN_FTUE, false);
    }

    public void setHasSeenFTUE(boolean hasSeen) {
        prefs.edit().putBoolean(SEEN_FTUE, hasSeen).apply();
    }

    public boolean hasSeenMatchStreamTutorial() {
        // Reads through kMatchStreamTutorialKey, the same stored key as
        // SEEN_MATCH_STREAM_TUTORIAL. setSeenFTUE writes it.
        return prefs.getBoolean(kMatchStreamTutorialKey, false);
    }

    public boolean hasSeenPendingTutorial() {
        return prefs.getBoolean(SEEN_PENDING_TUTORIAL, false);
    }

    public void setSeenPendingTutorial(boolean hasSeen) {
        prefs.edit().putBoolean(SEEN_PENDING_TUTORIAL, hasSeen).apply();
    }

    public boolean hasSeenPlayAgainPrompt() {
        return prefs.getBoolean(SEEN_PLAY_AGAIN_PROMPT, false);
    }

    public void setHasSeenPlayAgainPrompt(boolean hasSeen) {
        prefs.edit().putBoolean(SEEN_PLAY_AGAIN_PROMPT, hasSeen).apply();
    }

    public boolean hasSeenLeaderboard() {
        return prefs.getBoolean(SEEN_LEADERBOARDS, false);
    }

    public void setSeenLeaderboards(boolean hasSeen) {
        prefs.edit().putBoolean(SEEN_LEADERBOARDS, hasSeen).apply();
    }

    public boolean hasSeenCashTutorial() {
        return prefs.getBoolean(SEEN_CASH_TUTORIAL, false);
    }

    public void setSeenCashTutorial(boolean aSeen) {
        prefs.edit().putBoolean(SEEN_CASH_TUTORIAL, aSeen).apply();
    }

    public boolean hasSeenTicketz() {
        return prefs.getBoolean(SEEN_TICKETZ, false);
    }

    public void setSeenTicketz(boolean aSeen) {
        prefs.edit().putBoolean(SEEN_TICKETZ, aSeen).apply();
    }

    public boolean hasSeenTrophies() {
        return prefs.getBoolean(SEEN_TROPHIES, false);
    }

    public void setSeenTrophies(boolean aSeen) {
        prefs.edit().putBoolean(SEEN_TROPHIES, aSeen).apply();
    }

    public boolean hasSeenLiveEvent(String tournamentId) {
        // A missing set means no live event has been seen yet.
        Set<String> seenEvents = prefs.getStringSet(SEEN_LIVE_EVENTS, null);
        return seenEvents != null && seenEvents.contains(tournamentId);
    }

    /**
     * Adds one tournament id to the stored set. Adding an id that is already present leaves the
     * contents unchanged but still writes the set.
     */
    public void setSeenLiveEvents(String tournamentId) {
        Set<String> seenEvents = null;
        if (prefs.contains(SEEN_LIVE_EVENTS)) {
            // copy, the set returned by SharedPreferences must not be modified
            Set<String> storedEvents = prefs.getStringSet(SEEN_LIVE_EVENTS, null);
            if (storedEvents != null) {
                seenEvents = new HashSet<>(storedEvents);
            }
        }
        if (seenEvents == null) {
            seenEvents = new HashSet<>();
        }

        seenEvents.add(tournamentId);

        // The new copy replaces the stored set as a whole.
        prefs.edit().putStringSet(SEEN_LIVE_EVENTS, seenEvents).apply();
    }

    /////////////////////////////
    // Helper Methods
    /////////////////////////////

    public boolean isLoggedIn() {
        // The grant time is compared with currentTimeMillis, so it is in milliseconds, while
        // expiresIn is in seconds and is scaled by 1000L in long arithmetic. For example, a grant
        // at 1,000,000 ms with expiresIn 3600 stays logged in through 4,600,000 ms. With no grant
        // the user is logged out.
        long timestamp = globalPrefs.getGrantTime();
        OAuthApi.Grant grant = globalPrefs.getGrant();

        return grant != null && System.currentTimeMillis() <= timestamp + (grant.expiresIn * 1000L);
    }

    /////////////////////////////
    // User Information Methods
    /////////////////////////////

    public void updateUser(User aUser) {
        // The id goes to the global preferences and the full user goes to this file as JSON, which
        // getUser later decodes.
        globalPrefs.setCurrentUserId(aUser.getId());
        String json = Lanravo.GSON.toJson(aUser);
        prefs.edit().putString(CURRENT_USER, json).apply();
        // The logged message includes the whole serialized user.
        ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("User updated: %s", json));
    }

    public void removeUser() {
        // intentionally empty
    }

    /**
     * Gets the current user
     *
     * @return current user info
     */
    public User getUser() {
        // Decodes the JSON on every call, so each call returns a new User. Edits to that object
        // are stored only through updateUser.
        String data = prefs.getString(CURRENT_USER, null);
        return data != null ? Lanravo.GSON.fromJson(data, User.class) : null;
    }

    public void setGeneratedPassword(String generatedPassword) {
        prefs.edit().putString(GENERATED_PASSWORD, generatedPassword).apply();
    }

    public String getGeneratedPassword() {
        // Returns an empty string when none is stored.
        return prefs.getString(GENERATED_PASSWORD, "");
    }

    public void removeGeneratedPassword() {
        prefs.edit().remove(GENERATED_PASSWORD).apply();
    }

    public void setBirthDate(String aBirthDate) {
        prefs.edit().putString(BIRTH_DATE, aBirthDate).apply();
    }

    public boolean hasSetBirthDate() {
        // Presence alone counts, whatever value was stored.
        return prefs.contains(BIRTH_DATE);
    }

    public void setRateAppReminder(boolean aReminder) {
        prefs.edit().putBoolean(RATE_APP_REMINDER, aReminder).apply();
    }

    public boolean hasRateAppReminder() {
        // Defaults to true until a reminder flag is written.
        return prefs.getBoolean(RATE_APP_REMINDER, true);
    }

    public String getAcceptLanguage() {
        // Returns only the language code, for example en for an English US locale, without the
        // country.
        return Locale.getDefault().getLanguage();
    }

    public void setSeenStoreTutorial(boolean seen) {
        prefs.edit().putBoolean(SEEN_STORE_TUTORIAL, seen).apply();
    }

    /**
     * Returns the number of chat messages the user hasn't opened yet
     *
     * @return integer representing unread chat messages
     */
    public int getUnreadChatMessageCount() {

        int ret;
        try {
            // The count may be stored as a float or as a string. Reading it as the wrong type
            // throws ClassCastException, which switches to parsing the string. Float values are
            // truncated, so 2.9 becomes 2.
            ret = (int) prefs.getFloat(UNREAD_CHAT_MESSAGES_COUNT, 0);
        } catch (ClassCastException e) {
            ret = Integer.parseInt(prefs.getString(UNREAD_CHAT_MESSAGES_COUNT, "0"));
        }
        return ret;
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public int getUnclaimedTrophies() {
        // Stored as a float and rounded to the nearest integer, so 2.6 gives 3, unlike the
        // truncation in getUnreadChatMessageCount.
        return Math.round(prefs.getFloat(UNCLAIMED_TROPHIES_COUNT, 0));
    }

    public void setUnclaimedTrophies(float trophyCount) {
        prefs.edit().putFloat(UNCLAIMED_TROPHIES_COUNT, trophyCount).apply();
    }

    public void decrementUnclaimedTrophiesCount(){
        // Clamped at zero, so decrementing 0 stores 0 again.
        float newCount = Math.max(0, prefs.getFloat(UNCLAIMED_TROPHIES_COUNT, 0) - 1);
        prefs.edit().putFloat(UNCLAIMED_TROPHIES_COUNT, newCount).apply();
    }

    public int getUnreadSupportMessages() {
        // Rounded the same way as getUnclaimedTrophies.
        return Math.round(prefs.getFloat(UNREAD_SUPPORT_MESSAGES, 0));
    }

    public void setUnreadSupportMessages(float supportMessageCount) {
        prefs.edit().putFloat(UNREAD_SUPPORT_MESSAGES, supportMessageCount).apply();
    }

    public boolean isCurrentlySyncMatchmaking() {
        // Defaults to false when the flag was never written.
        return prefs.getBoolean(IS_CURRENTLY_MATCHMAKING, false);
    }

    /**
     * Writes one value to SEEN_FTUE, SEEN_FTUE_INTRO and all thirteen FTUE tutorial keys in one
     * editor and one apply, so the flags change together. SEEN_MAIN_TUTORIAL and
     * SEEN_STORE_TUTORIAL are left alone.
     */
    public void setSeenFTUE(boolean flag) {
        prefs.edit()
                .putBoolean(SEEN_FTUE, flag)
                .putBoolean(SEEN_FTUE_INTRO, flag)
                .putBoolean(kVersusTutorialOneKey, flag)
                .putBoolean(kVersusTutorialTwoKey, flag)
                .putBoolean(kMatchSelectTutorialKey, flag)
                .putBoolean(kMatchStreamTutorialKey, flag)
                .putBoolean(kPLOWWinTutorialOneKey, flag)
                .putBoolean(kPLOWWinTutorialTwoKey, flag)
                .putBoolean(kPLOWWinTutorialThreeKey, flag)
                .putBoolean(kPLOWPendLossTutorialOneKey, flag)
                .putBoolean(kPLOWPendLossTutorialTwoKey, flag)
                .putBoolean(kPLOWPendLossTutorialThreeKey, flag)
                .putBoolean(kFTUELegacyTabTutorialKey, flag)
                .putBoolean(kPLOWCompletedTutorialOneKey, flag)
                .putBoolean(kPLOWCompletedTutorialTwoKey, flag)
                .apply();
    }
}
