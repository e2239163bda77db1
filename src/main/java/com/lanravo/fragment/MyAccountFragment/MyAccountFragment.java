/*
 * Shows the account menu screen and runs each action picked from it. The menu entries depend on
 * whether the stored user has an email, whether the game is cash or virtual-only, and whether the
 * username can still change. A tap dispatches on the entry's string resource id to dialogs,
 * fragment navigation, React Native flows, logout or account switching. The notifications entry
 * opens an inline dropdown whose radio buttons mirror two keys of a Cognito Sync dataset. The
 * radio button fields and mDataset are set when the dropdown opens, and the sync callbacks and
 * click listener read them, so assignDropdownFields must run before syncWithCognito.
 */
package com.lanravo.fragment.MyAccountFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.CaptureEmailFragment;
import com.lanravo.fragment.ThemeableFragment;
import com.lanravo.fragment.UserTransactionsFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WithdrawalCashOutFragment;
import com.lanravo.fragment.dialog.AccountSettingsDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountPicker;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.LanravoIdentityProvider;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LoginUtil;
import com.lanravo.util.RecyclerItemClickListener;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UsernameInfoUpdateListener;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyAccountFragment extends ThemeableFragment implements CaptureEmailFragment.CaptureEmailListener, VerifyEmailDialog.VerifyEmailListener {

  /**
   * Compared with equals, so only the exact upper-case value enables chat notifications; "true"
   * does not.
   */
  public static final String TRUE = "TRUE";
  public static final String PLAYER_CHAT_NOTIFICATIONS_ON = "PLAYER_CHAT_NOTIFICATIONS_ON";
  public static final String PLAYER_CHAT_NOTIFICATIONS_OFF = "PLAYER_CHAT_NOTIFICATIONS_OFF";
  /**
   * Key looked up in the game settings map to decide whether the chat section of the notifications
   * dropdown is shown.
   */
  public static final String PLAYER_CHAT_ENABLED = "playerChat.enabled";

  private View rootView;
  private LanravoUserPreferences userPreferences;
  private boolean isCashGame;
  /**
   * Starts from the stored user and is set to false after a successful rename, which drops the
   * username entry when the menu is rebuilt.
   */
  private boolean canUpdateUsername;
  /**
   * Debounce flag: set on a tap and cleared by a background thread about 500 ms later; taps in
   * between are ignored.
   */
  private boolean mIsLoading;
  /**
   * True while the stored user's email is empty; it picks the short unsaved-account menu over the
   * full one.
   */
  private boolean notSaved;
  private UpdateUsernameDialog mUpdateUsernameDialog;
  private RadioButton mMatchAutoButton;
  private RadioButton mMatchNotifyButton;
  private RadioButton mMatchNeverButton;
  private RadioButton mChatNotifyButton;
  private RadioButton mChatNeverButton;
  /**
   * Dataset for the notification keys, reopened each time the dropdown is shown.
   */
  private Dataset mDataset;
  private AccountAuthController authController;
  private AccountMenuRecyclerAdapter recyclerAdapter;

  /**
   * Handles the new name from UpdateUsernameDialog by sending a patch that sets only the username
   * to the user API.
   */
  private UsernameInfoUpdateListener updateListener = new UsernameInfoUpdateListener() {
    @Override
    public void updateUsername(final String username) {
      final FragmentActivity activity = getActivity();
      UserApi.UserPatch userPatch = new UserApi.UserPatch();
      User oldUser = LanravoUserPreferences.instance(activity).getUser();
      // Captured before the request so the saved account credential can be renamed from its old
      // name after success.
      final String oldName = oldUser.getUsername();
      userPatch.username = username;
      String userId = LanravoUserPreferences.instance(activity).getUser().getId();
      ApiClient.getInstance(activity).user().updateUser(userId, userPatch, new Callback<User>() {
        @Override
        public void success(User user, Response response) {
          // After success the chat link is dropped, React is told to refresh the user summary, and
          // the returned user replaces the stored one before the menu is rebuilt.
          LanravoModule.disconnectChat();
          ReactContext reactContext = HomeActivity.getHomeActivity().getReactInstanceManager().getCurrentReactContext();
          if (reactContext != null) {
            // Skipped when no React context exists yet; the rest of the success path still runs.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("UpdateUserSummary", null);
          }
          LanravoUserPreferences.instance(activity).updateUser(user);
          mUpdateUsernameDialog.killProgress();
          mUpdateUsernameDialog.dismiss();
          authController.updateUserName(oldName, username);
          GeneralAlertDialog.newInstance(R.string.skz_username_update_successful, false, true).show(activity.getSupportFragmentManager());
          // Clearing this before updateAdapterList removes the username entry from the rebuilt
          // list.
          canUpdateUsername = false;

          updateAdapterList();
        }

        @Override
        public void failure(RetrofitError error) {
          // Any failed request shows the same "already exists" message; the update dialog stays
          // open so another name can be tried.
          mUpdateUsernameDialog.killProgress();
          GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_username_already_exists));
          GeneralAlertDialog.setShowCancelButton(false);
          GeneralAlertDialog.setShowOkButton(true);
          dialog.show(activity.getSupportFragmentManager());
        }
      });
    }
  };

  @Override
  public String getTitle() {
    return getString(R.string.skz_menu_account);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    authController = AccountAuthController.getInstance(getContext());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    super.onCreateView(inflater, container, savedState);
    rootView = inflater.inflate(R.layout.fragment_account, container, false);
    setFragmentOverlayBackground();
    // Must run before setupAccountMenuRecycler, since getMenuItemsList reads notSaved, isCashGame
    // and canUpdateUsername.
    assignFields();
    setupAccountMenuRecycler();
    return rootView;
  }

  private void setFragmentOverlayBackground() {
    setupBackground(rootView, R.id.skz_fragment_account_background);
  }

  private void assignFields() {
    userPreferences = LanravoUserPreferences.instance(getActivity());
    notSaved = TextUtils.isEmpty(userPreferences.getUser().getEmail());
    isCashGame = !LanravoPreferences.instance(getContext()).isVirtualCurrencyOnly();
    canUpdateUsername = userPreferences.getUser().getCanUpdateUsername();
  }

  private void setupAccountMenuRecycler() {
    RecyclerView recyclerView = byId(rootView, R.id.account_menu_recycler);
    // Same translucent primary colour as the dropdown headers in applyViewPrimaryColor.
    recyclerView.setBackgroundColor(LanravoStyleManager.applyOpacityToHexColor(ThemeStyleManager.getViewPrimaryColor(getContext()), ThemeStyleManager.getOpacityTertiary(getContext())));
    recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
    final List<Pair<Integer, Integer>> menuItemsList = getMenuItemsList();
    recyclerAdapter = new AccountMenuRecyclerAdapter(this.getContext(), menuItemsList);
    recyclerView.setAdapter(recyclerAdapter);

    // Press feedback: touch-down sets the darkened gradient, and a completed tap or a swipe
    // outside restores the normal one.
    recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this.getContext(),
            new  RecyclerItemClickListener.BaseItemClickListener() {
              @Override public void onItemClick(View view, int position) {
                // The pair's first value, a string resource id, doubles as the menu id that
                // onAccountItemSelected switches on.
                onAccountItemSelected(menuItemsList.get(position).first);
                setButtonGradient(view, ThemeStyleManager.getBtnGradientTwo(getContext()));
              }

              @Override public void onTouchDown(View view, int position) {
                setButtonGradient(view, ThemeStyleManager.getDarkenedBtnGradientTwo(getContext()));
              }

              @Override public void onSwipeOutside(View view, int position) {
                setButtonGradient(view, ThemeStyleManager.getBtnGradientTwo(getContext()));
              }
            }));
  }

  private void updateAdapterList () {
    // Recomputed from the freshly stored user so a saved email switches the menu to the full list.
    notSaved = TextUtils.isEmpty(userPreferences.getUser().getEmail());
    recyclerAdapter.swapItems(getMenuItemsList());
  }

  /**
   * Builds (string id, icon id) pairs. Unsaved accounts get 3 entries: save, login, notifications.
   * Saved accounts get info, balance, password, switch, notifications and logout, plus withdraw
   * for cash games and username when allowed, so 6 to 8 entries; e.g. a cash game with renaming
   * allowed gives 8.
   */
  private List<Pair<Integer, Integer>> getMenuItemsList () {

    List<Pair<Integer, Integer>> menuItemsList = new ArrayList<>();

    if (notSaved) {
      menuItemsList.add(new Pair<>(R.string.skz_my_account_save, R.drawable.ic_account_change_password_2x));
      menuItemsList.add(new Pair<>(R.string.skz_my_account_login, R.drawable.ic_account_login_2x));
      menuItemsList.add(new Pair<>(R.string.skz_my_account_notifications, R.drawable.ic_account_match_notifications_2x));
    } else {
      menuItemsList.add(new Pair<>(R.string.skz_my_account_info, R.drawable.ic_account_profile_2x));
      menuItemsList.add(new Pair<>(R.string.skz_my_account_balance, R.drawable.ic_account_balance_2x));
      if (isCashGame) {
        menuItemsList.add(new Pair<>(R.string.skz_my_account_withdraw, R.drawable.ic_account_withdraw_2x));
      }
      if (canUpdateUsername) {
        menuItemsList.add(new Pair<>(R.string.skz_my_account_username, R.drawable.ic_account_change_username_2x));
      }

      menuItemsList.add(new Pair<>(R.string.skz_my_account_password, R.drawable.ic_account_change_password_2x));
      menuItemsList.add(new Pair<>(R.string.skz_my_account_switch, R.drawable.ic_account_switch_accounts_2x));
      menuItemsList.add(new Pair<>(R.string.skz_my_account_notifications, R.drawable.ic_account_match_notifications_2x));
      menuItemsList.add(new Pair<>(R.string.skz_my_account_logout, R.drawable.ic_account_logout_2x));
    }
    return  menuItemsList;
  }


  private void setButtonGradient(View view, GradientDrawable bg) {
    // A null gradient from the theme leaves the current background unchanged.
    if(bg != null) {
      // The item layout must contain this container, or the lookup yields nothing to set a
      // background on.
      LinearLayout backgroundContainer = byId(view, R.id.account_item_background_container);
      backgroundContainer.setBackground(bg);
    }
  }

  private void onAccountItemSelected(int menuId) {
    if(!mIsLoading) {
      mIsLoading = true;
      // Clears the flag off the main thread after the sleep; if the sleep is interrupted the flag
      // stays set.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Thread.sleep(500);
            mIsLoading = false;
          } catch(InterruptedException e) {
            e.printStackTrace();
          }
        }
      }).start();

        // Save-account flow: the back stack is popped and React Native is given props for date of
        // birth (minimum age 13), terms and save, and email verification.
        if(menuId == R.string.skz_my_account_save) {
          // DOB
          WritableMap ageVerifyProps = Arguments.createMap();
          ageVerifyProps.putInt("minimumAge", 13);
          ageVerifyProps.putString("titleText", "Enter Your Date of Birth");

          // Terms and Conditions and Save Account
          WritableMap saveAccountProps = Arguments.createMap();
          saveAccountProps.putBoolean("shouldShowNavigation", true);
          saveAccountProps.putBoolean("shouldShowOTANavBar", true);
          saveAccountProps.putBoolean("shouldCheckEmail", true);
          saveAccountProps.putBoolean("userDeposit", false);
          saveAccountProps.putBoolean("inPurchaseVCFlow", false);

          // Email Verification
          WritableMap emailVerifyProps = Arguments.createMap();
          emailVerifyProps.putBoolean("shouldCheckEmailVerify", false);

          FragmentActivity act = getActivity();
          act.getSupportFragmentManager().popBackStack();
          LanravoModule.displaySaveAccountFlow(ageVerifyProps, saveAccountProps, emailVerifyProps, null);
        } else if(menuId == R.string.skz_my_account_info) {
            // Leaves this screen, returns to home and asks React to open the personal info view,
            // in that order.
            getActivity().onBackPressed();
            HomeActivity.getHomeActivity().navigateHome();
            HomeActivity.emitRCTDeviceEvent("ShowPersonalInfo");
        } else if(menuId == R.string.skz_my_account_username) {
          // Kept in a field so updateListener can stop its progress and dismiss it when the
          // request finishes.
          mUpdateUsernameDialog = new UpdateUsernameDialog();
          mUpdateUsernameDialog.setUpdateListener(updateListener);
          showDialog(mUpdateUsernameDialog);
        } else if(menuId == R.string.skz_my_account_password) {
          showDialog(new UpdatePasswordDialog());
        } else if(menuId == R.string.skz_my_account_withdraw) {
          withdrawalFunds();
        } else if(menuId == R.string.skz_my_account_balance) {
          navigateTo(new UserTransactionsFragment());
        } else if(menuId == R.string.skz_my_account_logout) {
          showLogOutDialog();
        } else if(menuId == R.string.skz_my_account_switch || menuId == R.string.skz_my_account_login) {
          if (authController.getAccountCount() > 0) {
            LanravoAccountPicker.displayAccountPicker(getContext(), new LanravoAccountPicker.AccountPickerHandler() {
              @Override
              public void completion(LanravoAccount selectedAccount) {
                handleSelectedAccount(selectedAccount);
              }
            });
          } else {
            showDialog(new SwitchAccounts());
          }
        } else if(menuId == R.string.skz_my_account_notifications) {
          toggleNotificationsDropDown();
        }  else if (menuId == R.string.skz_my_account_settings) {
          showDialog(new AccountSettingsDialog());
        }
    }
  }

  /**
   * Goes to cash-out only for a verified email; otherwise VerifyEmailDialog is shown with this
   * fragment as target, and onEmailVerified calls back here.
   */
  private void withdrawalFunds() {
    User user = LanravoUserPreferences.instance(getActivity()).getUser();
    ContraUtils.log(getClass().getSimpleName(), "d", String.format("User: %s", user));
    if (user.isEmailVerified()) {
      navigateTo(new WithdrawalCashOutFragment());
    } else {
      VerifyEmailDialog verifyEmail = new VerifyEmailDialog();
      // This fragment implements VerifyEmailDialog.VerifyEmailListener, which is how the verified
      // result returns.
      verifyEmail.setTargetFragment(this, 0);
      showDialog(verifyEmail);
    }
  }

  private void showLogOutDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setMessage(R.string.skz_logout_dialog_message)
            .setTitle(R.string.skz_logout_dialog_title)
            .setPositiveButton(R.string.skz_logout_dialog_confirm, new DialogInterface.OnClickListener() {

              public void onClick(DialogInterface dialog, int id) {
                logOut();
              }
            })
            .setNegativeButton(R.string.skz_logout_dialog_cancel, null);

    AlertDialog dialog = builder.create();
    // Only the two buttons or back can close the dialog, so a stray tap does not skip the choice.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  /**
   * Logout order: cancel matchmaking, show progress, announce logout, drop chat, then after a 1000
   * ms delay clear local data and exit.
   */
  private void logOut() {
    LanravoModule.sendUserLogOutCancelSyncMatchmaking();
    ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
    LanravoModule.sendUserLogOutEvent();
    LanravoModule.disconnectChat();
    // Created on the main thread, so the delayed cleanup also runs there.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        LanravoDBHelper db = LanravoDBHelper.getInstance(getActivity());
        // Local database cleared first, then the Firebase instance id, then the game prefs.
        db.clearDB();
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(getActivity());
        LanravoPreferences gPrefs = LanravoPreferences.instance(getActivity());

        try {
          // A failure to delete the instance id is only logged, so prefs are still cleared and the
          // app still exits.
          FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (Exception e) {
          ContraUtils.log(this.getClass().getSimpleName(), "d", "Cannot delete instance ID");
        }
        gPrefs.clearPrefs();
        // These run after the game prefs are cleared, so the tutorial flags end up set to seen
        // before Lanravo exits.
        userPrefs.setSeenStoreTutorial(true);
        userPrefs.setSeenMainTutorial(true);
        userPrefs.setSeenCashTutorial(true);

        ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
        GameUtils.exitLanravo(getActivity());
      }
    }, 1000);
  }

  /**
   * A null account, such as a dismissed picker, falls back to the SwitchAccounts dialog.
   */
  private void handleSelectedAccount(LanravoAccount account) {
    if(account != null) {
      final String accountName = account.getName();
      final FragmentActivity activity = getActivity();
      final LoginUtil util = LoginUtil.getInstance(activity);
      ProgressModalDialog.show(getFragmentManager());
      // Logs in with the credential stored for the picked account name; the first Runnable is the
      // success path and the second the failure path.
      util.login(accountName, authController.getUserCredential(accountName), new Runnable() {
        @Override public void run() {
          // The current session's chat and matchmaking are shut down before home is relaunched for
          // the new account.
          LanravoModule.disconnectChat();
          LanravoModule.sendUserLogOutCancelSyncMatchmaking();
          LanravoModule.sendUserLogOutEvent();
          Handler handler = new Handler();
          // After 300 ms the progress modal is dismissed and home is launched, skipping the
          // first-run flow.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              ProgressModalDialog.dismiss(getFragmentManager());
              LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, true);
            }
          }, 300);
        } }, new Runnable() {
        @Override public void run() {
          // On a failed login the progress is removed and the manual SwitchAccounts dialog is
          // offered.
          ProgressModalDialog.dismiss(getFragmentManager());
          showDialog(new SwitchAccounts());
        }
      }, true);
    } else {
      showDialog(new SwitchAccounts());
    }
  }

  /**
   * Toggles the dropdown inside the notifications row; the row's LinearLayout holds one child when
   * collapsed and the dropdown as its last child when open.
   */
  private void toggleNotificationsDropDown() {
    AccountMenuRecyclerAdapter.ViewHolder viewHolder = recyclerAdapter.getHolderForItem(R.string.skz_my_account_notifications);
    LinearLayout itemContainer = (LinearLayout)viewHolder.itemView;
    // Example: a row with 1 child is collapsed, so the dropdown is inflated; with 2 children the
    // last one is removed.
    boolean isDropdownHidden = itemContainer.getChildCount() == 1;

    if (isDropdownHidden) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      LinearLayout dropdownLayout = (LinearLayout) inflater.inflate(
          R.layout.notifications_dropdown_menu, itemContainer, false);
      itemContainer.addView(dropdownLayout, itemContainer.getChildCount());
      Map<String, String> settings = LanravoPreferences.instance(getContext()).getSettings();
      // A missing key or any value other than "TRUE" hides the chat header and chat cell.
      boolean chatEnabled = settings.containsKey(PLAYER_CHAT_ENABLED) && settings.get(PLAYER_CHAT_ENABLED).equals(TRUE);
      if (!chatEnabled) {
        FontTextView chatNotificationHeader = dropdownLayout.findViewById(R.id.notifications_chat_header);
        if(chatNotificationHeader != null) {
          chatNotificationHeader.setVisibility(View.GONE);
        }
        LinearLayout chatNotificationContainer = dropdownLayout.findViewById(R.id.chat_notif_cell);
        if(chatNotificationContainer != null) {
          chatNotificationContainer.setVisibility(View.GONE);
        }
      }
      // Fields must be bound before syncWithCognito, whose success path reads mDataset and the
      // radio buttons.
      assignDropdownFields(dropdownLayout);
      // Runs the sync before the click listeners are attached; the result arrives later through
      // callbacks.
      syncWithCognito();
      setDropdownClickListeners(dropdownLayout);
      themeDropDownMenu(dropdownLayout);
    } else {
      int notificationsDropdownIndex = itemContainer.getChildCount() - 1;
      itemContainer.removeViewAt(notificationsDropdownIndex);
    }
  }

  private void assignDropdownFields(LinearLayout dropdownLayout) {
    mMatchAutoButton = byId(dropdownLayout, R.id.match_item_auto_radio_button);
    mMatchNotifyButton = byId(dropdownLayout, R.id.match_item_notify_radio_button);
    mMatchNeverButton = byId(dropdownLayout, R.id.match_item_never_radio_button);
    mChatNotifyButton = byId(dropdownLayout, R.id.chat_item_notify_radio_button);
    mChatNeverButton = byId(dropdownLayout, R.id.chat_item_never_radio_button);
    mDataset = getCognitoDatasetReference();
  }

  /**
   * Builds a Cognito Sync client from the region and pool id in game settings and opens or creates
   * the "user.preferences" dataset.
   */
  private Dataset getCognitoDatasetReference() {
    LanravoPreferences prefs = LanravoPreferences.instance(getContext());
    // Regions.fromName throws for a name it does not recognise, so the region setting must hold a
    // valid AWS region name.
    Regions region = Regions.fromName(prefs.getSetting(GameSetting.COGNITO_REGION));
    LanravoIdentityProvider identityProvider = new LanravoIdentityProvider(getContext(), null,
            prefs.getSetting(GameSetting.COGNITO_POOL_ID), region);
    CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
            getContext(),
            identityProvider,
            region);
    CognitoSyncManager syncClient = new CognitoSyncManager(
            getContext().getApplicationContext(),
            region,
            credentialsProvider);
    return syncClient.openOrCreateDataset("user.preferences");
  }

  /**
   * The progress modal shown here is dismissed in both onSuccess and onFailure. The callbacks hop
   * to the UI thread before touching views or the fragment manager. The activity and manager are
   * taken at the start, since the screen may be left before the sync ends; a left screen sets no
   * buttons and writes no defaults.
   */
  private void syncWithCognito() {
    final FragmentActivity activity = getActivity();
    final FragmentManager fragmentManager = getFragmentManager();
    ProgressModalDialog.show(fragmentManager);
    mDataset.synchronize(new Dataset.SyncCallback() {
      @Override
      public void onSuccess(final Dataset dataset, List<Record> updatedRecords) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ProgressModalDialog.dismiss(fragmentManager);
            if (!isAdded()) {
              return;
            }
            // Two dataset keys hold the match-end and chat-message notification choices.
            String matchValue = dataset.get("notifications.batch.match.conclude");
            String chatValue = dataset.get("notifications.batch.chat.message");
            // Missing keys are filled with defaults and synced again; the buttons are set only
            // when both keys already have values.
            if (!updateCognitoToDefaultRadioButtonsIfNotSet(matchValue, chatValue)) {
              setRadioButtonsFromCognito(matchValue, chatValue);
            }
          }
        });
      }

      @Override
      public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
        // Returning false from these three callbacks tells the sync manager not to continue past a
        // conflict, a deleted dataset or a merge.
        return false;
      }

      @Override
      public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
        return false;
      }

      @Override
      public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
        return false;
      }

      @Override
      public void onFailure(DataStorageException dse) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ProgressModalDialog.dismiss(fragmentManager);
            // Collapses the open dropdown so its buttons do not show a state that was never
            // synced.
            toggleNotificationsDropDown();
            Toast.makeText(activity, "Preference Update Unsuccessful", Toast.LENGTH_SHORT).show();
          }
        });
      }
    });
  }

  /**
   * A null value falls back to the default button (auto for match, notify for chat). An unknown
   * value maps to null, leaving that group unchecked; e.g. match "NONE" with chat "FOO" checks
   * only the never-match button.
   */
  private void setRadioButtonsFromCognito(String matchValue, String chatValue) {
    RadioButton matchRadioButton = mMatchAutoButton;
    RadioButton chatRadioButton = mChatNotifyButton;
    if(matchValue != null) {
      matchRadioButton = getMatchRadioButtonForValue(matchValue);
    }
    if(chatValue != null) {
      chatRadioButton = getChatRadioButtonForValue(chatValue);
    }

    // All five buttons are cleared first, since they are not in one RadioGroup and would otherwise
    // stay checked.
    resetRadioButtons();

    if(matchRadioButton != null) {
      matchRadioButton.setChecked(true);
    }
    if(chatRadioButton != null) {
      chatRadioButton.setChecked(true);
    }
  }

  private RadioButton getMatchRadioButtonForValue(String value) {
    RadioButton button;
    switch(value) {
      case "INDIVIDUAL":
        button = mMatchNotifyButton;
        break;
      case "NONE":
        button = mMatchNeverButton;
        break;
      case "AUTOMATIC":
        button = mMatchAutoButton;
        break;
      default:
        button = null;
    }
    return button;
  }

  private RadioButton getChatRadioButtonForValue(String value) {
    RadioButton button;
    switch(value) {
      case "NONE":
        button = mChatNeverButton;
        break;
      case "INDIVIDUAL":
        button = mChatNotifyButton;
        break;
      default:
        button = null;
    }
    return button;
  }

  private void resetRadioButtons() {
    mMatchAutoButton.setChecked(false);
    mMatchNotifyButton.setChecked(false);
    mMatchNeverButton.setChecked(false);
    mChatNotifyButton.setChecked(false);
    mChatNeverButton.setChecked(false);
  }

  /**
   * Returns true when defaults were written and a new sync started. Both null writes AUTOMATIC and
   * INDIVIDUAL; one null writes just that key's default. That sync's success then finds both keys
   * set and checks the buttons.
   */
  private boolean updateCognitoToDefaultRadioButtonsIfNotSet(String matchValue, String chatValue) {
    boolean updateCognito = true;
    if(matchValue == null && chatValue == null) {
      updateCognitoPreferences();
    } else if(matchValue == null) {
      updateCognitoPreferences(mMatchAutoButton);
    } else if(chatValue == null) {
      updateCognitoPreferences(mChatNotifyButton);
    } else {
      updateCognito = false;
    }
    return updateCognito;
  }

  private void setDropdownClickListeners(LinearLayout dropdownLayout) {
    LinearLayout matchAutoLayout = byId(dropdownLayout, R.id.match_item_auto_cell);
    LinearLayout matchNotifyLayout = byId(dropdownLayout, R.id.match_item_notify_cell);
    LinearLayout matchNeverLayout = byId(dropdownLayout, R.id.match_item_never_cell);
    LinearLayout chatNotifyLayout = byId(dropdownLayout, R.id.chat_item_notify_cell);
    LinearLayout chatNeverLayout = byId(dropdownLayout, R.id.chat_item_never_cell);

    setLayoutAndButtonClickListener(matchAutoLayout);
    setLayoutAndButtonClickListener(matchNotifyLayout);
    setLayoutAndButtonClickListener(matchNeverLayout);
    setLayoutAndButtonClickListener(chatNotifyLayout);
    setLayoutAndButtonClickListener(chatNeverLayout);
  }

  /**
   * The radio button must be the cell's first child; the cell and the button share one listener so
   * a tap on either counts.
   */
  private void setLayoutAndButtonClickListener(LinearLayout layout) {
    layout.setOnClickListener(mClickListener);
    RadioButton button = (RadioButton) layout.getChildAt(0);
    button.setOnClickListener(mClickListener);
  }

  private View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      RadioButton notifyButton;
      if(v instanceof LinearLayout) {
        LinearLayout parent = (LinearLayout) v;
        notifyButton = (RadioButton) parent.getChildAt(0);
      } else {
        notifyButton = (RadioButton) v;
      }
      notifyButton.setChecked(false);
      updateCognitoPreferences(notifyButton);
    }
  };

  /**
   * Writes one key, then syncs, which also refreshes the buttons from the dataset.
   */
  private void updateCognitoPreferences(RadioButton button) {
    putPreferenceInDataset(button);
    syncWithCognito();
  }

  /**
   * Writes both defaults before a single sync.
   */
  private void updateCognitoPreferences() {
    putPreferenceInDataset(mMatchAutoButton);
    putPreferenceInDataset(mChatNotifyButton);
    syncWithCognito();
  }

  private void updateCognitoPreferences(boolean overrideOldPreferences) {
  }

  /**
   * The button's id picks the key: match ids write the match key, chat ids write the chat key, and
   * any other id writes nothing.
   */
  private void putPreferenceInDataset(RadioButton button) {

    int id = button.getId();
    String preferenceValue = getCognitoValueForButton(id);
    if(isMatchButtonClick(id)) {
      mDataset.put("notifications.batch.match.conclude", preferenceValue);
    } else if(isChatButtonClick(id)) {
      // A chat change is also tracked as an on or off event before the value is stored.
      if("NONE".equals(preferenceValue)) {
        CognitoTrackManager.instance(getContext()).trackEvent(PLAYER_CHAT_NOTIFICATIONS_OFF);
      } else if("INDIVIDUAL".equals(preferenceValue)) {
        CognitoTrackManager.instance(getContext()).trackEvent(PLAYER_CHAT_NOTIFICATIONS_ON);
      }
      mDataset.put("notifications.batch.chat.message", preferenceValue);
    }
  }

  private boolean isMatchButtonClick(int id) {
    return id == R.id.match_item_auto_radio_button || id == R.id.match_item_notify_radio_button || id == R.id.match_item_never_radio_button;
  }

  private boolean isChatButtonClick(int id) {
    return id == R.id.chat_item_notify_radio_button || id == R.id.chat_item_never_radio_button;
  }

  /**
   * Maps each of the five radio ids to its stored value; match ids give AUTOMATIC, INDIVIDUAL or
   * NONE, chat ids INDIVIDUAL or NONE, and any other id null.
   */
  private String getCognitoValueForButton(int id) {
    return id == R.id.match_item_auto_radio_button ? "AUTOMATIC" :
        id == R.id.match_item_notify_radio_button ? "INDIVIDUAL" :
            id == R.id.match_item_never_radio_button ? "NONE" :
                id == R.id.chat_item_notify_radio_button ? "INDIVIDUAL" :
                    id == R.id.chat_item_never_radio_button ? "NONE" : null;
  }

  private void themeDropDownMenu(LinearLayout dropDownMenu) {
    FontTextView matchHeader = dropDownMenu.findViewById(R.id.notifications_match_header);
    FontTextView chatHeader = dropDownMenu.findViewById(R.id.notifications_chat_header);

    applyViewPrimaryColor(matchHeader);
    applyViewPrimaryColor(chatHeader);
    themeDropDownText(matchHeader);
    themeDropDownText(chatHeader);
    themeDropDownText(dropDownMenu.findViewById(R.id.match_item_auto_text));
    themeDropDownText(dropDownMenu.findViewById(R.id.match_item_notify_text));
    themeDropDownText(dropDownMenu.findViewById(R.id.match_item_never_text));
    themeDropDownText(dropDownMenu.findViewById(R.id.chat_item_notify_text));
    themeDropDownText(dropDownMenu.findViewById(R.id.chat_item_never_text));
  }

  private void applyViewPrimaryColor(View view) {
    view.setBackgroundColor(LanravoStyleManager.applyOpacityToHexColor(ThemeStyleManager.getViewPrimaryColor(getContext()), ThemeStyleManager.getOpacityTertiary(getContext())));
  }

  /**
   * Sets the text colour and a 2px dark shadow offset 2px down.
   */
  private void themeDropDownText(final FontTextView textView) {
    textView.setTextColor(ThemeStyleManager.getTextColorPrimary(getContext()));
    textView.setShadowLayer(2, 0, 2, Color.parseColor("#000000"));

    // Posted so it runs after layout, when getLineCount is known; text wrapping to two or more
    // lines gets the fixed small-device height.
    textView.post(new Runnable() {
      @Override public void run() {
        if(textView.getLineCount() > 1) {
          ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
          layoutParams.height = getResources().getDimensionPixelSize(R.dimen.notifications_item_text_small_device_height);
          textView.setLayoutParams(layoutParams);
        }
      }
    });
  }

  @Override
  public void onEmailVerified() {
    withdrawalFunds();
  }

  @Override
  public void onAccountSaved() {
    FragmentActivity activity = getActivity();
    activity.getSupportFragmentManager().popBackStack();
  }
}
