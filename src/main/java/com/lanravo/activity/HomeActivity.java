/*
 * Hosts a React Native home screen inside a native activity and routes the user between that
 * screen and native fragments. A single ReactInstanceManager and ReactRootView are kept in static
 * fields and shared by every instance of this activity. The root view is built with a
 * MutableContextWrapper whose base context is switched to each new instance in onCreate. Requests
 * from JavaScript such as gotoDestination, gotoReplay or fetchDeviceContacts either push fragments
 * into the contents container or answer through callbacks and RCTDeviceEventEmitter events.
 * Lifecycle calls are forwarded to React, and event buses are registered in onResume and
 * unregistered in onPause. Push messages, UI visibility and stored notifications go through an
 * injected Controller, and match results arrive as intent extras.
 */
package com.lanravo.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.vizir.rn.paypal.PayPalPackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.bitgo.randombytes.RandomBytesPackage;
import com.facebook.common.logging.FLog;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.PixelUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.idehub.Billing.InAppBillingBridgePackage;
import com.imagepicker.ImagePickerPackage;
import com.imagepicker.permissions.OnImagePickerPermissionsCallback;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.activity.home.DaggerHomeActivityHelper_HomeActivityComponent;
import com.lanravo.activity.home.HomeActivityControllerImpl;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.AchievementsFragment;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.GeneralTrophiesFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.LeaderboardFragment;
import com.lanravo.fragment.MenuDrawerFragment;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
import com.lanravo.fragment.PickAvatarFragment;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.ReplayBetaFragment;
import com.lanravo.fragment.ShoutoutsFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WatchReplayFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.PromoClaimedDialog;
import com.lanravo.model.Contact;
import com.lanravo.model.Match;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.Player;
import com.lanravo.model.PromoCode;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.push.PushRoutingService;
import com.lanravo.react.ReactStyleManagerModule;
import com.lanravo.react.LanravoModule;
import com.lanravo.react.LanravoReactPackage;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ExtraDimensionsPackage;
import com.lanravo.util.GameUtils;
import com.lanravo.util.SecurityUtil;
import com.lanravo.util.LanravoMainReactPackage;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UnityUtils;
import com.lanravo.util.UserUtils;
import com.lanravo.util.deeplink.DeepLinkHelper;
import com.lanravo.util.rnds.DirectedScrollViewPackage;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.inject.Inject;

import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Activity class that encapsulates the Global Lanravo Menu.
 */
