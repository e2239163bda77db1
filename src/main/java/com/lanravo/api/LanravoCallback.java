package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.util.LanravoPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Default callback implementation for Lanravo APIs. Will by default alert the
 * user with a dialog on Lanravo-specific errors.
 *
 * @param <T> - The Model Class for the request you are sending.
 */
abstract public class LanravoCallback<T> implements Callback<T> {
    private final Context applicationContext;
    private final FragmentManager fragmentManager;
    private final boolean showDefaultErrorDialog;
    private final boolean allowSignOn;
    private final int LANRAVO_APP_BLOCK_HTTP_ERROR = 403;

    public LanravoCallback(Context applicationContext, FragmentManager fragmentManager, boolean showDefaultErrorDialog, boolean allowSignOn) {
        this.applicationContext = applicationContext;
        this.fragmentManager = fragmentManager;
        this.showDefaultErrorDialog = showDefaultErrorDialog;
        this.allowSignOn = allowSignOn;
    }

    /**
     * Create a new LanravoCallback
     *
     * @param aActivity - Pass in the activity associated with the request. If
     *                  null is passed in, no alert will be shown.
     */
    public LanravoCallback(FragmentActivity aActivity) {
        this(aActivity, true);
    }

    /**
     * Create a new LanravoCallback
     *
     * @param aActivity              - Pass in the activity associated with the request. If
     *                               null is passed in, no alert will be shown.
     * @param showDefaultErrorDialog - pass true to show default alert messages.
     */
    public LanravoCallback(FragmentActivity aActivity, boolean showDefaultErrorDialog) {
        this(aActivity, showDefaultErrorDialog, true);
    }

    /**
     * Create a new LanravoCallback
     *
     * @param aActivity           - Pass in the activity associated with the request. If
     *                            null is passed in, no alert will be shown.
     * @param showDefaultMessages - pass true to show default alert messages.
     */
    public LanravoCallback(FragmentActivity aActivity, boolean showDefaultMessages, boolean allowSignOn) {
        if (aActivity != null) {
            applicationContext = aActivity.getApplicationContext();
            fragmentManager = aActivity.getSupportFragmentManager();
        } else {
            applicationContext = null;
            fragmentManager = null;
        }
        this.showDefaultErrorDialog = showDefaultMessages;
        this.allowSignOn = allowSignOn;
    }

    @Override
    public void success(T t, Response response) {
        success(t);
    }

    @Override
    public void failure(RetrofitError error) {
        com.lanravo.model.Error e = GeneralAlertDialog.errorFromRetrofitError(error);
        Response r = error.getResponse();
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            LanravoPreferences globalPrefs = LanravoPreferences.instance(applicationContext);
            if (r != null && e != null && r.getStatus() == LANRAVO_APP_BLOCK_HTTP_ERROR && "PERMISSION_DENIED".equals(e.name)) {
                AppDisabledFragment disabled = new AppDisabledFragment();
                fragmentManager.beginTransaction().add(disabled, "appDisabledFragment").commitAllowingStateLoss();
            } else if (allowSignOn && (RetrofitError.Kind.CONVERSION.equals(error.getKind()) || globalPrefs.getGrant() == null)) {
                SwitchAccounts dialog = new SwitchAccounts();
                dialog.setExitOnCancel(true);
                fragmentManager.beginTransaction().add(dialog, "dialog").commitAllowingStateLoss();
            } else if (showDefaultErrorDialog && !MatchManager.isPostingMatchScore()) {
                GeneralAlertDialog.newInstance(error).show(fragmentManager);
            }
        }
        failure(new LanravoError(error));
    }

    abstract public void success(T result);

    abstract public void failure(LanravoError error);
}
