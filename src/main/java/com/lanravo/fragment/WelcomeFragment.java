package com.lanravo.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.SettingCell;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.util.LanravoPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Fragment that displays the Lanravo branded loading screen while logging in and loading game
 * settings
 */
public class WelcomeFragment extends BaseLanravoFragment {

  /**
   * Argument key for newInstance; when true, onCreateView skips creating and logging in the user.
   */
  public static final String IS_USER_CREATED = "IS_USER_CREATED";
  /**
   * Static so onRequirementsComplete can reach the live instance. It is cleared in loadFTUE and
   * onDestroy so the fragment is not held after it is done.
   */
  @Nullable private static WelcomeFragment mWelcomeFragment;
  private FragmentActivity mActivity;
  public int mContainerId = -1;
  /**
   * The two requests are settings and MoPub units. Each success decrements this, and the one that
   * reaches zero moves on, whichever order they arrive in; while paused, onResume moves on.
   */
  private int proceedCounter = 2; //how many async tasks we want to complete before we proceed
  private LanravoApi mLanravoApi;
  private LanravoPreferences prefGlobal;
  private boolean userCreated = false;

  /**
   * Callback that accepts the requested game settings
   */
  private final Callback<SettingCell[]> mSettingCallback = new Callback<SettingCell[]>() {
    @Override
    public void success(final SettingCell[] settings, final Response response) {
      prefGlobal.updateSettings(settings);
      // A retry after a failure does not touch the counter, so a later success still counts once.
      if (--proceedCounter <= 0 && isResumed()) {
        loadFTUE();
      }
    }

    @Override
    public void failure(final RetrofitError error) {
      // The dialog's positive button matches this exact text to retry only the settings request.
      showErrorDialog("Error getting Game Settings", null);
    }
  };

  private final LanravoCallback<MoPubAdUnits[]> mMopubCallback = new LanravoCallback<MoPubAdUnits[]>(
      mActivity) {
    @Override
    public void success(final MoPubAdUnits[] moPubAdUnits) {
      prefGlobal.updateMopubAdUnits(moPubAdUnits);
      if (--proceedCounter <= 0 && isResumed()) {
        loadFTUE();
      }
    }

    @Override
    public void failure(final LanravoError error) {
      // The dialog's positive button matches this exact text to retry only the MoPub request.
      showErrorDialog("Error getting MoPub settings", null);
    }
  };

  /**
   * A new callback is built per login attempt and bound to the given activity. On success it
   * clears the database and then starts both settings requests at once.
   */
  private LanravoCallback completionCallback(final FragmentActivity activity) {
    return new LanravoCallback<Object>(activity) {
      @Override
      public void success(final Object response) {
        // The response can arrive after the screen has gone. In that case nothing else is
        // requested.
        if (activity == null || activity.isFinishing()) {
          return;
        }
        LanravoDBHelper lanravoDBHelper = LanravoDBHelper.getInstance(activity);
        lanravoDBHelper.clearDBOnExists();
        mLanravoApi.getSettings(mSettingCallback);
        mLanravoApi.getMoPubUnits(mMopubCallback);
      }

      @Override
      public void failure(final LanravoError lanravoError) {
        lanravoError.printStackTrace();
        // Only RetrofitError failures show a retry dialog. Any other error is only logged and the
        // screen stays as is.
        if (lanravoError instanceof RetrofitError) {
          showErrorDialog("", (RetrofitError) lanravoError);
        }
      }
    };
  }

  /**
   * newInstance is the recommended way to create a new WelcomeFragment
   *
   * @return a new Instance of WelcomeFragment
   */
  public static WelcomeFragment newInstance(final boolean isUserCreated) {
    Bundle args = new Bundle();
    args.putBoolean(WelcomeFragment.IS_USER_CREATED, isUserCreated);
    WelcomeFragment fragment = new WelcomeFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mWelcomeFragment = this;
    // An activity already stored is kept; only an unset one is filled from getActivity().
    mActivity = mActivity == null ? getActivity() : mActivity;
    mLanravoApi = ApiClient.getInstance(mActivity).api();
    prefGlobal = LanravoPreferences.instance(getActivity());
    if (getArguments() != null) {
      this.userCreated = getArguments().getBoolean(WelcomeFragment.IS_USER_CREATED, false);
    }
  }

