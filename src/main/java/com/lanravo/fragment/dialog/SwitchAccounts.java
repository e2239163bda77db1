/*
 * Asks for a username and password to sign in as another account. Cancel either dismisses the
 * dialog or exits the app, depending on setExitOnCancel. onAttach loads preferences and API
 * services, and onCreate gets the auth controller, both before onCreateView wires the buttons.
 * Login shows the progress modal and passes the credentials to LoginUtil. On success it sends the
 * logout and disconnect events, schedules the home screen, saves the account and refreshes the ad
 * units. On failure it closes the modal and shows an error alert.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import java.io.File;

import retrofit.LanravoError;

public class SwitchAccounts extends OverlayDialogFragment {

	private LanravoApi lanravoApi;
	private UserApi userApi;

	private ApiClient apiClient;
	private LanravoUserPreferences prefs;
	private EditText username;
	private EditText password;
	/**
	 * A snapshot of the stored user at attach time; the success path reads the user again with
	 * prefs.getUser().
	 */
	private User mCurrentUser;

	private AccountAuthController mAccountAuthController;

	/**
	 * When the cancel button is clicked exit Lanravo instead of dismissing.
	 */
	private boolean exitOnCancel;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		prefs = LanravoUserPreferences.instance(activity);
		apiClient = ApiClient.getInstance(activity);
		userApi = apiClient.user();
		lanravoApi = apiClient.api();
		mCurrentUser = prefs.getUser();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAccountAuthController = AccountAuthController.getInstance(getActivity());
	}

	public SwitchAccounts() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_switch_accounts, container, false);

		username = byId(view, R.id.user_login);
		password = byId(view, R.id.user_password);

		Button login = byId(view, R.id.login);
		Button cancel = byId(view, R.id.cancel);

		// Captured when the view is built so the failure callback can show its alert through this
		// manager.
		final FragmentManager fragmentManager = getFragmentManager();
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				// These locals shadow the EditText fields, so SwitchAccounts.this is needed to
				// reach the fields.
				final String username = SwitchAccounts.this.username.getText().toString();
				final String password = SwitchAccounts.this.password.getText().toString();

				final FragmentActivity activity = getActivity();

				// Display modal
				ProgressModalDialog.show(getFragmentManager());

				final LoginUtil util = LoginUtil.getInstance(SwitchAccounts.this.getActivity());

				// The second Runnable handles failure: it logs the error, closes the modal and
				// shows an alert.
				util.login(username, password,
						new Runnable() {
							@Override
							public void run() {
								// Log out of App
								LanravoModule.sendUserLogOutEvent();
								LanravoModule.disconnectChat();
								// Cancel any matchmaking after logout
								LanravoModule.sendUserLogOutCancelSyncMatchmaking();

								// The home screen launches 300 ms later, so the account saving and
								// ad-unit request below start first on this pass.
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// Go to the home screen.
										util.launchHomeAfterSignInNoFtue(activity, true, true, false);
									}
								}, 300);

								// Read after login, so it returns the newly signed-in user, who is
								// then stored with the typed password.
								User current = prefs.getUser();
								prefs.setSeenLeaderboards(true);
								mAccountAuthController.addAccount(current, password);

							// get new MoPub Ad Units
							lanravoApi.getMoPubUnits(new LanravoCallback<MoPubAdUnits[]>(getActivity()) {
								@Override
								public void success(final MoPubAdUnits[] gameSettings) {
									LanravoPreferences.instance(SwitchAccounts.this.getContext()).updateMopubAdUnits(gameSettings);
								}

								@Override
								public void failure(LanravoError error) {
									ContraUtils.log(getClass().getSimpleName(), "e", "Error getting MoPub Settings");
								}
							});
						}
						},

						new Runnable() {
							@Override
							public void run() {
								ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Game Settings");
								// Kill modal
								ProgressModalDialog.dismiss(getFragmentManager());
								placeholderToast("Failed to retrieve user data!");
								// Failure, We cant get the game settings, therefore they cant play
								GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true);
								dialog.show(fragmentManager);
							}
						},
						true
				);
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Defaults to false, so cancel just dismisses unless setExitOnCancel(true) was
				// called before the click.
				if (exitOnCancel) {
					GameUtils.exitLanravo(getActivity());
				} else {
					dismiss();
				}
			}
		});
		return view;
	}

	public void setExitOnCancel(boolean exitOnCancel) {

		this.exitOnCancel = exitOnCancel;
	}

	/**
	 * Reports whether the lanravo.db file exists in the app's database directory.
	 */
	private boolean checkDatabase(FragmentActivity activity) {
		File dbFile = activity.getApplicationContext().getDatabasePath("lanravo.db");
		return dbFile.exists();
	}
}
