/*
 * Checks that settings and an OAuth grant written through LanravoPreferences are read back after
 * the singletons are reset, and what each of the two clear methods removes. restart models a new
 * launch by resetting the statics and taking a fresh instance from the application context. Every
 * read after a restart therefore comes from stored preferences rather than from memory.
 */
package com.lanravo.util;

import com.lanravo.Lanravo;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.SettingCell;
import com.lanravo.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The server settings and the OAuth grant outlive the process, and the two clears forget what
 * their names say.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoPreferencesTest {

    @Test
    public void settingsAndGrantSurviveAndClearAsNamed() throws Exception {
        LanravoPreferences prefs = restart();
        // Settings arrive as name/value cells parsed with the shared Gson. heartbeat.seconds is
        // stored as the text "10" and read back below as the int 10.
        prefs.updateSettings(Lanravo.GSON.fromJson(
                "[{\"name\":\"heartbeat.status\",\"value\":\"CASH\"},{\"name\":\"heartbeat.seconds\",\"value\":\"10\"}]",
                SettingCell[].class));
        // The grant, with expires_in of 3600, is stored together with the current time in
        // milliseconds, passed as the second argument.
        prefs.updateGrant(Lanravo.GSON.fromJson(
                "{\"access_token\":\"a1\",\"refresh_token\":\"r1\",\"expires_in\":3600}", OAuthApi.Grant.class),
                System.currentTimeMillis());

        // Next launch
        prefs = restart();
        assertEquals("CASH", prefs.getSetting(GameSetting.HEARTBEAT_STATUS));
        // Read through the static client-property accessor by the setting's name, which turns the
        // stored text into an int.
        assertEquals(10, LanravoPreferences.getIntClientProperty(GameSetting.HEARTBEAT_SECONDS.getName()));
        assertEquals("r1", prefs.getGrant().refreshToken);
        // The logged-in state is read from the separate user preferences and must hold once the
        // grant has been stored and the statics reset.
        assertTrue(LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).isLoggedIn());

        // Logging in as another user keeps the device's grant
        prefs.clearPrefsExceptGrantInfo();
        prefs = restart();
        assertNull(prefs.getSetting(GameSetting.HEARTBEAT_STATUS));
        assertTrue(LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).isLoggedIn());

        // Logging out or a changed server forgets it
        prefs.clearPrefs();
        prefs = restart();
        assertNull(prefs.getGrant());
    }

    /**
     * Drops the in-memory singletons, so the instance returned must load from storage.
     */
    private LanravoPreferences restart() throws Exception {
        Host.resetStatics();
        return LanravoPreferences.instance(RuntimeEnvironment.getApplication());
    }
}