  @Override
  public View onCreateView(final LayoutInflater aInflater,
      @Nullable final ViewGroup aContainer, @Nullable final Bundle aSavedState) {
    super.onCreateView(aInflater, aContainer, aSavedState);

    final View lView = aInflater.inflate(R.layout.welcome_fragment, aContainer, false/*
                                                                                       * Must be false in Fragments!
                                                                                       */);
    // loadFTUE replaces the content of this same container with the FTUE screen.
    mContainerId = aContainer.getId();
    setupBackgroundByGradient(lView);
    // A new user must be created and logged in first. An existing user proceeds only if launch
    // requirements are already met; otherwise onRequirementsComplete triggers the move later.
    if (!userCreated) {
      ApiClient client = ApiClient.getInstance(mActivity);
      client.createUserAndLogIn(completionCallback(mActivity), mActivity);
    } else if (Lanravo.hasLaunchRequirements(getContext())) {
      loadFTUE();
    }
    return lView;
  }

  /**
   * Returns false and keeps the layout's own background when the gradient lookup or drawable
   * creation throws.
   */
  private boolean setupBackgroundByGradient(View view) {
    try {
      final int[] gradients = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", getContext());
      GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradients);
      view.setBackgroundDrawable(gd);
      System.out.println("Succesfully setup layout by gradient");
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Both requests completed while not yet moved on, so proceed now.
    if (proceedCounter <= 0) {
      loadFTUE();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    //We don't want to proceed forward if the activity is no longer valid; the requests still
    //count down, and onResume proceeds once both are done
  }

  /**
   * Clearing the static reference first means a later onRequirementsComplete call cannot start a
   * second transition. The transaction is posted to the UI thread whichever thread calls this.
   */
  private void loadFTUE() {
    mWelcomeFragment = null; //release the reference
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        PushRegistrationService.register(getActivity());
        getActivity().getSupportFragmentManager().beginTransaction()
            .replace(mContainerId, new FTUEFragment(),
                "SKZ_FTUE_FRAGMENT")
            .addToBackStack("welcome")
            .commit();
      }
    });
  }

  /**
   * Retry depends on errorMessage matching the exact texts used by the callbacks. A login error
   * passes "" and is retried only for NETWORK errors; for other kinds the positive button only
   * closes the dialog, as GeneralAlertDialog closes itself after any button.
   */
  private void showErrorDialog(final String errorMessage, final RetrofitError error) {
    GeneralAlertDialog.NoticeDialogListener listener =
        new GeneralAlertDialog.NoticeDialogListener() {
          @Override
          public void onDialogPositiveClick(final DialogFragment dialog) {
            if (errorMessage.equals("Error getting MoPub settings")) {
              dialog.dismiss();
              mLanravoApi.getMoPubUnits(mMopubCallback);
            } else if (errorMessage.equals("Error getting Game Settings")) {
              dialog.dismiss();
              mLanravoApi.getSettings(mSettingCallback);
            } else if (error instanceof RetrofitError) {
              if (error.getKind() == RetrofitError.Kind.NETWORK) {
                dialog.dismiss();
                if (!userCreated) {
                  ApiClient.getInstance(mActivity)
                      .createUserAndLogIn(completionCallback(mActivity), mActivity);
                }
              }
            }
          }

          @Override
          public void onDialogNegativeClick(final DialogFragment dialog) {
            dialog.dismiss();
          }
        };
    GeneralAlertDialog dialog =
        GeneralAlertDialog.newInstance(null, GeneralAlertDialogType.HTTP_CONNECTION_ERROR,
            listener);
    // This is a static setting, so it must be set before each show.
    GeneralAlertDialog.setShowCancelButton(false);
    dialog.show(mActivity.getSupportFragmentManager());
  }

  @Override
  public void onDestroy() {
    mWelcomeFragment = null; //destroy the reference
    super.onDestroy();
  }

  /**
   * Does nothing when no WelcomeFragment is alive or it has already moved on.
   */
  public static void onRequirementsComplete() {
    if (mWelcomeFragment != null) {
      mWelcomeFragment.loadFTUE();
    }
  }

}
