package com.lanravo.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 and 3: a new player's onboarding and a returning player's sign-in, from the game's Play.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Rule
    public final Host.Rule mRule = new Host.Rule();

    @Test
    public void newPlayerGetsAccountAndSlidesThenHome() throws Exception {
        final WelcomeActivity welcome = (WelcomeActivity) play();
        assertTrue(mRule.host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return Lanravo.hasLaunchRequirements(welcome)
                        && welcome.getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_SLIDES_FRAGMENT") != null;
            }
        }, 10000));
        // Back is ignored while the slides play
        welcome.onBackPressed();
        mRule.host.run(500);
        assertFalse(welcome.isFinishing());

        assertTrue(mRule.host.runUntil(finishing(welcome), 15000));
        Activity home = mRule.host.startNext();
        assertTrue(home instanceof HomeActivity);
        String username = LanravoUserPreferences.instance(home).getUser().getUsername();
        AccountAuthController accounts = AccountAuthController.getInstance(home);
        assertEquals(1, accounts.getAccountCount());
        assertEquals(username, accounts.getLanravoAccounts().get(0).getName());
        assertEquals(LanravoUserPreferences.instance(home).getGeneratedPassword(), accounts.getUserCredential(username));
        assertNotNull(LanravoPreferences.instance().getGrant());
        assertTrue(LanravoUserPreferences.instance(home).isLoggedIn());

        // The next Play opens Home straight away
        assertTrue(mRule.host.play() instanceof HomeActivity);
    }

    @Test
    public void oneStoredAccountSignsInByItselfAndSwitchAccountsSignsInAnother() throws Exception {
        // Outside the sandbox one stored account signs in without a picker
        mRule.host.metaData().putString("com.lanravo.production", "true");
        createUser("returning", "secret-1");
        AccountAuthController.getInstance(mRule.host.app).updateAccountPassword("returning", "secret-1");

        Activity welcome = play();
        assertTrue(mRule.host.runUntil(finishing(welcome), 10000));
        assertTrue(shadowOf(mRule.host.app).peekNextStartedActivity().getBooleanExtra("USER_DID_LOGIN", false));
        HomeActivity home = (HomeActivity) mRule.host.startNext();
        assertEquals("returning", LanravoUserPreferences.instance(home).getUser().getUsername());
        assertTrue(LanravoUserPreferences.instance(home).isLoggedIn());

        createUser("second", "secret-2");
        final SwitchAccounts switchAccounts = new SwitchAccounts();
        home.getSupportFragmentManager().beginTransaction().add(switchAccounts, "dialog").commitNow();
        type(switchAccounts, R.id.user_login, "second");
        type(switchAccounts, R.id.user_password, "secret-2");
        switchAccounts.getView().findViewById(R.id.login).performClick();
        assertTrue(mRule.host.runUntil(finishing(home), 10000));
        Intent next = shadowOf(mRule.host.app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("second", LanravoUserPreferences.instance(home).getUser().getUsername());
        assertEquals("secret-2", AccountAuthController.getInstance(home).getUserCredential("second"));
        assertEquals(2, AccountAuthController.getInstance(home).getAccountCount());
    }

    @Test
    public void wrongPasswordOffersForgotAndSignIn() throws Exception {
        createUser("returning", "secret-1");
        AccountAuthController.getInstance(mRule.host.app).updateAccountPassword("returning", "stale");

        // In the sandbox (the example game's manifest) the stored account is picked from a list
        final WelcomeActivity welcome = (WelcomeActivity) play();
        assertTrue(mRule.host.runUntil(alertShown("Choose an account"), 5000));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        assertTrue(mRule.host.runUntil(alertShown("Sign In Failed"), 5000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Okay", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Forgot", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        mRule.host.run(200);
        // Cancelling the forgot-login dialog leads to the sign-in form
        DialogFragment forgot = (DialogFragment) fragment(welcome, "forgot_login_dialog");
        forgot.getView().findViewById(R.id.forgot_login_cancel).performClick();
        mRule.host.run(200);
        final Fragment signIn = welcome.getSupportFragmentManager().findFragmentById(R.id.contents_container);
        assertTrue(signIn instanceof SignInFragment);

        type(signIn, R.id.sign_in_username, "returning");
        type(signIn, R.id.sign_in_password, "wrong");
        signIn.getView().findViewById(R.id.sign_in_button).performClick();
        assertTrue(mRule.host.runUntil(alertShown("Sign In Failed"), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        mRule.host.run(200);
        forgot = (DialogFragment) fragment(welcome, "forgot_login_dialog");
        type(forgot, R.id.forgot_login_email, "returning");
        forgot.getView().findViewById(R.id.forgot_login_send).performClick();
        assertTrue(mRule.host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return Host.texts(welcome).contains(welcome.getString(R.string.skz_password_reset_sent));
            }
        }, 5000));
        assertEquals(1, mRule.host.server.getPasswordResets().size());

        type(signIn, R.id.sign_in_password, "secret-1");
        signIn.getView().findViewById(R.id.sign_in_button).performClick();
        assertTrue(mRule.host.runUntil(finishing(welcome), 5000));
        assertTrue(mRule.host.startNext() instanceof HomeActivity);
        assertEquals("secret-1", AccountAuthController.getInstance(welcome).getUserCredential("returning"));
    }

    private Activity play() throws Exception {
        Activity welcome = mRule.host.play();
        assertTrue(welcome instanceof WelcomeActivity);
        return welcome;
    }

    /** Creates a user on the server, as an earlier install of the game would have. */
    private void createUser(String username, String password) throws Exception {
        String body = "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}";
        Request request = new Request.Builder().url(mRule.host.server.url() + "/v1/users")
                .header("Authorization", "Basic " + android.util.Base64.encodeToString("1001:".getBytes(), android.util.Base64.NO_WRAP))
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        assertEquals(201, new OkHttpClient().newCall(request).execute().code());
    }

    private static Fragment fragment(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    private static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    private static Host.Condition finishing(final Activity activity) {
        return new Host.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        };
    }

    private static Host.Condition alertShown(final String title) {
        return new Host.Condition() {
            @Override
            public boolean holds() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
            }
        };
    }
}
