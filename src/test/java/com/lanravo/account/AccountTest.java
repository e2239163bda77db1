/*
 * Drives the My Account screens under Robolectric. Each test starts from the Home activity that
 * mHost.playToHome reaches, opens the account menu from the side menu, and works rows, dialogs and
 * fragments by view id or visible text. Server state is prepared and checked through mHost.server,
 * and the app's own stored state is read back through LanravoUserPreferences, LanravoPreferences
 * and AccountAuthController. Clicks are followed by mHost.run or mHost.runUntil before anything is
 * asserted, so the asynchronous work they start has a bounded time to finish. Most tests call
 * saved() first, because email, withdrawal and credential checks need an account saved with
 * PASSWORD.
 */
package com.lanravo.account;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.CaptureEmailFragment;
import com.lanravo.fragment.ProfileInfoFragment;
import com.lanravo.fragment.WithdrawalCashOutFragment;
import com.lanravo.fragment.WithdrawalPersonalInfoFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.testing.Host;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.lanravo.testing.Host.text;
import static com.lanravo.testing.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * My Account (jobs 14-17): a new player gets Home through onboarding, opens Account from the side
 * menu and taps the rows; the account is saved through CaptureEmailFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The password every saved account gets; tests later compare it with the credential
     * AccountAuthController keeps, and type it as the old password when changing it.
     */
    private static final String PASSWORD = "secret12";

    /**
     * As a JUnit rule, mHost wraps each test; its server and app fields are what the tests drive.
     */
    @Rule
    public final Host mHost = new Host();
    /**
     * The Home activity reached in setUp; every helper below finds views, fragments and
     * preferences through it.
     */
    private HomeActivity mHome;

    @Before
    public void setUp() throws Exception {
        // Each test begins on Home with onboarding done; the extra 500 ms gives Home's startup
        // work time to run before the first tap.
        mHome = mHost.playToHome();
        mHost.run(500);
    }

    /**
     * A mismatched confirmation must leave the user without an email; fixing only the confirm
     * field on the same dialog then saves, which stores the email and the credential and makes the
     * menu offer Change Password.
     */
    @Test
    public void saveAccountRefusesMismatchedPasswordsThenSaves() throws Exception {
        account();
        // The confirm value differs from PASSWORD by one character, so only the match check can
        // refuse it.
        CaptureEmailFragment capture = save("p@example.com", PASSWORD, "secret13");
        mHost.run(1000);
        assertTrue(shown("The passwords do not match."));
        assertNull(user().getEmail());

        // The same dialog instance is reused; only the confirm field is retyped, the email and
        // password typed earlier stay.
        type(capture.getView(), R.id.capture_email_confirm_password, PASSWORD);
        capture.getView().findViewById(R.id.capture_email_submit).performClick();
        // Waits for both a stored email and a top fragment other than MyAccountFragment, so
        // account() below opens the menu afresh.
        assertTrue(mHost.runUntil(() -> user().getEmail() != null && !(top() instanceof MyAccountFragment), 10000));
        assertEquals("p@example.com", user().getEmail());
        assertEquals(PASSWORD, accounts().getUserCredential(user().getUsername()));
        // Reopening the menu rebuilds its rows, so the saved account now lists Change Password.
        account();
        assertTrue(shown("Change Password"));
    }

    /**
     * A taken username is refused with the server's message and leaves the name as it was; a free
     * one renames the user, moves the stored credential to the new key, and removes Change
     * Username from the menu.
     */
    @Test
    public void usernameChangeRenamesTheStoredAccountAndATakenNameIsRefused() throws Exception {
        saved();
        String oldName = user().getUsername();
        // A second account on the server, so typing "taken" collides with it.
        mHost.server.addUser("taken", "pw1234");
        account();
        tap("Change Username");
        // The dialog is found by its fragment tag and stays open after the refusal, which is why
        // its field is retyped below.
        View dialog = dialogView("UpdateUsernameDialog");
        type(dialog, R.id.update_username_field, "taken");
        dialog.findViewById(R.id.update_username_save).performClick();
        assertTrue(mHost.runUntil(() -> shown("That username is already taken. Please choose another one."), 10000));
        assertEquals(oldName, user().getUsername());

        type(dialog, R.id.update_username_field, "newname");
        dialog.findViewById(R.id.update_username_save).performClick();
        assertTrue(mHost.runUntil(() -> "newname".equals(user().getUsername()), 10000));
        // The credential follows the rename: found under the new name, gone under the old one.
        assertEquals(PASSWORD, accounts().getUserCredential("newname"));
        assertNull(accounts().getUserCredential(oldName));
        mHost.run(500);
        assertTrue(shown("Your username has been changed."));
        assertFalse(shown("Change Username"));
        // Change Password still opens its dialog after the rename.
        tap("Change Password");
        assertNotNull(mHome.getSupportFragmentManager().findFragmentByTag("UpdatePasswordDialog"));
    }

    /**
     * Whole withdrawal path: the balance shows the credited amounts, an amount above the
     * withdrawable 20 is capped by the field, and submitting personal info sends exactly one
     * withdrawal of 20.00 to the server.
     */
    @Test
    public void withdrawalGoesThroughVerificationAndPersonalInfoToTheServer() throws Exception {
        saved();
        mHost.server.credit(user().getUsername(), 20, 5);
        account();
        tap("Balance");
        // The balance screen shows the sum, 20 + 5 = $25.00, and the 5 on its own.
        assertTrue(mHost.runUntil(() -> shown("$25.00") && shown("$5.00"), 10000));

        TextView amount = cashOut();
        // The field clamps an amount over the withdrawable one: 30 becomes 20.00, the $20.00 that
        // cashOut waited for.
        amount.setText("30");
        assertEquals("20.00", amount.getText().toString());
        top().getView().findViewById(R.id.skz_withdrawal_next).performClick();
        assertTrue(mHost.runUntil(() -> top() instanceof WithdrawalPersonalInfoFragment, 10000));
        mHost.run(500);
        assertTrue(shown("You are withdrawing $20.00"));
        top().getView().findViewById(R.id.withdrawal_info_submit).performClick();
        assertTrue(mHost.runUntil(() -> mHost.server.getWithdrawals().size() == 1, 10000));
        // The request's amount is read as a BigDecimal and printed plainly, so the check is on the
        // exact two-decimal value 20.00.
        assertEquals("20.00", mHost.server.getWithdrawals().get(0).get("amount").getAsBigDecimal().toPlainString());
        assertTrue(mHost.runUntil(() -> shown("Your withdrawal request has been sent."), 10000));
    }

    /**
     * Amount field rules on the cash-out screen: Next starts unclickable, a lone dot becomes 0.00
     * after pause and resume, a third decimal is refused, 1.5 is refused by a dialog, and 9.99
     * goes on only after the fee notice for amounts below $10.00 is acknowledged.
     */
    @Test
    public void withdrawalAmountRules() throws Exception {
        saved();
        mHost.server.credit(user().getUsername(), 20, 5);
        account();
        TextView amount = cashOut();
        View next = top().getView().findViewById(R.id.skz_withdrawal_next);
        // With the field empty, Next is not clickable.
        assertFalse(next.isClickable());
        // A lone dot left in the field when the player leaves the app and comes back (reading it
        // used to throw)
        amount.setText(".");
        leaveAndReturn();
        assertTrue(mHost.runUntil(() -> "0.00".equals(amount.getText().toString()), 10000));

        amount.setText("1.5");
        // Setting 1.505 after 1.5 leaves 1.5: the third decimal place is rejected and the previous
        // text kept.
        amount.setText("1.505");
        assertEquals("1.5", amount.getText().toString());
        next.performClick();
        mHost.run(300);
        assertTrue(shown("You cannot withdraw that amount"));
        // Each alert is dismissed before the next entry, so shown() doesn't match the earlier
        // dialog's text.
        okLatest();

        amount.setText("9.99");
        next.performClick();
        mHost.run(300);
        // 9.99 is below $10.00, so the fee notice appears while the cash-out screen stays on top;
        // only its OK moves on to personal info.
        assertTrue(shown("A $1.50 processing fee will be charged for withdrawals below $10.00"));
        assertTrue(top() instanceof WithdrawalCashOutFragment);
        okLatest();
        assertTrue(mHost.runUntil(() -> top() instanceof WithdrawalPersonalInfoFragment, 5000));
        mHost.run(500);
        assertTrue(shown("You are withdrawing $9.99"));
    }

    /**
     * ProfileInfoFragment three ways: opened and updated for a player with no email; filled in,
     * saved and reopened so every field comes back from the server; and opened with the server
     * stopped, where Update sends nothing and the screen stays on top.
     */
    @Test
    public void personalInfoLoadsAndUpdatesThroughTheServer() throws Exception {
        // A player with no email yet updates the rest (it used to throw)
        final ProfileInfoFragment guest = new ProfileInfoFragment();
        // This part runs before saved(), so the user has no email yet.
        mHome.navigateTo(guest);
        assertTrue(mHost.runUntil(() -> guest.isResumed(), 10000));
        mHost.run(1000);
        guest.getView().findViewById(R.id.update_personal_info).performClick();
        assertTrue(mHost.runUntil(() -> shown("Your information has been updated."), 10000));
        okLatest();

        saved();
        View view = profileInfo();
        type(view, R.id.first, "Ada");
        type(view, R.id.phone, "555-0100");
        type(view, R.id.city, "Toronto");
        type(view, R.id.email, "ada@example.com");
        Spinner country = view.findViewById(R.id.country);
        // Canada is picked by its label; position() throws if the spinner doesn't list it.
        country.setSelection(position(country, "Canada"));
        mHost.run(300);
        assertEquals(View.GONE, view.findViewById(R.id.post).getVisibility());
        view.findViewById(R.id.update_personal_info).performClick();
        assertTrue(mHost.runUntil(() -> shown("Your information has been updated."), 10000));
        assertEquals("ada@example.com", user().getEmail());

        // A new fragment is opened so the values come from a fresh load, not from the views typed
        // into above.
        view = profileInfo();
        assertEquals("Ada", text(view, R.id.first));
        assertEquals("555-0100", text(view, R.id.phone));
        assertEquals("Toronto", text(view, R.id.city));
        assertEquals("ada@example.com", text(view, R.id.email));
        assertEquals("Canada", ((Spinner) view.findViewById(R.id.country)).getSelectedItem().toString());

        // Update tapped when the info failed to load: nothing is sent and the screen stays (it
        // used to throw)
        mHost.server.stop();
        final ProfileInfoFragment unloaded = new ProfileInfoFragment();
        mHome.navigateTo(unloaded);
        // Allows up to 40 000 ms because the failing load must end and its ProgressModalDialog,
        // tagged by its canonical class name, must be gone before Update is tapped.
        assertTrue(mHost.runUntil(() -> unloaded.isResumed() && mHome.getSupportFragmentManager()
                .findFragmentByTag(ProgressModalDialog.class.getCanonicalName()) == null, 40000));
        type(unloaded.getView(), R.id.email, "ada@example.com");
        unloaded.getView().findViewById(R.id.update_personal_info).performClick();
        mHost.run(500);
        // Identity, not type: the very same fragment instance is still on top.
        assertTrue(top() == unloaded);
    }

    /**
     * Writes a user whose balance is 500 higher into the stored preferences, then reinitialises
     * them; the test passes only once the stored balance is back to the server's value.
     */
    @Test
    public void storedUserIsRefreshedFromTheServer() throws Exception {
        final int balance = user().getZBalance();
        User stale = user();
        stale.setZBalance(balance + 500);
        LanravoUserPreferences.instance(mHome).updateUser(stale);
        // Reinitialising is the step expected to fetch the user again; the wait below gives it 5 s
        // to replace the stale balance.
        LanravoUserPreferences.instance(mHome).initLanravoPref();
        assertTrue(mHost.runUntil(() -> user().getZBalance() == balance, 5000));
    }

    /**
     * Changing the password must update the credential AccountAuthController stores, and Switch
     * Accounts then logs in with it: picking the first account finishes Home and starts a new
     * HomeActivity.
     */
    @Test
    public void passwordChangeIsTheOneTheAccountSwitchLogsInWith() throws Exception {
        saved();
        account();
        tap("Change Password");
        View dialog = dialogView("UpdatePasswordDialog");
        type(dialog, R.id.update_password_old, PASSWORD);
        type(dialog, R.id.update_password_new, "better12");
        type(dialog, R.id.update_password_confirm, "better12");
        dialog.findViewById(R.id.update_password_save).performClick();
        assertTrue(mHost.runUntil(() -> shown("Your password has been changed."), 10000));
        assertEquals("better12", accounts().getUserCredential(user().getUsername()));

        account();
        tap("Switch Accounts");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks item 0, the first account in the picker's list.
        picker.getListView().performItemClick(null, 0, 0);
        // && short-circuits, so startNext is only tried once Home is finishing, and is tried again
        // on each poll until it returns a HomeActivity.
        assertTrue(mHost.runUntil(() -> mHome.isFinishing() && mHost.startNext() instanceof HomeActivity, 15000));
    }

    /**
     * The notification choice survives leaving the screen: auto is checked at first, tapping the
     * never cell moves the check, and after Back and reopening, never is still checked and auto is
     * not.
     */
    @Test
    public void notificationPreferencesAreKeptInTheDataset() throws Exception {
        account();
        tap("Notifications");
        assertTrue(mHost.runUntil(() -> checked(R.id.match_item_auto_radio_button), 5000));
        mHome.findViewById(R.id.match_item_never_cell).performClick();
        assertTrue(mHost.runUntil(() -> checked(R.id.match_item_never_radio_button), 5000));
        assertFalse(checked(R.id.match_item_auto_radio_button));

        mHome.onBackPressed();
        mHost.run(500);
        account();
        tap("Notifications");
        mHost.run(1000);
        assertTrue(checked(R.id.match_item_never_radio_button));
        assertFalse(checked(R.id.match_item_auto_radio_button));
    }

    /**
     * Confirming Log Out with the dialog's positive button finishes Home and clears both the
     * stored grant and the stored user.
     */
    @Test
    public void logoutClearsTheStoredStateAndExits() throws Exception {
        saved();
        account();
        tap("Log Out");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mHost.runUntil(() -> mHome.isFinishing(), 5000));
        assertNull(LanravoPreferences.instance(mHome).getGrant());
        assertNull(user());
    }

    // region Steps

    private void account() throws Exception {
        // The wait also needs the recycler to have rows attached, since tap() only searches
        // attached children.
        mHome.findViewById(R.id.menu_account).performClick();
        assertTrue(mHost.runUntil(() -> top() instanceof MyAccountFragment
                && ((RecyclerView) mHome.findViewById(R.id.account_menu_recycler)).getChildCount() > 0, 5000));
    }

    /** Saves the account from My Account as the save-account screen does. */
    private void saved() throws Exception {
        account();
        // Email and both passwords match here, so unlike the mismatch test the save must go
        // through; the wait below decides it.
        save("p@example.com", PASSWORD, PASSWORD);
        assertTrue(mHost.runUntil(() -> user().getEmail() != null && !(top() instanceof MyAccountFragment), 10000));
    }

    /**
     * Shows CaptureEmailFragment as a dialog targeted at the current top fragment, types the three
     * fields and submits, without waiting for the server; it returns the dialog so a caller can
     * retype and submit again.
     */
    private CaptureEmailFragment save(String email, String password, String confirm) throws Exception {
        CaptureEmailFragment capture = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
        capture.setTargetFragment(top(), 0);
        capture.show(mHome.getSupportFragmentManager(), "capture");
        // getView() below needs the dialog's view created; 300 ms gives the show transaction time
        // to run.
        mHost.run(300);
        View view = capture.getView();
        type(view, R.id.capture_email_email, email);
        type(view, R.id.capture_email_password, password);
        type(view, R.id.capture_email_confirm_password, confirm);
        view.findViewById(R.id.capture_email_submit).performClick();
        return capture;
    }

    /** Withdraw, then "I've Verified" once the link is opened: the cash-out amount field. */
    private TextView cashOut() throws Exception {
        account();
        tap("Withdraw Funds");
        // Verification is recorded on the server before the check button is clicked, so the
        // dialog's check finds the email verified.
        mHost.server.verifyEmail(user().getUsername());
        dialogView("VerifyEmailDialog").findViewById(R.id.verify_email_check).performClick();
        // $20.00 is the withdrawable amount every caller credits; the wait covers both the screen
        // change and the amount having loaded.
        assertTrue(mHost.runUntil(() -> top() instanceof WithdrawalCashOutFragment && shown("$20.00"), 10000));
        return top().getView().findViewById(R.id.skz_withdrawal_withdrawal_amount);
    }

    /** Nothing in the SDK opens ProfileInfoFragment; it is opened as any home screen is. */
    private View profileInfo() throws Exception {
        // Each call opens a new fragment, so the fields come from a fresh load; the wait treats a
        // non-empty email as loaded, which only holds for a user who has an email.
        mHome.navigateTo(new ProfileInfoFragment());
        assertTrue(mHost.runUntil(() -> top() instanceof ProfileInfoFragment
                && ((TextView) top().getView().findViewById(R.id.email)).length() > 0, 10000));
        return top().getView();
    }

    /** Taps a row; the menu ignores a second tap within 500 ms of the last. */
    private void tap(String title) throws Exception {
        // Only rows currently attached to the recycler are searched; a title not among them ends
        // in AssertionError.
        RecyclerView list = mHome.findViewById(R.id.account_menu_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.account_item_title)).getText().toString())) {
                // The touch lands 10 px below the row's top, centred horizontally.
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + 10;
                long time = SystemClock.uptimeMillis();
                // DOWN and UP 50 ms apart make a tap through the recycler's own touch handling
                // rather than a performClick on the row.
                list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
                // 600 ms is more than the 500 ms the menu ignores taps for, so the next tap()
                // counts.
                mHost.run(600);
                return;
            }
        }
        throw new AssertionError("No row " + title);
    }

    /** The player leaves the app and comes back to it. */
    private void leaveAndReturn() throws Exception {
        // A bare Instrumentation is used only to call Home's pause and resume lifecycle methods
        // directly.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(mHome);
        mHost.run(300);
        instrumentation.callActivityOnResume(mHome);
        mHost.run(300);
    }

    private void okLatest() throws Exception {
        // The newest dialog must be a general alert with an OK button.
        ShadowDialog.getLatestDialog().findViewById(R.id.general_alert_ok).performClick();
        mHost.run(300);
    }

    // endregion

    private Fragment top() {
        // Host decides which fragment is in Home's content area; the waits compare it by type or
        // by identity.
        return Host.content(mHome);
    }

    private View dialogView(String tag) {
        // A missing tag gives null from findFragmentByTag and so a NullPointerException here.
        return mHome.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private boolean shown(String text) {
        // Looks the text up in what Host.texts collects from Home; tests use it for both screen
        // and dialog text.
        return Host.texts(mHome).contains(text);
    }

    private boolean checked(int id) {
        return ((Checkable) mHome.findViewById(id)).isChecked();
    }

    private static int position(Spinner spinner, String label) {
        // Linear search by each item's toString, the label the spinner shows.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        throw new AssertionError("No item " + label);
    }

    private User user() {
        // Read on each call, so it reflects what the app last stored; after logout it is null.
        return LanravoUserPreferences.instance(mHome).getUser();
    }

    private AccountAuthController accounts() {
        return AccountAuthController.getInstance(mHome);
    }
}
