/*
 * Drives the app's welcome flow through the Host rule: pressing Play, running the main looper
 * until a condition holds or a timeout passes, and starting the next activity. The first test
 * follows a new player through the launch requirements and the slides into Home, then checks the
 * generated account. Other tests sign in a stored account without a picker when the production
 * flag is set, switch accounts from Home, recover from a wrong password through the Forgot and
 * sign-in dialogs, and resume after pausing while loading. The helpers count slide pages, look up
 * tagged fragments, and build a condition on the latest alert dialog's title.
 */
package com.lanravo.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.fragment.ImageSlideFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.testing.Host;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.lanravo.testing.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 and 3: a new player's onboarding and a returning player's sign-in, from the game's Play.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * A JUnit rule wraps each test in its own Host, through which the tests reach the app, the
     * server and the looper.
     */
    @Rule
    public final Host mHost = new Host();

    @Test
    public void newPlayerGetsAccountAndSlidesThenHome() throws Exception {
        final WelcomeActivity welcome = (WelcomeActivity) play();
        // Both conditions must hold at the same poll, within 10000 ms.
        assertTrue(mHost.runUntil(() -> Lanravo.hasLaunchRequirements(welcome)
                && welcome.getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_SLIDES_FRAGMENT") != null, 10000));
        // The slide pages are the slideshow's own, not the screen's
        Fragment slides = welcome.getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_SLIDES_FRAGMENT");
        // Pages are looked for in the slides fragment's child manager; the next assertion checks
        // that none were added to the activity's own manager.
        assertTrue(mHost.runUntil(() -> slidePages(slides.getChildFragmentManager()) > 0, 5000));
        assertEquals(0, slidePages(welcome.getSupportFragmentManager()));
        // Back is ignored while the slides play
        welcome.onBackPressed();
        mHost.run(500);
        assertFalse(welcome.isFinishing());

        // With no further input, the slides run to the end and the welcome screen finishes within
        // 15000 ms.
        assertTrue(mHost.runUntil(welcome::isFinishing, 15000));
        // The activity that the finishing welcome screen queued must be Home.
        Activity home = mHost.startNext();
        assertTrue(home instanceof HomeActivity);
        String username = LanravoUserPreferences.instance(home).getUser().getUsername();
        AccountAuthController accounts = AccountAuthController.getInstance(home);
        // Exactly one account is stored; it is named as the user and holds the generated password
        // as its credential.
        assertEquals(1, accounts.getAccountCount());
        assertEquals(username, accounts.getLanravoAccounts().get(0).getName());
        assertEquals(LanravoUserPreferences.instance(home).getGeneratedPassword(), accounts.getUserCredential(username));
        assertNotNull(LanravoPreferences.instance().getGrant());
        assertTrue(LanravoUserPreferences.instance(home).isLoggedIn());

        // The next Play opens Home straight away
        assertTrue(mHost.play() instanceof HomeActivity);
    }

    @Test
    public void oneStoredAccountSignsInByItselfAndSwitchAccountsSignsInAnother() throws Exception {
        // Outside the sandbox one stored account signs in without a picker
        mHost.metaData().putString("com.lanravo.production", "true");
        // The server knows the user, and the device holds the matching password, so the automatic
        // sign-in succeeds.
        mHost.createUser("returning", "secret-1");
        AccountAuthController.getInstance(mHost.app).updateAccountPassword("returning", "secret-1");

        Activity welcome = play();
        assertTrue(mHost.runUntil(welcome::isFinishing, 10000));
        // peek leaves the intent queued for startNext; it must carry USER_DID_LOGIN as true.
        assertTrue(shadowOf(mHost.app).peekNextStartedActivity().getBooleanExtra("USER_DID_LOGIN", false));
        HomeActivity home = (HomeActivity) mHost.startNext();
        assertEquals("returning", LanravoUserPreferences.instance(home).getUser().getUsername());
        assertTrue(LanravoUserPreferences.instance(home).isLoggedIn());

        mHost.createUser("second", "secret-2");
        final SwitchAccounts switchAccounts = new SwitchAccounts();
        // commitNow adds the dialog at once, so its view exists for the typing below.
        home.getSupportFragmentManager().beginTransaction().add(switchAccounts, "dialog").commitNow();
        type(switchAccounts.getView(), R.id.user_login, "second");
        type(switchAccounts.getView(), R.id.user_password, "secret-2");
        switchAccounts.getView().findViewById(R.id.login).performClick();
        // Signing in as another user finishes Home and relaunches it with FLAG_ACTIVITY_CLEAR_TOP,
        // which is checked by masking the flags.
        assertTrue(mHost.runUntil(home::isFinishing, 10000));
        Intent next = shadowOf(mHost.app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("second", LanravoUserPreferences.instance(home).getUser().getUsername());
        assertEquals("secret-2", AccountAuthController.getInstance(home).getUserCredential("second"));
        // Both accounts stay on the device.
        assertEquals(2, AccountAuthController.getInstance(home).getAccountCount());
    }

    @Test
    public void wrongPasswordOffersForgotAndSignIn() throws Exception {
        // The server password is secret-1 but the stored one is stale, so signing in with the
        // picked account fails.
        mHost.createUser("returning", "secret-1");
        AccountAuthController.getInstance(mHost.app).updateAccountPassword("returning", "stale");

        // In the sandbox (the example game's manifest) the stored account is picked from a list
        final WelcomeActivity welcome = (WelcomeActivity) play();
        assertTrue(mHost.runUntil(alertShown("Choose an account"), 5000));
        // Picks the first account in the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        assertTrue(mHost.runUntil(alertShown("Sign In Failed"), 5000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The failure dialog offers Okay as its positive button and Forgot as its negative one;
        // Forgot is pressed.
        assertEquals("Okay", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Forgot", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Gives the looper 200 ms to add the dialog fragment before it is looked up.
        mHost.run(200);
        // Cancelling the forgot-login dialog leads to the sign-in form
        DialogFragment forgot = (DialogFragment) fragment(welcome, "forgot_login_dialog");
        forgot.getView().findViewById(R.id.forgot_login_cancel).performClick();
        mHost.run(200);
        // After the cancel, the screen's content fragment, as Host.content reads it, must be the
        // sign-in form.
        final Fragment signIn = Host.content(welcome);
        assertTrue(signIn instanceof SignInFragment);

        // A wrong password typed into the form leads to the same failure dialog.
        type(signIn.getView(), R.id.sign_in_username, "returning");
        type(signIn.getView(), R.id.sign_in_password, "wrong");
        signIn.getView().findViewById(R.id.sign_in_button).performClick();
        assertTrue(mHost.runUntil(alertShown("Sign In Failed"), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        mHost.run(200);
        forgot = (DialogFragment) fragment(welcome, "forgot_login_dialog");
        // The username goes into the email field. The checks are only that the reset message
        // appears on screen and that the server recorded one reset.
        type(forgot.getView(), R.id.forgot_login_email, "returning");
        forgot.getView().findViewById(R.id.forgot_login_send).performClick();
        assertTrue(mHost.runUntil(() -> Host.texts(welcome).contains(welcome.getString(R.string.skz_password_reset_sent)), 5000));
        assertEquals(1, mHost.server.getPasswordResets().size());

        // The earlier sign-in fragment is reused with the right password. The welcome screen then
        // finishes, Home follows, and the corrected password is stored for the account.
        type(signIn.getView(), R.id.sign_in_password, "secret-1");
        signIn.getView().findViewById(R.id.sign_in_button).performClick();
        assertTrue(mHost.runUntil(welcome::isFinishing, 5000));
        assertTrue(mHost.startNext() instanceof HomeActivity);
        assertEquals("secret-1", AccountAuthController.getInstance(welcome).getUserCredential("returning"));
    }

    @Test
    public void welcomeGoesOnWhenThePlayerComesBackWhileItLoads() throws Exception {
        // The launch's settings are in before the welcome screen is up, so the screen's own
        // requests decide when it goes on
        mHost.pressPlay();
        // Waits on the launch requirements through the application context before the welcome
        // activity is started.
        assertTrue(mHost.runUntil(() -> Lanravo.hasLaunchRequirements(mHost.app), 10000));
        final WelcomeActivity welcome = (WelcomeActivity) mHost.startNext();
        // The player leaves the app at once and comes back once they have answered
        Instrumentation instrumentation = new Instrumentation();
        // Pauses the activity right after it starts, then, while it is still paused, waits for the
        // user to exist plus another 1500 ms.
        instrumentation.callActivityOnPause(welcome);
        assertTrue(mHost.runUntil(() -> LanravoUserPreferences.instance(welcome).getUser() != null, 10000));
        mHost.run(1500);
        // While the activity is paused, the FTUE fragment is not added.
        assertNull(welcome.getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_FRAGMENT"));
        // After the resume, the slides fragment must appear within 10000 ms.
        instrumentation.callActivityOnResume(welcome);
        // The slides follow (the welcome screen used to wait for good)
        assertTrue(mHost.runUntil(() -> welcome.getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_SLIDES_FRAGMENT") != null, 10000));
    }

    /**
     * Counts only the ImageSlideFragment instances held directly by this manager; fragments nested
     * in their children are not counted.
     */
    private static int slidePages(FragmentManager manager) {
        int pages = 0;
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof ImageSlideFragment) {
                pages++;
            }
        }
        return pages;
    }

    /**
     * Fails the test at once if Play opened anything other than the welcome screen.
     */
    private Activity play() throws Exception {
        Activity welcome = mHost.play();
        assertTrue(welcome instanceof WelcomeActivity);
        return welcome;
    }

    /**
     * Passes the tag as the assertion message, so a missing fragment reports which tag was absent.
     */
    private static Fragment fragment(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    /**
     * Looks only at the latest dialog, and only while it is showing. The title goes through
     * String.valueOf, so a null title becomes "null" and does not match the titles used here.
     */
    private static Host.Condition alertShown(final String title) {
        return () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        };
    }
}
