/*
 * Robolectric tests of the launch from the game's Play into the SDK and of its start-up checks.
 * Each test changes one input before mHost.play(): the server's settings endpoint, the manifest
 * meta-data, the requested permissions or Build.TAGS. It then checks which screen, dialog or
 * exception the launch ends in. A settings failure shows a tagged disabled fragment whose Retry
 * fetches again. Manifest faults end in an alert that only lets the player leave. A missing
 * storage permission makes play() throw. Rooted build tags lead to RootedDeviceDetected.
 */
package com.lanravo.launch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.testing.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1 (Lanravo.launch from the game's Play) and job 30 (the start-up integration checks). The
 * new player's way on to Welcome and Home is in welcome/OnboardingTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Both lookups below find the app-disabled fragment by this tag.
     */
    private static final String DISABLED_TAG = "AppDisabledFragment_SettingsFailed";

    @Rule
    public final Host mHost = new Host();

    @Test
    public void settingsFailureShowsAppDisabledAndRetryFetchesAgain() throws Exception {
        // Set before play so that the first settings fetch already fails.
        mHost.server.setSettingsDown(true);
        final WelcomeActivity welcome = (WelcomeActivity) mHost.play();
        // runUntil lets work run until the condition holds or 5000 ms pass, and its result is
        // asserted.
        assertTrue(mHost.runUntil(() -> welcome.getSupportFragmentManager().findFragmentByTag(DISABLED_TAG) != null, 5000));
        assertTrue(Host.texts(welcome).contains(welcome.getString(R.string.skz_major_error_server_down)));
        // Without settings, the launch requirements stay unmet.
        assertFalse(Lanravo.hasLaunchRequirements(welcome));
        // The delayed loading modal does not cover Retry
        mHost.run(1200);
        // The modal is looked up by its canonical class name, 1200 ms after the error screen
        // appeared.
        assertNull(welcome.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getCanonicalName()));

        // The server is up again before Retry, so the new fetch can succeed.
        mHost.server.setSettingsDown(false);
        Fragment disabled = welcome.getSupportFragmentManager().findFragmentByTag(DISABLED_TAG);
        disabled.getView().findViewById(R.id.app_disabled_retry).performClick();
        // Both must hold: the requirements are met and the disabled fragment is gone.
        assertTrue(mHost.runUntil(() -> Lanravo.hasLaunchRequirements(welcome)
                && welcome.getSupportFragmentManager().findFragmentByTag(DISABLED_TAG) == null, 5000));
        // The launch goes on: the new player's Welcome opens again
        assertTrue(mHost.startNext() instanceof WelcomeActivity);
    }

    @Test
    public void missingManifestValueIsAStartupError() throws Exception {
        // Two faults at once, so the single alert's message must list both.
        mHost.metaData().remove("com.lanravo.orientation");
        // A game activity named from the package that the SDK cannot load
        mHost.metaData().putString("com.lanravo.game_activity", ".Missing");
        Activity welcome = mHost.play();
        mHost.run(500);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(welcome.getString(R.string.skz_integration_menu_alert), shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().contains(welcome.getString(R.string.skz_integration_orientation)));
        // The relative ".Missing" is expanded with the game's package, giving
        // org.example.game.Missing.
        assertTrue(shadowOf(alert).getMessage().toString().contains(welcome.getString(R.string.skz_integration_game_activity_not_found) + " org.example.game.Missing"));
        // The player can only leave
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mHost.run(100);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void sandboxNeedsStoragePermissionsAndWarns() throws Exception {
        // Without a server of its own and not in production the SDK runs in the sandbox
        mHost.metaData().remove("com.lanravo.server_url");
        // The package info Robolectric serves to the app, so editing requestedPermissions changes
        // what the SDK sees.
        PackageInfo info = shadowOf(mHost.app.getPackageManager()).getInternalMutablePackageInfo(mHost.app.getPackageName());
        String[] permissions = info.requestedPermissions;
        // The clone keeps the original array for the restore below. Overwriting the entry with
        // "none" keeps the array's length, and the manifest must request the permission for
        // indexOf to find it.
        String[] withoutWrite = permissions.clone();
        withoutWrite[Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)] = "none";
        info.requestedPermissions = withoutWrite;
        try {
            // fail() throws an AssertionError, which the RuntimeException catch does not swallow,
            // so a launch that goes on still fails the test.
            mHost.play();
            fail("launch went on without the storage permission");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("WRITE_EXTERNAL_STORAGE"));
        }

        // With the original permissions back, the second play passes the check and reaches the
        // sandbox warning.
        info.requestedPermissions = permissions;
        Activity welcome = mHost.play();
        mHost.run(500);
        assertTrue(Host.texts(welcome).contains("You are using Lanravo in sandbox mode. THIS IS NOT FOR PRODUCTION USE."));
    }

    @Test
    public void rootedDeviceGetsTheRootedScreen() throws Exception {
        // Build.TAGS is static and shared across tests, so it is saved here and restored in
        // finally.
        String tags = Build.TAGS;
        // TAGS is a static final field, so it is changed by reflection.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        try {
            Activity rooted = mHost.play();
            assertTrue(rooted instanceof RootedDeviceDetected);
            // Back on the rooted screen leaves the app.
            rooted.onBackPressed();
            assertTrue(rooted.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
        }
    }
}