public class HomeActivity extends LanravoInternalActivity implements
                                                        MenuDrawerFragment.NavigationDrawerCallbacks,
                                                        ForgotLoginDialog.ResetPasswordListener,
                                                        InAppNotification.NotificationCallback,
                                                        DrawerLayout.DrawerListener,
                                                        DefaultHardwareBackBtnHandler,
                                                        SharedPreferences.OnSharedPreferenceChangeListener,
                                                        OnImagePickerPermissionsCallback, ReactInstanceManager.ReactInstanceEventListener {

    /**
     * Key for the user id in the arguments bundle that gotoDestination gives a
     * GeneralTrophiesFragment when a given player's trophies are requested.
     */
    private static final String USER_ID = ".userID";

    /**
     * Set to true once the non-Unity setup in onCreate finishes, and cleared again at the end of
     * each onResume.
     */
    private boolean isActivityFirstCreated;
    /**
     * Set to true on the first onStart that passes the Unity check, and never cleared in this
     * class.
     */
    private boolean isRegistered = false;


    /**
     * Used both as a ReactNative warning log and as a long toast when developer support is on and
     * the overlay permission is missing on API 23 or later.
     */
    private static final String REDBOX_PERMISSION_MESSAGE =
            "Overlay permissions needs to be granted in order for react native apps to run in dev mode";

    /**
     * Obtained in the non-Unity branch of onCreate and set to null in onDestroy.
     * updateGameSettings calls it on every resume, so it must be set before onResume runs.
     */
    private LanravoApi mLanravoApi;
    /**
     * Assigned in onCreate before getReactInstanceManager runs. createReactInstanceManager and
     * onNavItemSelected read it to check the virtual-currency-only mode.
     */
    private LanravoPreferences prefs;
    /**
     * Created at most once per instance in onCreate and set to null in onDestroy.
     * checkForPlowIntent only submits or aborts a match while it is non-null.
     */
    private MatchManager mManager;
    /**
     * Created lazily after the first successful settings fetch. Before that, the session pause and
     * resume calls in onPause and onResume are skipped.
     */
    private CognitoTrackManager mCognitoTrackManager;
    /**
     * Set on every createReactInstanceManager build when the app is in virtual-currency-only mode.
     * onActivityResult reaches the package through this reference.
     */
    private static WeakReference<InAppBillingBridgePackage> sBillingPackage;
    /**
     * Built once, on the first createReactInstanceManager call, and then reused by later builds.
     * onResume refreshes its context, and onActivityResult hands it the results for
     * PAY_PAL_REQUEST_ID.
     */
    private static WeakReference<PayPalPackage> sPayPalPackage;
    /**
     * Built once alongside the PayPal package, with the first activity as its context, and added
     * to every instance manager that is built.
     */
    private static WeakReference<ExtraDimensionsPackage> sExtraDimensionsPackage;
    /**
     * Given to PayPalPackage as its request code. onActivityResult compares incoming request codes
     * against it to send PayPal results back to that package.
     */
    private static final int PAY_PAL_REQUEST_ID = 9;

    /**
     * Shared by all instances and reset to false on every resume that passes the Unity check.
     */
    private static boolean hasMatchResult = false;
    /**
     * Package-visible. It is true between onStart and onStop, but only while the Unity check
     * passes, so a dead Unity activity leaves it unchanged.
     */
    static boolean isActive = false;

    /** Public members */
    public static boolean mIsLandscape = false;

    /**
     * The request code that is passed to {@code Activity.startActivityForResult()}
     * when called to enable the receiving of google play service latest version
     */
    private static final int GMS_REQUEST = 12345;

    private View mMatchStreamListView;
    private MotionEvent mMatchStreamFirstTouchEvent;
    private MotionEvent mMatchStreamLastTouchEvent;
    /**
     * Found by id in onCreate from the layout's navigation drawer. The drawer callbacks and the
     * badge update methods call into it, so it must exist before the drawer opens.
     */
    private MenuDrawerFragment mMenuDrawerFragment;

    // Replay settings for capturing match videos
    private boolean mScreenRecordPermissionsAcquired;
    /**
     * Created with zero permits by checkScreenRecordPermission. onActivityResult releases it for
     * SCREEN_RECORDING_PERMISSION_CODE, which wakes the thread waiting for the user's answer.
     */
    private Semaphore mScreenRecordingSemaphore;

    /**
     * Request code for the screen capture consent prompt, matched again in onActivityResult.
     */
    private static final int SCREEN_RECORDING_PERMISSION_CODE = 17;

    /**
     * Lets setupBackground apply the background only once per activity instance. The flag is set
     * only after the React context check passes, so an early call can be repeated later.
     */
    private boolean hasSetupBackground = false;
    /// Set of current fragments stacked on top of the league tab
    private Set<Fragment> mPushedFragments;

    public static boolean mIsGalaxyS8;

    private boolean mIsFetchingContacts;
    private boolean mDidNavigatePush;

    private com.facebook.react.bridge.Callback mContactsCallback;
    /**
     * Updated by onHomeScreenMountChanged and returned by isHomeScreenMounted. The startup
     * listener thread keeps looping until it becomes true.
     */
    private boolean mIsHomeScreenMounted;

    /**
     * Filled by the Dagger component built at the start of onCreate. Every lifecycle method that
     * uses it depends on that injection having happened first.
     */
    @Inject
    Controller mController;


    /**
     * Static so that it can be called without an activity reference. It undoes the INVISIBLE state
     * set by toggleReactRootViewPendingRequirements, and does nothing while no root view exists.
     */
    public static void onRequirementsComplete() {
        if (sReactRootView != null) {
            sReactRootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    /**
     * Refreshes the drawer contents each time it finishes opening, so the values shown are current
     * rather than those from setUp.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        mMenuDrawerFragment.updateDrawerView();
    }

    @Override
    public void onDrawerClosed(View drawerView) {}

    @Override
    public void onDrawerStateChanged(int newState) {}

    /* Name of the bundled javascript asset, or null to load from the local js server on an emulator. */
    @Nullable
    protected String getBundleAssetName() {
        // Returns null only on an emulator whose preferences ask for the local JS server. The
        // non-null value is also what the signature check in onCreate verifies.
        LanravoPreferences prefs = LanravoPreferences.instance(this);
        return (AppUtils.isEmulator() && prefs.useLocalJSServer()) ? null : "index_android_bundle";
    }

    /* Path of the javascript bundle file, or null to load from the local js server in dev mode on an emulator. */
    @Nullable
    protected String getJSBundleFile() {
        LanravoPreferences prefs = LanravoPreferences.instance(this);
        // Returns null only when developer support, an emulator and the local-server preference
        // all hold. In that case getBundleAssetName is null as well, since its conditions are a
        // subset, so the builder is given a null asset name.
        return (getUseDeveloperSupport() && AppUtils.isEmulator() && prefs.useLocalJSServer()) ? null : "assets://index_android_bundle";
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    @Nullable
    public Bundle getLaunchOptions() {
        // Collects the initial props that the React app receives through startReactApplication.
        Bundle ftueBundle = new Bundle();

        // Add the initial user data so react doesn't have to fetch it directly from the getProfile endpoint.
        String userDataJson = Lanravo.GSON.toJson(LanravoUserPreferences.instance(this).getUser());
        // The stored user is serialized with the shared Gson instance. A null user is written as
        // the JSON text for null.
        ftueBundle.putString("initialUser", userDataJson);

        // Add android specific back button setting
        ftueBundle.putBoolean("shouldAllowExit", LanravoPreferences.instance(this).isExitAllowed());

        // Tell React whether the home screen state should be suspended
        if (getIntent().getExtras() != null && getIntent().getExtras().get("plow_type") != null) {
            // True only when the extra equals the Integer 123; a value stored as a long or a
            // string compares unequal. The key is present only when a match result is being passed
            // back in.
            ftueBundle.putBoolean("suspendedHomeScreenState", getIntent().getExtras().get("plow_type").equals(123));
        }


        // process and pipe deep link values into the bundle here
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("LAUNCH_SSO")) {
            // Removed so that a later call reading the same intent does not welcome the user
            // again.
            getIntent().removeExtra("LAUNCH_SSO");
            ftueBundle.putBoolean("shouldWelcomeSSOUser", true);
        }
        else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("BEGIN_FTUE_MATCH", false)) {
            // Defaults to an empty string when the tournament JSON is missing. The flag and the
            // JSON are removed so that the FTUE launches only once per intent.
            String ftueTournamentJSON = getIntent().getExtras().getString("FTUE_TOURNAMENT", "");
            ftueBundle.putBoolean("shouldLaunchFTUE", true);
            ftueBundle.putString("ftueTournament", ftueTournamentJSON);
            getIntent().removeExtra("BEGIN_FTUE_MATCH");
            getIntent().removeExtra("FTUE_TOURNAMENT");
        }
        else {
            // The bundle is returned only when the SSO or the FTUE flag is present; otherwise
            // startReactApplication receives null launch options.
            ftueBundle = null;
        }
        return ftueBundle;
    }

    /**
     * Name of the JavaScript component that startReactApplication mounts in the shared root view.
     */
    public String getMainComponentName() {
        return "LanravoSDK";
    }

    protected boolean getUseDeveloperSupport() {

        ContraUtils.log(getClass().getSimpleName(), "d", String.format("BuildConfig.DEBUG %b", false));
        // Developer support is on only for packages whose name contains
        // "lanravo.android.shellgame". It controls the overlay prompt, extra logging and skipping
        // the bundle signature check.
        return getPackageName().contains("lanravo.android.shellgame");
    }

    @Override
    public void invokeDefaultOnBackPressed() {

        // With no fragment entries left, back leaves the SDK. Chat is disconnected first, and the
        // 300 ms delay gives that disconnect time before the exit.
        if ((this.getSupportFragmentManager().getBackStackEntryCount() == 0)) {
            LanravoModule.disconnectChat();

            // Exit with a short delay after disconnecting chat
            GameUtils.exitLanravoWithDelay(this, 300);
        }
        else {
            // Pops asynchronously, so the back stack count does not change until the fragment
            // manager runs the pop.
            this.getSupportFragmentManager().popBackStack();
        }
    }

    private static ReactInstanceManager sReactInstanceManager;
    private static boolean sReactContextInitialized = false;

    /**
     * Builds the shared manager lazily on first use. The event listener is added only when the
     * manager is created here, so only the creating instance receives onReactContextInitialized,
     * which then removes it.
     */
    public ReactInstanceManager getReactInstanceManager() {
        if (sReactInstanceManager == null) {
            sReactInstanceManager = createReactInstanceManager();
            sReactInstanceManager.addReactInstanceEventListener(this);
        }
        return sReactInstanceManager;
    }

    private static ReactRootView sReactRootView;

    /**
     * Returns fresh package objects on every call. They are added to each newly built manager,
     * while the PayPal and ExtraDimensions packages are shared across builds.
     */
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
                new LanravoMainReactPackage(),
                new LanravoReactPackage(),
                new DirectedScrollViewPackage(),
                new LinearGradientPackage(),
                new ImagePickerPackage(),
                new RandomBytesPackage());
    }

    /**
     * Set by React Native components that request runtime permissions. onRequestPermissionsResult
     * forwards results to it before calling super.
     */
    private PermissionListener listener;

    @Override
    public void setPermissionListener(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if (listener != null) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the existing manager only when it already has a React context. A manager that exists
     * but has no context yet is replaced by a newly built one.
     */
    protected ReactInstanceManager createReactInstanceManager() {
        if (sReactInstanceManager != null && sReactInstanceManager.getCurrentReactContext() != null) {
            return sReactInstanceManager;
        }

        LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
        // debug_http_host is the default shared preference that React Native's dev support reads
        // for the packager host. The local server address is written there before the build so the
        // dev loader picks it up.
        if (prefGlobal.useLocalJSServer()) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putString("debug_http_host", prefGlobal.getLocalJSServerIP()).apply();
        }

        // Setup singleton paypal package instance
        if (sPayPalPackage == null) {
            sPayPalPackage = new WeakReference<>(new PayPalPackage(this, PAY_PAL_REQUEST_ID));
        }

        // Built once, like the PayPal package, with the activity that first builds a manager as
        // its context.
        if (sExtraDimensionsPackage == null) {
            sExtraDimensionsPackage = new WeakReference<>(new ExtraDimensionsPackage(this));
        }

        // The initial lifecycle state comes from mLifecycleState, which stays BEFORE_RESUME.
        // onResume later calls onHostResume to move it on.
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setJSMainModulePath(getJSMainModuleName())
                .setUseDeveloperSupport(getUseDeveloperSupport())
                .addPackage(sPayPalPackage.get())
                .addPackage(sExtraDimensionsPackage.get())
                .setInitialLifecycleState(mLifecycleState);

        // Add the non-singleton react packages
        for (ReactPackage reactPackage : getPackages()) {
            builder.addPackage(reactPackage);

        }
        // Uses the instance field prefs, which onCreate sets before it calls
        // getReactInstanceManager. The billing package is added only in virtual-currency-only
        // mode.
        if (prefs.isVirtualCurrencyOnly()) {
            sBillingPackage = new WeakReference<>(new InAppBillingBridgePackage());
            builder.addPackage(sBillingPackage.get());
        }

        // A bundle file path takes precedence. The asset name is used only when no file path is
        // available.
        final String jsBundleFile = getJSBundleFile();
        if (jsBundleFile != null) {
            builder.setJSBundleFile(jsBundleFile);
        } else {
            builder.setBundleAssetName(getBundleAssetName());
        }
        // Stored statically, so later getReactInstanceManager calls and every static emitter reuse
        // this manager.
        sReactInstanceManager = builder.build();
        return sReactInstanceManager;
    }

    /**
     * Static, so the welcome back event is considered at most once per process, not once per
     * activity.
     */
    private static boolean sHasCheckedWelcomeBack = false;
    /**
     * Never changed in this class. It gives the builder its initial state.
     */
    private LifecycleState mLifecycleState = LifecycleState.BEFORE_RESUME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to happen before setActivity and before any lifecycle callback touches
        // mController.
        DaggerHomeActivityHelper_HomeActivityComponent.builder()
                .homeActivityModule(new HomeActivityControllerImpl.HomeActivityModule())
                .build()
                .inject(this);

        mController.setActivity(this);

        // Static reference returned by getHomeActivity. onDestroy clears it only while it still
        // points at this instance.
        sHomeActivity = this;
        sContext = getApplicationContext();

        LanravoUserPreferences.instance(this).registerOnSharedPreferenceChangeListener(this);

        // The wrapper is created once per process. Later instances only swap its base context, so
        // a reused root view, built on the wrapper, follows the current activity.
        if (sActivityWrapper == null) {
            sActivityWrapper = new MutableContextWrapper(this);
        }
        else {
            sActivityWrapper.setBaseContext(this);
        }

        // Ensure the game is integrated properly
        verifyIntegration();

        ContraUtils.log(getClass().getSimpleName(), "d", "onCreate");

        // For a Unity game whose Unity activity is missing or finished, all setup is skipped.
        // onResume then leaves for Unity.
        boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onCreate skip for Unity");
        }
        else {
            mLanravoApi = ApiClient.getInstance(this).api();

            this.prefs = LanravoPreferences.instance(this);
            // Clears the saved flag so that handleSaveAccountFlow may show the save-account flow
            // again once this screen resumes.
            this.prefs.setOnSaveAccountScreen(false);

            // Builds the manager before the layout and root view exist, because
            // startReactApplication below needs it.
            getReactInstanceManager();

            if (getUseDeveloperSupport()) {
                // AWS Configuration
                java.util.logging.Logger.getLogger("com.amazonaws").setLevel(Level.ALL);
            }

            this.setContentView(R.layout.activity_home);

            // Created at most once per instance. It is not rebuilt after onDestroy sets it to
            // null, since a new instance runs its own onCreate.
            if (this.mManager == null) {
                this.mManager = new MatchManager(this);
            }

            // A fresh set per instance. Fragments tracked by an earlier instance are not carried
            // over.
            this.mPushedFragments = new HashSet<>();

            FragmentManager fm = this.getSupportFragmentManager();
            this.mMenuDrawerFragment = (MenuDrawerFragment) fm.findFragmentById(R.id.navigation_drawer);
            DrawerLayout drawer = (DrawerLayout) this.byId(R.id.drawer_layout);
            // Registers this activity for drawer events, so onDrawerOpened refreshes the menu.
            drawer.addDrawerListener(this);

            // The drawer gets a top-to-bottom gradient from the style manager. Any exception is
            // printed, and the drawer keeps its layout background.
            try {
                int[] gradients = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", this.getApplicationContext());
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradients);
                drawer.setBackground(gd);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Replay settings are fetched once per creation, not on each resume like the game
            // settings.
            this.mLanravoApi.getReplaySettings(this.replaySettingsCallback());
            PushRegistrationService.register(this.getApplicationContext());
            // The check-in runs only when a user is stored, and its result is only logged.
            if (mPrefs.getUser() != null) {
                ApiClient.getInstance(this).user().userCheckin(mPrefs.getUser().getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(this, false) {
                    public void success(Response aResult) {
                        ContraUtils.log(this.getClass().getSimpleName(), "i", "getUserCheckin success");
                    }

                    public void failure(LanravoError aError) {
                        ContraUtils.log(this.getClass().getSimpleName(), "e", "getUserCheckin failure");
                    }
                });
            }

            // Must follow setContentView and findFragmentById, because the drawer fragment is
            // wired to the layout's DrawerLayout here.
            this.mMenuDrawerFragment.setUp(R.id.navigation_drawer, drawer);
            this.isActivityFirstCreated = true;
            // In developer mode on API 23 or later, opens the overlay permission settings if it is
            // missing. React Native's dev error screen draws over other apps.
            if (getUseDeveloperSupport() && Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent serviceIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivity(serviceIntent);
                    FLog.w("ReactNative", REDBOX_PERMISSION_MESSAGE);
                    Toast.makeText(this, REDBOX_PERMISSION_MESSAGE, Toast.LENGTH_LONG).show();
                }
            }

            if (sReactRootView != null) {
                // A view can have only one parent. The shared root view is detached from the
                // previous instance's container before it is added to this one, otherwise addView
                // would throw.
                if (sReactRootView.getParent() != null) {
                    ((ViewGroup) sReactRootView.getParent()).removeView(sReactRootView);
                }

                // After a login, the old React application is unmounted and dropped, so a new one
                // starts with the new user's launch options.
                if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("USER_DID_LOGIN", false)) {
                    sReactRootView.unmountReactApplication();
                    sReactRootView = null;
                }

            }

            // Tutorials are reset and the flag is removed, so a later recreate with the same
            // intent does not reset them again.
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("USER_DID_LOGIN", false)) {
                LanravoModule.resetTutorialsForLogin(getApplicationContext());
                getIntent().removeExtra("USER_DID_LOGIN");
            }

            // The root view fills its container.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Registered before the React application starts, so a reload requested by the intent
            // shows its dialog on this start.
            setupReactStartupExceptionHandlers();

            Bundle launchOptions = getLaunchOptions();

            // A private preference file named "lanravo", separate from LanravoPreferences, holds
            // the tutorial flags.
            SharedPreferences prefs = getSharedPreferences("lanravo", Context.MODE_PRIVATE);

            boolean legacyViewedRequirement = prefs.getBoolean("SKZFTUETabTutorialViewed", false);
            boolean tutorialViewed = prefs.getBoolean("SKZFTUEMatchStreamTutorialViewed", false);
            // Both flags false, as on a fresh install, gives 1. Then a new root view is built even
            // if one already exists. If either flag is true, the result is 0.
            int showTutorialFlag = (!legacyViewedRequirement && !tutorialViewed) ? 1 : 0;

            // Builds a new root view when none exists or when the tutorial still has to be shown.
            // Otherwise the existing mounted app is reused as it is.
            if (sReactRootView == null || showTutorialFlag != 0) {
                // The indicator covers the React start and dismisses itself after two seconds.
                showReactLoadingIndicator();

                if (sReactRootView != null) {
                    sReactRootView.unmountReactApplication();
                    sReactRootView = null;
                }

                // Built on the shared wrapper rather than on the activity, so later instances can
                // reuse it after setBaseContext.
                sReactRootView = new ReactRootView(sActivityWrapper);

                sReactRootView.startReactApplication(
                        this.getReactInstanceManager(),
                        this.getMainComponentName(),
                        launchOptions);

                // Hides the new view until the launch requirements are met. onRequirementsComplete
                // shows it again.
                toggleReactRootViewPendingRequirements();
            }
            // Starts fully transparent. The animator below fades it to opaque over one second, for
            // a reused view as well.
            sReactRootView.setAlpha(0);


            ViewGroup reactView = (ViewGroup) this.byId(R.id.react_container);
            // Adds the shared view to this instance's container with MATCH_PARENT in both
            // directions.
            reactView.addView(sReactRootView, layoutParams);

            if (getIntent().getExtras() != null && getIntent().getExtras().get("plow_type") != null) {
                // Tells the React side to suspend the home screen while a match result is present
                // in the intent.
                LanravoModule.suspendHomeScreenState(true);
            }


            ObjectAnimator animation = ObjectAnimator.ofFloat(sReactRootView, "alpha", 1f);

            animation.setDuration(1000);
            animation.start();

            // Setup permanent nav menu and the background

            setupPermanentNavMenu();
            // Returns at once until the React context has an active catalyst instance.
            // onReactContextInitialized calls it again once that is true.
            setupBackground();

            // Null only on an emulator using the local JS server, in which case there is no
            // bundled asset to verify.
            String bundleAssetName = getBundleAssetName();

            // Verify the signature of the bundled javascript off the main thread
            if (!getUseDeveloperSupport() && bundleAssetName != null) {
                // A dedicated thread keeps the signature check off the main thread.
                HandlerThread thread = new HandlerThread("");
                thread.start();
                Handler handler = new Handler(thread.getLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, Double> result = new HashMap<>();
                        // Tracks the result as 0 for failure or 1 for success. On failure the
                        // blocking dialog is shown, which finishes the activity.
                        if (!SecurityUtil.verifySignature(HomeActivity.this, bundleAssetName)) {
                            result.put("result", 0d);
                            CognitoTrackManager.instance(HomeActivity.this).trackEvent("JS_VALIDATION_RESULT", null, result);
                            HomeActivity.this.handleVerificationFailure();
                        } else {
                            result.put("result", 1d);
                            CognitoTrackManager.instance(HomeActivity.this).trackEvent("JS_VALIDATION_RESULT", null, result);
                        }
                    }
                });
            }

            // The device model is passed so the controller can choose its system UI visibility.
            mController.setupSystemUiVisibility(Build.MODEL);
            DeepLinkHelper.processPendingDeepLinkHost(false);
        }
    }

    /**
     * Hides the shared root view while the launch requirements are unmet and shows it otherwise.
     * Nothing happens when no root view exists.
     */
    private void toggleReactRootViewPendingRequirements() {
        ContraUtils.log("HOME_ACTIVITY", "d", String.format("toggleReactRootViewPendingRequirements: %s (%s)", Lanravo.hasLaunchRequirements(this), sReactRootView));
        if (sReactRootView != null) {
            if (!Lanravo.hasLaunchRequirements(this)) {
                sReactRootView.setVisibility(View.INVISIBLE);
            } else {
                sReactRootView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The indicator is dismissed after a fixed 2000 ms, whether or not React has finished loading.
     */
    private void showReactLoadingIndicator() {
        ProgressModalDialog.show(this.getHomeFragmentManager());

        // Close the loading indicator once the 2s timer expires
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressModalDialog.dismiss(HomeActivity.this.getHomeFragmentManager());
            }
        }, 2000);
    }

    private void setupPermanentNavMenu() {
        // Sticky immersive mode is set on the decor view, so the system bars show temporarily
        // after a swipe and hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void setupReactStartupExceptionHandlers() {
        setupReactStartupExceptionListener();

        // Show the reload dialog when the activity was restarted after an error
        if (getIntent().getBooleanExtra("showReloadDialog", false)) {
            showReloadDialog();
        }
    }

    private void setupUncaughtExceptionHandler() {

        final Thread.UncaughtExceptionHandler defaultExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {


                ContraUtils.log("HOME_ACTIVITY", "d", "UncaughtExceptionHandler: Caught Exception");
                ContraUtils.log("HOME_ACTIVITY", "e", "Reload SDK for exception: " + (e == null ? "null" : e.toString()));

                final int reloadCount = getIntent().getIntExtra("reloadCount", 0);

                // Reload the activity while the home screen isn't mounted yet; otherwise re-throw the exception
                if (!mIsHomeScreenMounted && reloadCount < 16) {
                    handleReload(reloadCount);
                } else {
                    defaultExceptionHandler.uncaughtException(t, e);
                    throw new IllegalArgumentException(e);
                }
            }
        });
    }

    private void setupReactStartupExceptionListener() {

        final Thread timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                while (!mIsHomeScreenMounted) {
                    try {
                        handleCaughtException();
                        Thread.sleep(1000); //Pause child thread for a second
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        timeoutThread.start(); //Start child Thread
    }

    private void handleCaughtException() {
        getIntent().getIntExtra("reloadCount", 0);
    }

    /**
     * Runs on the UI thread because finish and startActivity must happen there. The counter goes
     * up by one per reload, so reloadCount goes 0, 1, 2 across successive restarts, and CLEAR_TOP
     * returns to this activity.
     */
    private void handleReload(final int reloadCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
                startActivity(new Intent(HomeActivity.this, HomeActivity.class).
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
                        putExtra("showReloadDialog", true).
                        putExtra("reloadCount", reloadCount + 1));
            }
        });
    }

    private void showReloadDialog() {

        // A single Okay button only dismisses the dialog; no retry is started from it.
        new AlertDialog.Builder(this)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setTitle("Error")
                .setMessage("Uh oh! Doesn't look like that worked. Please try again.")
                .create()
                .show();
    }

    /**
     * Called from the signature-check worker thread, so the dialog is posted to the UI thread. The
     * cancel button is hidden and the positive button finishes the activity.
     */
    private void handleVerificationFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_block_unverified_code_title, R.string.skz_block_unverified_code_message, R.string.skz_ok);
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        finish();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        finish();
                    }
                });
                dialog.show(HomeActivity.this.getSupportFragmentManager());
            }
        });
    }

    /**
     * Does not call super, so the system does not restore the saved view hierarchy state into the
     * views.
     */
    @Override
    public void onRestoreInstanceState(Bundle parcel) {
        // Do not restore state
    }

    private void setupBackground() {

        // Needs a live catalyst instance, because the style manager provides the background from
        // the React side.
        if (sReactInstanceManager == null || sReactInstanceManager.getCurrentReactContext() == null || !sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance()) {
            return;
        }

        if (hasSetupBackground) {
            return;
        }
        else {
            hasSetupBackground = true;
        }

        final ImageView view = (ImageView)byId(R.id.background_container);

        // The style manager can return a Drawable, which is set directly, or a Uri, which Picasso
        // loads asynchronously. Any other value leaves the view unchanged.
        Object bg = LanravoStyleManager.getBackground(this);

        if (bg instanceof Drawable) {
            view.setBackground((Drawable) bg);
        }
        else if (bg instanceof Uri) {
            Picasso.with(this).load((Uri) bg).into(view);
        }
    }

    private boolean setupBackgroundByGradient(View view) {

        try {
            int[] gradients = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient", this);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradients);
            view.setBackgroundDrawable(gd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean setupBackgroundByImage(View view) {

        boolean applied = false;
        Resources resources = getResources();

        try {
            String imgResourceName = ReactStyleManagerModule.getImageUrlByKey("backgroundImage", this);

            if (imgResourceName != null && !imgResourceName.equals("")) {
                int id = resources.getIdentifier(imgResourceName, "drawable", getPackageName());

                if (id != 0) {
                    view.setBackground(resources.getDrawable(id));
                    applied = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return applied;
    }

    /**
     * Converts the React frame from dip to pixels and truncates to int. At density 2.0, x=10,
     * y=20, width=100, height=50 gives a 200 by 100 view with left margin 20 and top margin 40.
     */
    private FrameLayout.LayoutParams getContentViewLayoutParams(ReadableMap frame) {

        float y = PixelUtil.toPixelFromDIP(frame.getDouble("y"));
        float x = PixelUtil.toPixelFromDIP(frame.getDouble("x"));
        float w = PixelUtil.toPixelFromDIP(frame.getDouble("width"));
        float h = PixelUtil.toPixelFromDIP(frame.getDouble("height"));

        ViewGroup.MarginLayoutParams marginLayout = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams((int) w, (int) h));
        marginLayout.setMargins((int) x, (int) y, 0, 0);

        // The margins are carried in through the MarginLayoutParams copy constructor. The right
        // and bottom margins stay 0.
        return new FrameLayout.LayoutParams(marginLayout);
    }

    public void showPromoCodeCongrats(ReadableMap promoCodeMap) {

        // Builds the model from the React map before showing the dialog under the tag "claimed".
        PromoCode promoCode = PromoCode.createFromReadableMap(promoCodeMap);

        PromoClaimedDialog dialog = PromoClaimedDialog.newInstance(promoCode);
        dialog.show(getSupportFragmentManager(), "claimed");

        // Reloads the user after a claim so that balances changed by the promo show up.
        UserUtils.updateUser(this); // Need to update user to refresh some of the account values
    }

    /**
     * Maps a destination name from the React side to a native navigation step. Unknown names that
     * do not start with the package prefix are ignored.
     */
    public void gotoDestination(final String destination, ReadableMap frame, final ReadableMap params) {

        switch (destination) {

            case "Stream": {
                // Removes every tracked pushed fragment and shows the React stream underneath.
                clearFragments();
                break;
            }

            case "Store": {
                clearFragments();
                // Opens the store in React through the home fragment, with 1 passed as the store
                // argument.
                ReactHomeFragment.gotoStore(1);
                break;
            }

            case "Play": {
                clearFragments();
                ReactHomeFragment.goToMatchSelect();
                break;
            }

            case "Leagues": {
                // The React navigator is sent back to its root first. The layout params are
                // computed here, while the frame map is at hand, and applied later on the UI
                // thread.
                emitRCTDeviceEvent("PopMainNavigatorToRoot");

                final FrameLayout.LayoutParams layoutParams = getContentViewLayoutParams(frame);
                clearFragments();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The inner content view is resized to the frame given by React before the
                        // leaderboard is added into it.
                        ViewGroup contentView = (ViewGroup) HomeActivity.this.byId(R.id.inner_fragment_content);
                        contentView.setLayoutParams(layoutParams);
                        HomeActivity.this.gotoLeagues();
                    }
                });


                break;
            }

            case "Profile":
                Fragment profile = null;
                // No params opens the profile for a null id. A user_id given as a string or a
                // number is converted to a string, for example 42 becomes "42".
                if (params == null) {
                    profile = ProfileFragment.newInstance(null);
                } else {
                    ReadableType type = params.getType("user_id");
                    if (type == ReadableType.String) {
                        profile = ProfileFragment.newInstance(String.valueOf(params.getString("user_id")));
                    } else if (type == ReadableType.Number) {
                        profile = ProfileFragment.newInstance(String.valueOf(params.getInt("user_id")));
                    } else {
                        // Any other type of user_id leaves the switch without navigating.
                        break;
                    }

                }
                navigateTo(profile);
                break;

            case "Ticketz":
                // The Ticketz screen is pushed only once the React module instance exists;
                // otherwise the request is dropped.
                if (null != LanravoModule.getInstance()) {
                    LanravoModule.pushTicketzOTA();
                }
                break;

            case "SideMenu":
                // Posted to the UI thread because drawer views may only be touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LanravoPreferences prefs = LanravoPreferences.instance(HomeActivity.this);
                        int gravity = prefs.isPortraitOrientation() ? Gravity.END : Gravity.END;
                        DrawerLayout drawerLayout = (DrawerLayout) HomeActivity.this.findViewById(R.id.drawer_layout);
                        drawerLayout.openDrawer(gravity);
                    }
                });
                break;

            case "SignIn": {
                // The sign-in dialog is shown on the UI thread with the support fragment manager.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SignInFragment.show(HomeActivity.this.getSupportFragmentManager());
                    }
                });

                break;
            }
            case "ContactUs": {
                // The ticket map is null when params is null. Only the known ticket keys are
                // carried over.
                navigateTo(ContactUsFragment.newSupportTicketInstance(this.getSupportTicketMappingFromReadableMap(params)));
                break;
            }
            case "EmailVerification": {
                navigateTo(new VerifyEmailDialog());
                break;
            }
            case "Friends": {
                navigateTo(new FriendsFragment());
                break;
            }
            case "Trophies": {
                // Without params, the user's own trophy home is opened. With params, a
                // GeneralTrophiesFragment is given the user id under USER_ID.
                if (params == null) {
                    TrophyHomeFragment trophies = new TrophyHomeFragment();
                    navigateTo(trophies);
                } else {
                    // Goto a players trophies
                    Fragment trophies = new GeneralTrophiesFragment();
                    String userIdKey = "user_id";
                    ReadableType type = params.getType(userIdKey);
                    Bundle arguments = new Bundle();
                    if (type == ReadableType.String) {
                        arguments.putString(USER_ID, String.valueOf(params.getString(userIdKey)));
                    } else if (type == ReadableType.Number) {
                        arguments.putString(USER_ID, String.valueOf(params.getInt(userIdKey)));
                    } else {
                        // A user_id of any other type leaves without navigating.
                        break;
                    }
                    trophies.setArguments(arguments);
                    navigateTo(trophies);
                }
                break;
            }
            case "EditProfile":
                // Reuses the avatar picker with the edit-profile layout and the unlocked
                // background.
                Fragment updateAvatarUsernameFragment = PickAvatarFragment.newInstance(R.layout.fragment_edit_profile, com.lanravo.R.drawable.bg_unlocked, true);
                navigateTo(updateAvatarUsernameFragment);
                break;
            case "PurchaseTaunt": {
                Fragment shoutOutsFragment = ShoutoutsFragment.newInstance();
                navigateTo(shoutOutsFragment);
                break;
            }

            // Any destination beginning with "com.lanravo." is treated as a Fragment class name and
            // built with its public no-argument constructor; other names do nothing. A missing
            // class, a missing constructor or a class that is not a Fragment is only logged.
            default:
                try {
                    if (destination.startsWith("com.lanravo.")) {
                        Class<?> fragmentClass = Class.forName(destination);
                        Constructor<?> constructor = fragmentClass.getConstructor();
                        Fragment fragment = (Fragment) constructor.newInstance();

                        if (params != null) {
                            // Params are copied into the fragment's arguments by type; see
                            // setArguments.
                            setArguments(fragment, params);
                        }

                        navigateTo(fragment);
                    }
                } catch (Exception e) {
                    ContraUtils.log(this.getClass().getSimpleName(), "d", "exception thrown instatiating fragment");
                }

                break;
        }
    }

    /**
     * Copies only the five known support ticket keys and returns null when params is null.
     * initialFunction is read as an int and stored as text, for example 3 becomes "3".
     */
    private HashMap<String, String> getSupportTicketMappingFromReadableMap(ReadableMap params) {
        if (params == null) {
            return null;
        }

        HashMap<String, String> hashMap = new HashMap<>();
        if (params.hasKey("initialFunction")) {
            hashMap.put("initialFunction", String.valueOf(params.getInt("initialFunction")));
        }

        if (params.hasKey("initialText")) {
            hashMap.put("initialText", params.getString("initialText"));
        }

        if (params.hasKey("reportedPlayerId")) {
            hashMap.put("reportedPlayerId", params.getString("reportedPlayerId"));
        }

        if (params.hasKey("matchId")) {
            hashMap.put("matchId", params.getString("matchId"));
        }

        if (params.hasKey("reportedMessageId")) {
            hashMap.put("reportedMessageId", params.getString("reportedMessageId"));
        }

        return hashMap;
    }

    /**
     * Reuses a "LEAGUES" fragment only when it is still added. Otherwise a new leaderboard is
     * added to the inner content without a back stack entry and tracked, so clearFragments can
     * remove it.
     */
    public void gotoLeagues() {
        // Check if we already have a leagues fragment
        Fragment frag = getSupportFragmentManager().findFragmentByTag("LEAGUES");
        if (frag == null || frag.isAdded() == false) {
            // Goto LeaderBoards Fragment
            frag = LeaderboardFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.inner_fragment_content, frag, "LEAGUES").commit();
            mPushedFragments.add(frag);
        }
    }

    /**
     * Replaces any existing arguments with a new bundle. Booleans and strings are copied as they
     * are. Numbers become floats, so 5 becomes 5.0f and 3.7 becomes 3.7f. Null, map and array
     * values are skipped.
     */
    void setArguments(Fragment fragment, ReadableMap arguments) {
        fragment.setArguments(new Bundle());
        ReadableMapKeySetIterator iterator = arguments.keySetIterator();

        while (iterator.hasNextKey()) {

            String key = iterator.nextKey();

            ReadableType type = arguments.getType(key);

            switch (type) {

                case Boolean: {
                    fragment.getArguments().putBoolean(key, arguments.getBoolean(key));
                    break;
                }

                case Number: {
                    fragment.getArguments().putFloat(key, (float) arguments.getDouble(key));
                    break;
                }

                case String: {
                    fragment.getArguments().putString(key, arguments.getString(key));
                    break;
                }

                default: {
                    break;
                }

            }
        }
    }

    public void gotoHome() {
        clearFragments();
    }

    /**
     * Removes the fragment rather than hiding it. It returns false for a null fragment, or when
     * commit throws, for example after the state has been saved; then the caller keeps the
     * fragment tracked.
     */
    private boolean hideFragment(Fragment fragment) {
        boolean hidden = false;
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
                transaction.commit();
                hidden = true;
            }
        } catch (Exception e) {
            ContraUtils.log(this.getClass().getSimpleName(), "w", "Clear fragment failed: " + e.getMessage());
        }
        return hidden;
    }


    public void clearFragments() {

        // Check for pushed fragments to remove
        final Set<Fragment> localCopy = new HashSet<>(this.mPushedFragments);
        for (final Fragment f : localCopy) {

            // Each removal is posted to the UI thread, so callers on other threads can call this,
            // and removals happen after the method returns.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean hidden = hideFragment(f);
                    if (hidden && mPushedFragments.contains(f)) {
                        mPushedFragments.remove(f);
                    }
                }
            });


        }
    }

    /**
     * Works like clearFragments but keeps any LeaderboardFragment, so the leagues view stays while
     * other pushed screens are removed.
     */
    public void clearFragmentsForLeague() {
        // Check for pushed fragments to remove
        final Set<Fragment> localCopy = new HashSet<>(this.mPushedFragments);

        for (final Fragment f : localCopy) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!(f instanceof LeaderboardFragment)) {
                        boolean hidden = hideFragment(f);
                        if (hidden && mPushedFragments.contains(f)) {
                            mPushedFragments.remove(f);
                        }
                    }
                }
            });

        }
    }

    public void addPushedFragment(Fragment fragment) {
        // Records a fragment shown by other code so that clearFragments removes it too.
        this.mPushedFragments.add(fragment);
    }

    /**
     * Tracks the fragment, then replaces the contents container with slide animations. The
     * transaction goes on the back stack, so back returns to the previous content.
     */
    @Override
    public void navigateTo(Fragment aFragment) {
        this.mPushedFragments.add(aFragment);
        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction().addToBackStack(null).setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left, R.anim.slide_in_qtr_left, R.anim.slide_out_right);
        trans.replace(R.id.contents_container, aFragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ContraUtils.log(this.getClass().getSimpleName(), "d", "OnStart");
        // The Unity check comes first. With a dead Unity activity, the active flag and the badge
        // count are left untouched.
        boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "onStart skip for Unity");
        }
        else {
            isActive = true;
            if (!this.isRegistered) {
                this.isRegistered = true;
            }

            // The icon badge is refreshed whenever the activity becomes visible.
            updateAppBadgeCount();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ContraUtils.log(this.getClass().getSimpleName(), "d", "OnStop");
        boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "onStop skip for dead Unity");
        }
        else {
            // Only cleared when the Unity check passes, which mirrors onStart.
            isActive = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        ContraUtils.log(this.getClass().getSimpleName(), "d", "onSaveInstanceState");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistered before the Unity check, so the listener added in onCreate is removed on
        // every destroy.
        LanravoUserPreferences.instance(this).unregisterOnSharedPreferenceChangeListener(this);
        ContraUtils.log(this.getClass().getSimpleName(), "d", "onDestroy");
        boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "onDestroy skip for dead Unity");
            return;
        }

        // Released so the API client and match manager are not held after destruction.
        this.mLanravoApi = null;
        this.mManager = null;
        // Push notifications are cleared while holding this instance's monitor.
        synchronized (this) {
            mController.clearPushNotifications();
        }

        // A newer instance may already have replaced the static reference in its own onCreate, so
        // it is cleared only when it still points here.
        if (this == sHomeActivity) {
            sHomeActivity = null;
        }
    }


    /**
     * Ensure the integration works
     */
    private void verifyIntegration() {
        // Catching Throwable also covers linkage errors from Class.forName, not only
        // ClassNotFoundException.
        Class<?> klazz;
        try {
            // Try to see if the activity exists without breaking the application
            klazz = Class.forName(GameUtils.getGameActivityClassName(this));
        } catch (Throwable e) {
            // Invalid Getter for Lanravo Activity
            klazz = null;
        }

        if (klazz == null) {
            // A missing game activity class stops the check with an error dialog; the superclass
            // walk needs a class.
            GeneralAlertDialog.newInstance("Integration Error:\nLanravo game activity cannot be found in application's manifest file", false, true)
                    .show(getSupportFragmentManager());
            return;
        }

        // Check if the activity extends Lanravo Activity
        Class<?> parent = klazz.getSuperclass();
        boolean extendsLanravo = false;
        // Starting with the game activity itself, walks up the superclass chain and stops at
        // android.app.Activity or the root. Any class on the way whose name starts with
        // "com.lanravo." counts as extending Lanravo.
        while (parent != null && !klazz.getName().equals("android.app.Activity")) {
            // Matches on the class name prefix only. The game activity itself also counts when its
            // own name starts with the prefix.
            if (klazz.getName().startsWith("com.lanravo.")) {
                extendsLanravo = true;
                break;
            }
            klazz = parent;
            parent = klazz.getSuperclass();
        }

        // The dialog names the class where the walk stopped, and either button finishes the
        // activity.
        if (!extendsLanravo) {
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
                    String.format("Integration Error:\nThe %s class must inherit from LanravoActivity or LanravoNativeActivity instead of Activity", klazz.getSimpleName()), false, true);
            GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {

                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    HomeActivity.this.finish();
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) {
                    HomeActivity.this.finish();
                }
            });

            dialog.show(getSupportFragmentManager());
        }
    }

    /**
     * @return true when this is a Unity game whose Unity activity is missing, finishing or destroyed
     */
    private boolean isUnityDestroyed() {


        // Non-Unity games always return false, so every lifecycle guard built on this check passes
        // for them.
        LanravoPreferences preferences = LanravoPreferences.instance(this);
        if (!preferences.isUnity()) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "Not A Unity Game");
            return false;
        }

        Activity act = UnityUtils.getUnityActivity();
        ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("Unity Activity %s", act));

        // A null, finishing or destroyed Unity activity all count as broken, and the extra logs
        // only say which case applied.
        if (act == null || act.isFinishing() || act.isDestroyed() ) {

            if (act != null) {
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("Activity %s", act.toString()));
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("act.isFinishing() %b", act.isFinishing()));
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("act.isDestroyed() %b", act.isDestroyed()));
            }
            else {
                ContraUtils.log(this.getClass().getSimpleName(), "d", "Activity was null, reboot Unity");
            }

            ContraUtils.log(this.getClass().getSimpleName(), "d", "Unity activity broken, return true");

            return true;
        }

        ContraUtils.log(this.getClass().getSimpleName(), "d", "Unity Activity was fetched, continue");
        return false;

    }


    /**
     * After a 300 ms delay, starts the Unity activity, finishes this one and fades between them.
     */
    private void  exitLanravoAndRebootUnity() {

        ContraUtils.log(this.getClass().getSimpleName(), "d", "Exit lanravo, start Unity");
        final HomeActivity activity = this;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ContraUtils.log(getClass().getSimpleName(), "d", "Exit lanravo runnable, start Unity");
                GameUtils.startUnityActivity(activity);
                activity.finish();
                activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        }, 300);
    }


    /**
     * Updates the global game settings and MoPub ad units
     */
    private void updateGameSettings() {

        // Captured once so both callbacks write into the same preferences object.
        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);

        mLanravoApi.getSettings(new retrofit.Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] aResult, Response aResponse) {
                // Update the global preferences
                prefGlobal.updateSettings(aResult);

                // Create the track manager
                if (mCognitoTrackManager == null) {
                    mCognitoTrackManager = CognitoTrackManager.instance(HomeActivity.this);
                }
            }

            @Override
            public void failure(RetrofitError aError) {
                ContraUtils.log(this.getClass().getSimpleName(), "e", "Error getting Game Settings");
            }
        });

        // Ad units are fetched on every resume and stored in the global preferences. Failures are
        // only logged.
        mLanravoApi.getMoPubUnits(new LanravoCallback<MoPubAdUnits[]>(this) {
            @Override
            public void success(MoPubAdUnits[] aResult) {
                // Update the global preferences
                prefGlobal.updateMopubAdUnits(aResult);
            }

            @Override
            public void failure(LanravoError aError) {
                ContraUtils.log(this.getClass().getSimpleName(), "e", "Error getting MoPub Settings");
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("onNewIntent %s", intent.toString()));
        }
        // setIntent is not called, so the new intent is handled here directly while getIntent
        // elsewhere still returns the original intent.
        handleLaunchIntent(intent);
    }

    /**
     * Refreshes settings, registers for events and handles any pending launch intent
     * each time the home screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AppUtils.warnIfSandbox(this);

        // Runs before the Unity check so that a pending match result in the intent is submitted or
        // aborted first.
        checkForPlowIntent(getIntent());

        ContraUtils.log(this.getClass().getSimpleName(), "d", "onResume");

        boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "onResume skip for Unity");
            // With a dead Unity activity, this screen leaves for Unity and skips the rest of
            // resume.
            exitLanravoAndRebootUnity();
            return;
        }

        if (sReactInstanceManager != null) {
            // Passes this activity as the default back button handler, so React calls
            // invokeDefaultOnBackPressed when JS does not handle back.
            sReactInstanceManager.onHostResume(this, this);
        }

        // Only track when we have a tracker to use
        if (mCognitoTrackManager != null) {
            mCognitoTrackManager.resumeSession();
        }

        // Refresh the PayPal package with the current context
        if (sPayPalPackage.get() != null) {
            // The shared PayPal package was built with an earlier activity's context, so it is
            // pointed at the current instance.
            sPayPalPackage.get().updateContext(this);
        }

        // Update each time activity is resumed
        updateGameSettings();

        ContraUtils.log(this.getClass().getSimpleName(), "d", "RESUME HOME SCREEN");

        hasMatchResult = false;

        // Check if Google Play services is available
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", this.getResources().getString(R.string.skz_sign_in_google_services_available));
        } else {
            GooglePlayServicesUtil.getErrorDialog(result, this, GMS_REQUEST);
        }

        /* Register Events to manage Match results */
        SingletonBus.INSTANCE.register(this);
        // Registering and unpausing here pairs with the unregister and pause in onPause, so bus
        // events reach only the resumed activity.
        SingletonBus.INSTANCE.setPaused(false);


        // Pairs with the unregister in onPause. onPushAvailable receives messages only while the
        // activity is resumed.
        PushRoutingService.PUSH_MESSAGE_BUS.register(this);

        // Stored notifications are handled before the launch intent is examined.
        mController.handleStoredNotifications();

        // Handles a push message or a local notification flag carried by the intent that started
        // the activity.
        handleLaunchIntent(getIntent());

        this.isActivityFirstCreated = false;

        if(getIntent().getExtras() != null) {
            // isLaunchStore, or a tag_balance of cash or z in any letter case, opens the store
            // tab. A tag_balance of ticketz pushes the Ticketz screen instead.
            if (getIntent().getExtras().getBoolean("isLaunchStore", false)) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("cash")) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("z")) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("ticketz")) {
                if (null != LanravoModule.getInstance()) {
                    LanravoModule.pushTicketzOTA();
                }
            }
        }

        // Reload the leaderboard if the leagues fragment exists
        Fragment leaderboardFrag = this.getSupportFragmentManager().findFragmentByTag("LEAGUES");
        // The "LEAGUES" tag is only given to the LeaderboardFragment that gotoLeagues adds, so the
        // cast holds for fragments added there.
        if (null != leaderboardFrag) {
            LeaderboardFragment frag = (LeaderboardFragment)leaderboardFrag;
            frag.reloadHomeLeaderboard();
        }

        // Shows the save-account flow when the app requires it and it is not already on screen.
        handleSaveAccountFlow();
        DeepLinkHelper.processPendingDeepLinkHost(true);
    }

    public void handleSaveAccountFlow() {

        LanravoPreferences lanravoPrefs = LanravoPreferences.instance(this);

        // Both conditions must hold. onCreate clears the on-screen flag, so each new instance can
        // show the flow again.
        if (lanravoPrefs.shouldForceSaveAccount() && !lanravoPrefs.onSaveAccountScreen()) {

            // build age verify props
            WritableMap ageVerifyProps = Arguments.createMap();
            // Props for the age check, passed to React as a map; the minimum age is 18.
            ageVerifyProps.putInt("minimumAge", 18);
            ageVerifyProps.putString("titleText", "Enter Your Date of Birth");
            
            // build save account props
            WritableMap saveAccountProps = Arguments.createMap();
            saveAccountProps.putBoolean("shouldShowNavigation", false);
            saveAccountProps.putBoolean("shouldShowOTANavBar", true);
            saveAccountProps.putBoolean("shouldCheckEmail", true);
            saveAccountProps.putBoolean("userDeposit", false);
            saveAccountProps.putBoolean("inPurchaseVCFlow", false);

            // build email verify props
            WritableMap emailVerifyProps = Arguments.createMap();
            emailVerifyProps.putBoolean("shouldCheckEmailVerify", false);
            emailVerifyProps.putBoolean("shouldShowOTANavBar", false);

            // The three prop maps are handed to the React module in order, with null as the last
            // argument.
            LanravoModule.displaySaveAccountFlow(
                ageVerifyProps,
                saveAccountProps,
                emailVerifyProps,
                null
            );
        }
    }

    public void checkForWelcomeBack() {
        // Needs a live React context and no match result in the intent. The static flag is set
        // after the first call whether or not the event was emitted.
        if (!sHasCheckedWelcomeBack && sReactInstanceManager != null && sReactInstanceManager.getCurrentReactContext() != null && sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance() && !getIntent().hasExtra("plow_type")) {
            WritableMap userData = new WritableNativeMap();
            LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
            String userID = prefGlobal.getCurrentUserId();
            userData.putString("userId", userID);
            emitRCTDeviceEvent("DisplayWelcomeBack", userData);
        }

        sHasCheckedWelcomeBack = true;
    }

    // Pull a push message out from the intent when returning from a deep link or push message
    // doesnt start the activity (just resumed) and handle those as needed.
    private void handleLaunchIntent(Intent intent) {

        // A push message takes precedence. It is removed from the intent so that a later resume
        // with the same intent does not route it again.
        if (intent != null) {
            if (intent.hasExtra("pushMessage")) {
                PushMessage pushMessage = intent.getParcelableExtra("pushMessage");
                intent.removeExtra("pushMessage"); //Remove field to mitigate duplicate entry
                mController.handlePushMessageDeepLink(pushMessage);
            } else if (intent.hasExtra("SYNC_LOCAL_NOTIFICATION") && intent.getBooleanExtra("SYNC_LOCAL_NOTIFICATION", false)) {
                // Intents built by sendLocalNotification carry this flag, so tapping that
                // notification opens the PLAY tab.
                emitRCTDeviceEvent("switchToTab", "PLAY");
            }
        }
    }

    /**
     * Called when the React home screen mounts or unmounts. Pending push deep links are retried
     * because they may be waiting for the mount.
     */
    public void onHomeScreenMountChanged(boolean isMounted) {
        mIsHomeScreenMounted = isMounted;

        mController.handlePendingPushMessageDeepLink();

        if (mController != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The UI visibility update touches the window, so it is posted to the UI
                    // thread.
                    mController.setInitialUiVisibility(Build.MODEL);
                }
            });
        }
    }

    public void onChatClientConnectionChanged(boolean isConnected) {
        mController.onChatClientConnectionChanged(isConnected);
        // A deep link may also wait for the chat connection, so it is retried on every connection
        // change.
        mController.handlePendingPushMessageDeepLink();
    }

    /**
     * Delivered by the push bus only while the activity is registered, that is, between onResume
     * and onPause.
     */
    @Subscribe
    public void onPushAvailable(PushMessage aPush) {
        ContraUtils.log("HOME_ACTIVITY", "d", String.format("onPushAvailable: %s", aPush));

        mController.onPushAvailable(aPush);
    }

    public void showInAppNotification(InAppNotification notification) {
        ContraUtils.log("HOME_ACTIVITY", "d", String.format("InAppNotification: %s", notification));

        // The notification is attached to the frame_parent_layout container.
        InAppNotification.show(notification, HomeActivity.this.getSupportFragmentManager(), R.id.frame_parent_layout);
    }

    @Override
    public void notificationDismissedEarly() {
        // When a notification is dismissed early, the controller moves on to the remaining push
        // notifications.
        mController.handlePushNotifications();
    }

    @Override
    public void navigatePushMessage(PushMessage pushMessage) {
        // Pops to the "home" entry before routing. Routing happens only when navigation is set and
        // deepLinkUrl is not empty.
        popBackStackHome();
        if (pushMessage != null && pushMessage.navigation != null && !pushMessage.deepLinkUrl.equals("")) {
            switch (pushMessage.navigation) {
                case "leaderboard":
                    navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
                    break;
                case "chat":
                    WritableNativeMap map = new WritableNativeMap();
                    // The controller chooses the chat room from the push message, and
                    // isNotification tells React that the chat was opened from a push.
                    map.putString("chatRoomName", mController.getChatRoom(pushMessage));
                    map.putBoolean("isNotification", true);

                    emitRCTDeviceEvent("ShowChatMenu", map);
                    break;
                case "store":
                    navigateHomeToTab(ReactHomeFragment.Tab.STORE);
                    break;
                case "invite":
                    this.navigateTo(new FriendsFragment());
                    break;
                case "trophies":
                    this.navigateTo(new TrophyHomeFragment());
                    break;
                case "tournament":
                    this.navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
                    break;
                case "promo":
                    // The promo code is the code query parameter of the deep link, for example a
                    // URL ending in ?code=ABC gives "ABC", or null without that parameter.
                    String promoCode = Uri.parse(pushMessage.deepLinkUrl).getQueryParameter("code");
                    emitRCTDeviceEvent("redeemPromoCode", promoCode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pops synchronously every entry added after the entry named "home" and keeps that entry. An
     * IllegalStateException, thrown after the state has been saved, is logged instead of raised.
     */
    private void popBackStackHome() {
        try {
            getSupportFragmentManager().popBackStackImmediate("home", 0);
        } catch (IllegalStateException e) {
            ContraUtils.log(this.getClass().getSimpleName(), "e", "Error on checking state");
        }
    }

    /**
     * These overloads all go through one emitter and differ only in the payload type: none,
     * boolean, string or map.
     */
    public static void emitRCTDeviceEvent(String eventName) {
        emitWithRCTDeviceEventEmitter(eventName, null);
    }

    public static void emitRCTDeviceEvent(String eventName, boolean value) {
        emitWithRCTDeviceEventEmitter(eventName, value);
    }

    public static void emitRCTDeviceEvent(String eventName, String value) {
        emitWithRCTDeviceEventEmitter(eventName, value);
    }

    public static void emitRCTDeviceEvent(String eventName, WritableMap params) {
        emitWithRCTDeviceEventEmitter(eventName, params);
    }

    /**
     * Does nothing before the manager exists or while it has no React context, so events sent
     * before React has loaded are dropped.
     */
    private static void emitWithRCTDeviceEventEmitter(String eventName, Object data) {
        if (sReactInstanceManager != null) {
            ReactContext currentReactContext = sReactInstanceManager.getCurrentReactContext();
            if (currentReactContext != null) {
                currentReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
            }
        }
    }

    public interface ReactEmitter {
        void emit(String eventName, boolean value);
    }

    /**
     * Set in onCreate and cleared in onDestroy only by the same instance, so it always refers to
     * the latest created activity.
     */
    private static HomeActivity sHomeActivity = null;

    public static HomeActivity getHomeActivity() {
        return sHomeActivity;
    }

    /**
     * The application context, kept after the activity is destroyed.
     */
    private static Context sContext = null;

    public static Context getContext() {
       return sContext;
    }

    /**
     * Shared across activity instances so the reused root view's context can be swapped.
     */
    private static MutableContextWrapper sActivityWrapper;

    @VisibleForTesting
    public static void setMockHomeActivityForTesting(HomeActivity mockActivity) {
        sHomeActivity = mockActivity;
    }

    @Override
    protected void onPause() {
        super.onPause();

        ContraUtils.log(this.getClass().getSimpleName(), "d", "onPause");

        boolean isUnityDestroyed = isUnityDestroyed();
        if (isUnityDestroyed) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "onPause skip for dead Unity");
            return;
        }

        // The React host is not paused during sync matchmaking. An AssertionError from onHostPause
        // is printed instead of crashing the pause.
        if (sReactInstanceManager != null && !mPrefs.isCurrentlySyncMatchmaking()) {
            try {
                sReactInstanceManager.onHostPause(this);
            } catch (AssertionError e) {
                e.printStackTrace();
            }
        }

        // Only track when we have a tracker to use
        if (mCognitoTrackManager != null) {
            mCognitoTrackManager.pauseSession();
        }


        /* Unregister events to manage match results */
        SingletonBus.INSTANCE.unregister(this);
        // Unregistering and pausing the bus mirrors the registration in onResume.
        SingletonBus.INSTANCE.setPaused(true);

        PushRoutingService.PUSH_MESSAGE_BUS.unregister(this);

        // The icon badge is also refreshed when the activity leaves the foreground.
        updateAppBadgeCount();
    }

    /**
     * Shows the React dev options dialog on the menu key when dev support is enabled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean handled;
        // The menu key opens the React dev options only when dev support is enabled; otherwise the
        // key goes to the default handling.
        if (sReactInstanceManager != null && sReactInstanceManager.getDevSupportManager().getDevSupportEnabled() && keyCode == KeyEvent.KEYCODE_MENU) {
            sReactInstanceManager.showDevOptionsDialog();
            handled = true;
        } else {
            handled =  super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /* package */ class MopubEventsDelegate implements MoPubInterstitial.InterstitialAdListener {

        /**
         * Activity that requested the ad. After dismissal it is finished if it is no longer the
         * current home activity, and then cleared.
         */
        public HomeActivity delegate;

        /**
         * React callback given true after an ad is dismissed, or false when the ad fails to load.
         */
        public com.facebook.react.bridge.Callback callback;

        public MopubEventsDelegate(HomeActivity delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial mp) {
            // Marks ads as ready and removes the loading modal. The interstitial is shown at once
            // when it reports that it is ready.
            AdProviderMoPub.readyToDisplayAds = true;
            ProgressModalDialog.dismiss(HomeActivity.this.getSupportFragmentManager());

            if (mp.isReady()) {
                AdProviderMoPub.mInterstitial.show();
                return;
            }
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial mp, MoPubErrorCode errorCode) {
            // The delegate is dropped on failure, so the dismissal handler will not finish any
            // activity for this ad.
            this.delegate = null;
            ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("Mopub failed to load %s", errorCode.toString()));
            ProgressModalDialog.dismiss(HomeActivity.this.getSupportFragmentManager());

            if (callback != null) {
                callback.invoke(false);
            }

            // Provider state is torn down after a failure so the next request starts fresh.
            AdProviderMoPub.onDestroy();

        }

        @Override
        public void onInterstitialShown(MoPubInterstitial mp) {
            // Cleared once the ad is on screen, so the ready flag does not stay set for an ad that
            // is already shown.
            AdProviderMoPub.readyToDisplayAds = false;
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial mp) {}

        @Override
        public void onInterstitialDismissed(MoPubInterstitial mp) {

            AdProviderMoPub.onDestroy();

            // Waits 500 ms before deciding, and finishes the requesting activity only when another
            // instance has since become the current home activity.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (HomeActivity.sHomeActivity != MopubEventsDelegate.this.delegate && MopubEventsDelegate.this.delegate != null) {
                        MopubEventsDelegate.this.delegate.finish();
                    }

                    MopubEventsDelegate.this.delegate = null;
                }
            }, 500);

            // Evaluate all post interstitial display actions here.
            if (callback != null) {
                callback.invoke(true);
            }
        }
    }


    private static class MenuListener implements View.OnClickListener {
        public static final int GRAV = Gravity.END;

        DrawerLayout mDrawer;

        public MenuListener(DrawerLayout aDrawer) {
            mDrawer = aDrawer;
        }

        @Override
        public void onClick(View aView) {
            if (mDrawer != null) {
                mDrawer.openDrawer(GRAV);
            }
        }
    }


    private class StackListener implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {
        FragmentManager mManager;
        View mBack;
        View mLogo;
        View mTitle;

        public StackListener(FragmentManager aManager, View aBackButton, View aLogo, View aTitle) {
            mManager = aManager;
            mBack = aBackButton;
            mLogo = aLogo;
            mTitle = aTitle;

            mBack.setOnClickListener(this);

            onBackStackChanged();
        }

        @Override
        public void onClick(View aView) {
            HomeActivity.this.onBackPressed();
        }

        @Override
        public void onBackStackChanged() {

            // Hide if we've hit the root backstack
            if (mManager.getBackStackEntryCount() <= 1) {
                mBack.setVisibility(View.GONE);
                mLogo.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.GONE);
            }
            else {
                mBack.setVisibility(View.GONE);
                mLogo.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Fragments are tagged with the menu item id as a string. An existing fragment with that tag
     * is reused, and a visible one means the selection is already on screen.
     */
    @Override
    public void onNavItemSelected(int itemId, HashMap<String, Integer> badgeCounts) {

        // Close the side menu before navigating
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        int gravity = Gravity.END;
        // The side menu opens from the end edge, so it is closed from the same edge before
        // navigating.
        drawerLayout.closeDrawer(gravity);

        Fragment aFragment = null;

        Fragment oldFrag = this.getSupportFragmentManager().findFragmentByTag(Integer.toString(itemId));
        if (oldFrag != null) {
            aFragment = oldFrag;
            if (aFragment.isVisible()) {
                return;
            }
        } else {
            // Exit disconnects chat, cancels sync matchmaking for a logout and leaves after 300
            // ms, without pushing a fragment.
            if (itemId == R.id.menu_exit) {
                LanravoModule.disconnectChat();
                LanravoModule.sendUserLogOutCancelSyncMatchmaking();

                // Exit with a short delay after disconnecting chat
                GameUtils.exitLanravoWithDelay(this, 300);
                return;

            } else if (itemId == R.id.menu_profile) {
                aFragment = new ProfileFragment();
            } else if (itemId == R.id.menu_account) {
                aFragment = new MyAccountFragment();
            } else if (itemId == R.id.menu_replay_beta) {
                aFragment = new ReplayBetaFragment();
            } else if (itemId == R.id.menu_help) {
                aFragment = new HelpFragment();
            } else if (itemId == R.id.menu_achievements) {
                aFragment = AchievementsFragment.newInstance(badgeCounts);
            } else if (itemId == R.id.menu_friends) {
                // In virtual-currency-only mode the Friends item creates no fragment, so no
                // navigation follows.
                if (!prefs.isVirtualCurrencyOnly()) {
                    aFragment = new FriendsFragment();
                }
            }

            this.mPushedFragments.add(aFragment);
        }

        if (aFragment != null) {

            // Clear the back stack and navigate to the selected fragment
            if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Pops synchronously from the first entry inclusive, which empties the back stack,
                // so the chosen screen sits directly above home.
                FragmentManager.BackStackEntry first = this.getSupportFragmentManager().getBackStackEntryAt(0);
                this.getSupportFragmentManager().popBackStackImmediate(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
            // Replaces the contents with the tagged fragment and adds a back stack entry named by
            // the item id.
            trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left, R.anim.slide_in_qtr_left, R.anim.slide_out_right).replace(R.id.contents_container, aFragment, Integer.toString(itemId));
            trans.addToBackStack(Integer.toString(itemId));
            trans.commit();
        }

    }

    private void navigateToHomeThenFragment(Fragment fragment) {
        this.navigateHome();
        if (fragment != null) {
            this.navigateTo(fragment);
        }
    }

    /**
     * Returns to the "home" entry and then switches the React home fragment to the requested tab.
     */
    public void navigateHomeToTab(ReactHomeFragment.Tab aTab) {
        // Resume home screen (fragments lead to home screen)

        popBackStackHome();

        ReactHomeFragment.switchToTab(aTab, false);
    }

    /**
     * Always opens the store tab of the home screen.
     */
    public void navigateToStore(final int storeTab) {
        navigateHomeToTab(ReactHomeFragment.Tab.STORE);
    }

    public void navigateHome() {
        this.navigateHomeToTab(ReactHomeFragment.Tab.HOME);
    }

    public void showMainTutorial() {
        // The tab tutorial starts in React, and pushed fragments are cleared so the tutorial is
        // not covered.
        LanravoModule.startTabTutorial();
        clearFragments();
    }

    /**
     * Returns home, shows a loading modal and, after 300 ms, pushes the replay screen on the UI
     * thread. With both player maps, the replay gets a two-player list in the order given.
     */
    public void gotoReplay(Match match, final ReadableMap playerOne, final ReadableMap playerTwo) {
        navigateHome();

        ProgressModalDialog.show(this.getSupportFragmentManager());

        // Dismiss the loading indicator and show the replay once the 300ms timer expires
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressModalDialog.dismiss(HomeActivity.this.getSupportFragmentManager());
                        if (playerOne != null && playerTwo != null) {
                            ArrayList<Player> list = new ArrayList<>();
                            list.add(Player.createFromReadableMap(playerOne));
                            list.add(Player.createFromReadableMap(playerTwo));
                            HomeActivity.this.navigateTo(WatchReplayFragment.newInstance(list, match));

                        } else {
                            HomeActivity.this.navigateTo(WatchReplayFragment.newInstance(match));
                        }
                    }
                });

            }
        }, 300);
    }

    public void presentShareView(String subject, String message, final String url, boolean flag) {
        // No share sheet opens when the screenshot cannot be taken.
        File screenshot = takeScreenshot();
        if (screenshot != null) {
            try {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The authority is the package name plus ".com.lanravo.fileprovider". A
                // FileProvider with that authority has to be declared for the app, or
                // getUriForFile throws.
                Uri screenshotUri = FileProvider.getUriForFile(HomeActivity.this, HomeActivity.this.getPackageName() + ".com.lanravo.fileprovider", screenshot);
                // The chooser gets the screenshot as a content URI with read permission, plus the
                // subject and message as extras.
                sharingIntent.setType("*/*");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sharingIntent, "Share image using"));
                screenshot.deleteOnExit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Both overloads ignore titles, so calls from fragments leave the activity title unchanged.
     */
    @Override
    public void setTitle(CharSequence aTitle) { }

    @Override
    public void setTitle(int titleId) { }

    @Override
    public void onBackPressed() {
        // Visible fragments that monitor the back button get the first chance to consume it.
        if (this.checkBackMonitors()) {
            // We handled it
            return;
        }

        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {

            // With only one entry left, this pop reveals the home screen, so React and the badge
            // are updated first.
            if (this.getSupportFragmentManager().getBackStackEntryCount() == 1) {
                homeActivityIsAppearing();
            }

            this.getSupportFragmentManager().popBackStack();

        } else if (sReactInstanceManager != null) {
            // With no fragment entries, back goes to React, which calls invokeDefaultOnBackPressed
            // if JS does not consume it.
            sReactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public void homeActivityIsAppearing() {
        LanravoModule.sendHomeScreenDidAppear();
        User user = LanravoUserPreferences.instance(HomeActivity.this).getUser();
        // Reloads the profile, and the drawer badges are refreshed only on success. A failure
        // changes nothing.
        ApiClient.getInstance(this).user().getUserProfile(user.getId(), new retrofit.Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                HomeActivity.this.mMenuDrawerFragment.updateBadgeCount();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }


    /**
     * Check if any fragments are monitoring the back button
     * @return true if a visible monitor handled the back press. false otherwise
     */
    private boolean checkBackMonitors() {
        List<Fragment> frags = this.getSupportFragmentManager().getFragments();
        // Walks from the last fragment in the list to the first, so later entries are asked before
        // earlier ones, and stops at the first one that consumes back.
        for (int i = frags.size() - 1; i >= 0; i--) {
            Fragment frag = frags.get(i);
            if (frag != null && frag.isVisible()) {
                if (frag instanceof BackStackMonitor) {
                    BackStackMonitor monitor = (BackStackMonitor)frag;
                    boolean bounce = monitor.onBackPressed();
                    if (bounce) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Shows a modal until the ad loads or fails. The delegate carries the React callback, and the
     * ad is requested for the current static home activity.
     */
    public void showInterstitialForAdUnit(String adUnit, com.facebook.react.bridge.Callback callback) {
        ProgressModalDialog.show(getSupportFragmentManager());
        MopubEventsDelegate delegate = new MopubEventsDelegate(this);
        delegate.callback = callback;
        AdProviderMoPub.displayAdForUnit(HomeActivity.sHomeActivity, adUnit, delegate);
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
        // Runs once, when React finishes loading: the welcome back check and any pending match
        // result both need a live context.
        sReactContextInitialized = true;

        Intent intent = this.getIntent();
        checkForWelcomeBack();
        checkForPlowIntent(intent);

        // The listener is removed after the first initialization, so later reloads do not repeat
        // these steps.
        sReactInstanceManager.removeReactInstanceEventListener(this);

        // Repeats the background setup that was skipped in onCreate because no context was active
        // then.
        setupBackground();
    }

    /// Sends the submitted match to react native as json
    @Subscribe
    public static void matchSubmitted(HashMap match) {

        if (match != null) {
            // GSON Object Mapper and emitter
            Gson gson = new GsonBuilder().serializeNulls().create();
            String json = gson.toJson(match);
            emitRCTDeviceEvent("DisplayMatchResults", json);
        }

    }

    /**
     * Needs the plow_type extra, a match, a stored user and a match manager. Otherwise it returns
     * without changes and leaves the extra in place for a later call.
     */
    private void checkForPlowIntent(Intent intent) {

        if (!intent.hasExtra("plow_type")) {
            return;
        }

        Match match = intent.getParcelableExtra("plow_match");

        if (match != null) {
            User user = LanravoUserPreferences.instance(this).getUser();
            if (user != null && mManager != null) {
                if (intent.getIntExtra("plow_type", 0) != 321) { // Plow_Abort = 321
                    String scoreString = intent.getStringExtra("score");
                    // The score extra is parsed as a decimal string, for example "1250.5". Any
                    // other plow_type value except the abort value submits this score.
                    BigDecimal score = new BigDecimal(scoreString);
                    if (mManager != null) {
                        mManager.submit(user, match, score);
                    }
                } else {
                    if (mManager != null) {
                        this.mManager.abort(user, match);
                    }
                }

                // The extra is removed once the match is handled, so the next resume or React
                // initialization does not submit it again.
                intent.removeExtra("plow_type");

                return;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only update the badge counts for the relevant keys
        if (key.equals("trophiesAwardedAmountSKZ")) {
            updateTrophyBadgeCount();
        }
        if (key.equals("unreadSupportMessagesCountSKZ")) {
            updateSupportMessageBadgeCount();
        }
    }

    @Override
    public void resetPasswordRequestSent() {
        // Confirms that the reset email was requested, using a single-button alert.
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false);
        dialog.show(getSupportFragmentManager());
    }

    /**
     * @return the screenshot file.  Returns null on failure to take screenshot.
     */
    private File takeScreenshot() {
        // Returns null on any failure. The bitmap is copied before the drawing cache is disabled,
        // because disabling it releases the cached bitmap. Files go to cacheDir/lanravo_images with
        // a "Lanravo" prefix and are written as JPEG at quality 90.
        try {
            View rootView = this.getWindow().getDecorView().getRootView();
            if (rootView != null) {

                rootView.setDrawingCacheEnabled(true);
                // Copies the drawing cache before it is disabled. A null cache makes createBitmap
                // throw, which the outer catch turns into a null return.
                Bitmap screenshot = Bitmap.createBitmap(rootView.getDrawingCache());
                rootView.setDrawingCacheEnabled(false);

                // Create a screenshot file
                File f;

                try {
                    File storedDirectory = new File(this.getApplicationContext().getCacheDir(), "lanravo_images");
                    if (!storedDirectory.exists()) {
                        storedDirectory.mkdirs();
                    }
                    // createTempFile picks a unique name, so earlier screenshots are never
                    // overwritten.
                    f = File.createTempFile("Lanravo", ".jpg", storedDirectory);

                } catch (Throwable e) {
                    e.printStackTrace();
                    return null;
                }

                FileOutputStream ostream = new FileOutputStream(f);
                screenshot.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                ostream.flush();
                ostream.close();

                return f;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    //region javascript communication hooks
    public FragmentManager getHomeFragmentManager() {
        return getSupportFragmentManager();
    }
    //endregion

    private retrofit.Callback<ReplaySettings> replaySettingsCallback() {

        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);

        // On success, the settings and the replay beta flag are stored globally. On failure, only
        // a log line is written.
        return new retrofit.Callback<ReplaySettings>() {
            public void success(ReplaySettings replaySettings, Response response) {
                ContraUtils.log(getClass().getSimpleName(), "d", "Got replay settings: " + replaySettings.toString());
                prefGlobal.updateReplaySettings(replaySettings);
                prefGlobal.setReplayBetaEnabled(replaySettings.getBetaEnabled());

            }

            public void failure(RetrofitError error) {
                ContraUtils.log(getClass().getSimpleName(), "d", "No response for replay settings");
            }
        };
    }

    /**
     * Request screen recording permission if it hasn't been granted yet, blocking until the user answers.
     */
    public void checkScreenRecordPermission() {

        // Prompts only on API 21 or later, when no permission was recorded and no result data is
        // stored. The caller blocks until the answer arrives, so it must not run on the main
        // thread, which shows the prompt.
        if (Build.VERSION.SDK_INT >= 21 && !mScreenRecordPermissionsAcquired && LanravoContext.getReplayResultData() == null) {
            mScreenRecordingSemaphore = new Semaphore(0);
            HomeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    MediaProjectionManager projectionManager = null;

                    // Media projection requires API 21 or later
                    Intent intent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        projectionManager =
                                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        intent = projectionManager.createScreenCaptureIntent();
                    }
                    // Starts the system screen-capture consent prompt. The result returns to
                    // onActivityResult under SCREEN_RECORDING_PERMISSION_CODE.
                    HomeActivity.this.startActivityForResult(intent, SCREEN_RECORDING_PERMISSION_CODE);
                }
            });
            mScreenRecordingSemaphore.acquireUninterruptibly();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Dispatches each result by request code: PayPal, billing, screen recording and a code
        // forwarded to React. Anything else goes to super.
        if (requestCode == PAY_PAL_REQUEST_ID) {
            sPayPalPackage.get().handleActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 32459) {
            // Results with this request code go to the billing package stored during the last
            // build.
            sBillingPackage.get().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == SCREEN_RECORDING_PERMISSION_CODE) {

            // In the case the user accepted the prompt, save the permission result to be used later.
            if (resultCode == Activity.RESULT_OK) {
                LanravoContext.setReplayPermissions(resultCode, data);
            }

            // Released whether or not the user accepted, so the thread blocked in
            // checkScreenRecordPermission always resumes.
            this.mScreenRecordingSemaphore.release();
        }
        else if(requestCode == 13002) {
            // This request code is passed to the React instance manager, which forwards it to its
            // modules.
            sReactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isTutorialExists() {
        LanravoPreferences preferences = LanravoPreferences.instance(this);
        // True when the server settings contain a tutorial image URL key, whatever its value.
        return preferences.getSettings().containsKey("tutorial_image_url");
    }


    public void updateTrophyBadgeCount() {

        // Posted to the UI thread because preference listeners and network callbacks may run
        // elsewhere.
        HomeActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                mMenuDrawerFragment.updateBadgeCount(); // Update menu item counts
            }
        });
    }

    public void updateSupportMessageBadgeCount() {

        HomeActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                mMenuDrawerFragment.updateBadgeCount(); // Update menu item counts
            }
        });
    }

    public void updateUnreadMessagesCountElements() {

        // Only the chat badge in the drawer is refreshed.
        HomeActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                mMenuDrawerFragment.updateChatBadgeCount();
            }
        });
    }

    /**
     * The icon badge is the sum of unread support messages and unclaimed trophies, for example 2
     * plus 3 gives 5. Support messages count as 0 when no user is stored.
     */
    private void updateAppBadgeCount() {
        int supportMessageCount = 0;
        int trophyCount = 0;
        if (mPrefs.getUser() != null) {
            supportMessageCount = mPrefs.getUser().getUnreadSupportMessageCount();
        }
        trophyCount = mPrefs.getUnclaimedTrophies();

        ApplicationBadgeManager.setAppBadgeCount(getApplicationContext(), supportMessageCount + trophyCount);
    }

    /**
     * Fetch the user's device contacts, and package for RCT accordingly.
     */
    public void fetchDeviceContacts(final com.facebook.react.bridge.Callback callback, ReactApplicationContext ctx) {
        // The callback is stored before the guard, so a call made during a fetch replaces the
        // callback that the running fetch invokes. The fetch runs on the caller's thread.
        mContactsCallback = callback;
        if (!mIsFetchingContacts) {
            mIsFetchingContacts = true;

            ContentResolver cr = ctx.getContentResolver();

            final HashMap<Long, ArrayList<String>> allPhoneNumbers = new HashMap<>();
            final HashMap<Long, ArrayList<String>> allEmails = new HashMap<>();
            final HashMap<Long, ArrayList<String>> finalPhoneNumbers = new HashMap<>();
            final HashMap<Long, ArrayList<String>> finalEmails = new HashMap<>();

            // Phones and emails are queried by raw contact id. The raw contacts cursor maps each
            // raw id to its aggregate contact id.
            Cursor allNumbersCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                               new String[] {ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DATA1},
                                               null, null, null);

            Cursor allEmailsCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA1},
                    null, null, null);

            Cursor allRawContactsCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID},
                    null, null, null);

            // Phone numbers are grouped per raw contact id, and null numbers are skipped.
            if (allNumbersCursor != null) {
                while (allNumbersCursor.moveToNext()) {
                    long contactRawId = allNumbersCursor.getLong(0);
                    String contactPhoneNumber = allNumbersCursor.getString(1);

                    if (contactPhoneNumber != null) {
                        ArrayList<String> currentContactPhoneNumbers = allPhoneNumbers.get(contactRawId);
                        if (currentContactPhoneNumbers == null) {
                            currentContactPhoneNumbers = new ArrayList<>();
                        }
                        currentContactPhoneNumbers.add(contactPhoneNumber);
                        allPhoneNumbers.put(contactRawId, currentContactPhoneNumbers);
                    }
                }
            allNumbersCursor.close();
            }

            // Emails are grouped per raw contact id the same way.
            if (allEmailsCursor != null) {
                while (allEmailsCursor.moveToNext()) {
                    long contactRawId = allEmailsCursor.getLong(0);
                    String contactEmail = allEmailsCursor.getString(1);

                    if (contactEmail != null) {
                        ArrayList<String> currentContactEmails = allEmails.get(contactRawId);
                        if (currentContactEmails == null) {
                            currentContactEmails = new ArrayList<>();
                        }
                        currentContactEmails.add(contactEmail);
                        allEmails.put(contactRawId, currentContactEmails);
                    }
                }
            allEmailsCursor.close();
            }

            // Merge the numbers and emails of all raw contacts into their aggregate contact
            if (allRawContactsCursor != null) {
                while (allRawContactsCursor.moveToNext()) {
                    long rawContactRowId = allRawContactsCursor.getLong(0);
                    long contactId = allRawContactsCursor.getLong(1);

                    ArrayList<String> currentNumbers = allPhoneNumbers.get(rawContactRowId);
                    ArrayList<String> currentEmails = allEmails.get(rawContactRowId);

                    ArrayList<String> endNumbers = finalPhoneNumbers.get(contactId);
                    ArrayList<String> endEmails = finalEmails.get(contactId);

                    // Raw contacts 7 and 8 belonging to contact 3, with numbers A and B, give
                    // contact 3 the list [A, B].
                    if (currentNumbers != null) {
                        if (endNumbers == null) {
                            finalPhoneNumbers.put(contactId, currentNumbers);
                        } else {
                            endNumbers.addAll(currentNumbers);
                            finalPhoneNumbers.put(contactId, endNumbers);
                        }
                    }

                    if (currentEmails != null) {
                        if (endEmails == null) {
                            finalEmails.put(contactId, currentEmails);
                        } else {
                            endEmails.addAll(currentEmails);
                            finalEmails.put(contactId, endEmails);
                        }
                    }
                }
                allRawContactsCursor.close();
            }

            Cursor allContacts = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            final ArrayList<Contact> contacts = new ArrayList<>();

            if (allContacts != null) {
                while (allContacts.moveToNext()) {

                    // The contact id is read as text and looked up as a Long, matching the keys of
                    // the merged maps.
                    final String contactId = allContacts.getString(0);
                    final ArrayList<String> phoneNumbers = finalPhoneNumbers.get(Long.valueOf(contactId));
                    final ArrayList<String> emails = finalEmails.get(Long.valueOf(contactId));

                    String fullName = allContacts.getString(1);
                    // Splits on single spaces: "A B C" gives first name "A" and last name "C", a
                    // single word gives an empty last name, and a null name gives an empty first
                    // name.
                    String[] nameParts = (fullName != null) ? fullName.split(" ") : new String[]{""};
                    String firstName = nameParts[0];
                    String lastName = (nameParts.length > 1) ? nameParts[nameParts.length - 1] : "";

                    final Contact contact = Contact.createContact(
                            fullName,
                            firstName,
                            lastName,
                            (phoneNumbers == null) ? null : phoneNumbers.toArray(new String[phoneNumbers.size()]),
                            (emails == null) ? null : emails.toArray(new String[emails.size()]),
                            contactId);
                    contacts.add(contact);
                }
                allContacts.close();
            }

            // The whole list is converted to a React array once, after every cursor has been read.
            final WritableArray contactsReactMap = Contact.asWritableArray(contacts);

            // The guard is cleared before the callback runs, so the callback may start a new
            // fetch.
            mIsFetchingContacts = false;
            if (mContactsCallback != null) {
                // Follows the React callback convention of a null error first and the contacts
                // array second.
                mContactsCallback.invoke(null, contactsReactMap);
            }
        }
    }

    public void sendLocalNotification(String title, String body) {
        // Tapping the notification relaunches this activity with the local notification flag.
        Intent intent = new Intent(this, HomeActivity.class);

        // Marks the intent as coming from a tapped local notification
        intent.putExtra("SYNC_LOCAL_NOTIFICATION", true);

        // Use a unique request code so this pending intent doesn't replace an older one
        int requestCode = (int)(System.currentTimeMillis() & 0xfffffff);

        // The request code is the low 28 bits of the current time in milliseconds, so each
        // notification gets its own pending intent.
        PendingIntent onPressIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Drawable icon = getPackageManager().getApplicationIcon(getApplicationInfo());
        // Drawn into a bitmap, since the icon may be an adaptive or vector drawable
        Bitmap bitmapIcon = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(bitmapIcon);
        icon.setBounds(0, 0, iconCanvas.getWidth(), iconCanvas.getHeight());
        icon.draw(iconCanvas);

        // High priority with the default sound. Auto-cancel removes the notification when it is
        // tapped, and the big text style shows the whole body.
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(onPressIntent)
                .setSmallIcon(R.drawable.search_icon)
                .setLargeIcon(bitmapIcon)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body))
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_SOUND)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Always posted with id 0, so a new local notification replaces one that is still shown.
        notificationManager.notify(0, notification);
    }

    /**
     * "close" closes the drawer and any other value opens it. The drawer is looked up through the
     * static home activity and changed on the UI thread.
     */
    public void toggleSideMenuDrawer(String toggle) {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        final DrawerLayout sideMenuDrawerLayout = (DrawerLayout) homeActivity.findViewById(R.id.drawer_layout);
        if (sideMenuDrawerLayout != null){
            runOnUiThread(new Runnable() {
                public void run() {
                    if (toggle.equals("close")) {
                        sideMenuDrawerLayout.closeDrawer(Gravity.END);
                    } else {
                        sideMenuDrawerLayout.openDrawer(Gravity.END);
                    }
                }
            });
        }
    }

    public boolean isHomeScreenMounted() {
        return mIsHomeScreenMounted;
    }

    /**
     * Stores the current chat room name through the controller implementation's static setter.
     */
    public static void setCurrentChatRoomName(final String roomName) {
        HomeActivityControllerImpl.setChatRoom(roomName);
    }

    /**
     * Implemented by the object injected in onCreate. setActivity must be called before the other
     * methods, because onCreate calls it first.
     */
    public interface Controller {
        void setActivity(HomeActivity activity);

        void setupSystemUiVisibility(String model);

        void setInitialUiVisibility(String model);

        void handlePushMessageDeepLink(PushMessage pushMessage);

        void handlePendingPushMessageDeepLink();

        void onPushAvailable(PushMessage aPush);

        void onChatClientConnectionChanged(boolean isConnected);

        void handlePushNotifications();

        String getChatRoom(PushMessage pushMessage);

        void clearPushNotifications();

        void handleStoredNotifications();
    }
}
