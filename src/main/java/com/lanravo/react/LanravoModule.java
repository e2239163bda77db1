/*
 * Bridges the React Native JavaScript layer and the native Android app in both directions. JS
 * calls the @ReactMethod methods, which mostly forward to the current HomeActivity, preferences,
 * API clients or trackers and answer through Callbacks. The static send and push methods go the
 * other way, emitting device events to JS through the module kept in sInstance, so they depend on
 * a module having been built. Some features keep state between calls: a pending save-account
 * completion set by displaySaveAccountFlow and consumed from JS, an interstitial delegate created
 * by beginLoadingInterstitialForAdUnit and used by displayPreloadedInterstitialIfLoaded, and a
 * synced key-value dataset that syncCognitoValues must open before it is read or written.
 * showCoinShower loads a currency image and, once it arrives, animates a burst of coin views along
 * curved paths over the activity's root layout.
 */
package com.lanravo.react;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.com.vizir.rn.paypal.PayPal;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Device;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MopubPreloadInterstitialDelegate;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.tracking.LanravoIdentityProvider;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ExtraDimensionsModule;
import com.lanravo.util.GameSetting;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.deeplink.DeepLinkHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registered under the name returned by getName, which is how JS reaches it as a native module.
 */
public class LanravoModule extends ReactContextBaseJavaModule {

    /**
     * Log tag used by the image-loading target below.
     */
    public static final String TAG = "LANRAVO_MODULE";

    // Keys used in getConstants
    private static final String SERVER_URL = "SERVER_URL";
    public static final String CUSTOM_THEME_URL = "CUSTOM_THEME_URL";
    public static final String LOCALE = "Locale";
    public static final String APP_KEY = "App";
    public static final String GAME_ID = "GameId";
    public static final String APP_NAME = "Name";
    public static final String ICON_PATH = "IconPath";
    public static final String ORIENTATION = "Orientation";
    public static final String OTA_BASE_PACKAGE_URL = "OTA_BASE_PACKAGE_URL";
    /**
     * Style key for the currency image the coin shower loads; also named in the load-failure log.
     */
    static final String PRACTICE_CURRENCY_ICON_KEY = "practiceCurrencyFullIconLargeURI";

    /**
     * The three key and event-name pairs below form the nested map getConstants exposes under this
     * key; trackEvent compares its argument against the *_EVENT values.
     */
    public static final String KOCHAVA = "Kochava";
    public static final String IDENTITY_LINK = "IdentityUserId";
    public static final String IDENTITY_LINK_EVENT = "lanravo_userId";

    public static final String DEPOSIT = "Deposit";
    public static final String DEPOSIT_EVENT = "deposit";

    public static final String VIRTUAL_PURCHASE = "VirtualPurchase";
    public static final String VIRTUAL_PURCHASE_EVENT = "virtual_purchase";

    /**
     * Event name emitted by disconnectChat through HomeActivity rather than through this module's
     * own context.
     */
    private static final String DISCONNECT_CHAT = "DisconnectChat";

    /**
     * Compared with the stored orientation in the coin animation to pick which way each coin's
     * curve bends.
     */
    private static final String LANDSCAPE = "landscape";

    //Whether the user clicked on a deeplink during this interstitial. Reset before every preloaded interstitial is displayed.
    private static boolean userDidDeepLink = false;
    /**
     * Most recently constructed module, used by the static emitters to reach a React context; null
     * before construction and after that module's teardown.
     */
    private static LanravoModule sInstance;
    /**
     * Written on the UI thread by beginLoadingInterstitialForAdUnit and read there by
     * displayPreloadedInterstitialIfLoaded; null until the first preload.
     */
    private MopubPreloadInterstitialDelegate mMopubDelegate;
    private LanravoPicassoTarget mTarget;
    private AccountAuthController authController;

    public static LanravoModule getInstance() {
        return sInstance;
    }

    /**
     * Completion waiting for the JS save-account flow: set by displaySaveAccountFlow, cleared once
     * it runs or when JS discards it. Only one is held, so a second display before completion
     * replaces the first.
     */
    private SaveAccountFlowListener saveAccountFlowCompletion;

    /**
     * Supplied by the native caller of displaySaveAccountFlow to learn that the JS flow finished.
     */
    public interface SaveAccountFlowListener {
        void invokeCompletion();
    }

    /**
     * Each new module replaces sInstance, so the static emitters talk to the most recently built
     * one.
     */
    public LanravoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        authController = AccountAuthController.getInstance(getReactApplicationContext());
        sInstance = this;
    }

    @Override
    public String getName() {
        return "LanravoModule";
    }

    @ReactMethod
    public void getUserId(Callback errorCallback, Callback successCallback) {
        // Answers only through successCallback, passing the id exactly as the preferences return
        // it.
        LanravoPreferences prefs = LanravoPreferences.instance(getReactApplicationContext());
        String userId = prefs.getCurrentUserId();
        successCallback.invoke(userId);
    }

    @Override
    public Map<String, Object> getConstants() {
        // Builds the map JS sees as this module's constants: server URL, language code (e.g. "en",
        // not the display name getLocale returns), OTA base URL, theme URL, an App sub-map and the
        // event-name sub-map. Values are read from preferences and resources at call time.
        final ReactApplicationContext context = getReactApplicationContext();
        final LanravoPreferences lanravoPrefs = LanravoPreferences.instance(context);
        HashMap<String, Object> constants = new HashMap<>();
        constants.put(SERVER_URL, lanravoPrefs.getLanravoGameUrl());
        constants.put(LOCALE, Locale.getDefault().getLanguage());

        String otaBasePackageUrl = lanravoPrefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        constants.put(OTA_BASE_PACKAGE_URL, otaBasePackageUrl);
        constants.put(CUSTOM_THEME_URL, LanravoStyleManager.getCustomThemeUrl(context));
        // App Info
        HashMap<String, Object> app = new HashMap<>();
        Resources res = context.getResources();
        app.put(APP_NAME, getAppLabel(context));
        // A zero icon id means no icon is declared, so IconPath is left out instead of asking
        // Resources for a name that does not exist.
        int iconId = context.getApplicationInfo().icon;
        if (iconId != 0) {
            // getResourceName returns "package:type/entry"; keeping the part after the last colon
            // turns "com.example:mipmap/ic_launcher" into "mipmap/ic_launcher".
            String[] iconNameParts = res.getResourceName(iconId).split(":");
            app.put(ICON_PATH, iconNameParts[iconNameParts.length - 1]);
        }
        // Orientation is the same stored value the coin animation compares with "landscape".
        app.put(GAME_ID, lanravoPrefs.getGameId());
        app.put(ORIENTATION, lanravoPrefs.getOrientation());
        constants.put(APP_KEY, app);

        // Kochava
        HashMap<String, String> kochava = new HashMap<>();
        // JS reads these to get event names, e.g. the Deposit entry yields "deposit", the name
        // trackEvent routes on.
        kochava.put(IDENTITY_LINK, IDENTITY_LINK_EVENT);
        kochava.put(DEPOSIT, DEPOSIT_EVENT);
        kochava.put(VIRTUAL_PURCHASE, VIRTUAL_PURCHASE_EVENT);
        constants.put(KOCHAVA, kochava);

        return constants;

    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();

        // Clears the shared pointer only if it still refers to this module, so tearing down an
        // older module cannot wipe out a newer one that has already replaced it.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * Looks up this package's own ApplicationInfo and returns its label; when the package lookup
     * fails the result is "Unknown".
     */
    public static String getAppLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
    }

    /**
     * Emits DisplayTicketz with an empty-string payload through the live instance.
     */
    public static void pushTicketzOTA() {
        LanravoModule instance = getInstance();
        instance.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("DisplayTicketz", "");
    }

    /**
     * Emits ProfileWasUpdated with an empty-string payload through the live instance.
     */
    public static void pushPlayerProfileOTA() {
        LanravoModule instance = getInstance();
        instance.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ProfileWasUpdated", "");
    }

    /**
     * Goes through HomeActivity's emitter, so it does not depend on sInstance.
     */
    public static void disconnectChat() {
        HomeActivity.emitRCTDeviceEvent(DISCONNECT_CHAT, "");
    }

    public static void switchToTab(String tab) {
        // Sends only when a module exists, its context is set and a JS runtime is active;
        // otherwise the tab request is dropped without notice.
        if (getInstance() != null && getInstance().getReactApplicationContext() != null && getInstance().getReactApplicationContext().hasActiveCatalystInstance()) {
            getInstance().getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("switchToTab", tab);
        }
    }

    /**
     * Like the emitters that follow, returns silently when there is no module or context, then
     * emits a named event, here with a null payload.
     */
    public static void updateUser() {
        LanravoModule instance = getInstance();
        if (instance == null || instance.getReactApplicationContext() == null) {
            return;
        }

        instance.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("UpdateUserSummary", null);
    }

    public static void startTabTutorial() {
        LanravoModule instance = getInstance();
        if (instance == null || instance.getReactApplicationContext() == null) {
            return;
        }

        instance.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("startTabTutorial", null);
    }

    public static void sendUserLogOutEvent() {
        LanravoModule instance = getInstance();
        if (instance == null || instance.getReactApplicationContext() == null) {
            return;
        }

        instance.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("UserHasChanged", null);
    }

    public static void sendHomeScreenDidAppear() {
        LanravoModule instance = getInstance();
        if (instance == null || instance.getReactApplicationContext() == null) {
            return;
        }

        instance.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("HomeScreenDidAppear", null);
    }

    /**
     * The stored sync-notification text is cleared through setLocalNotificationListener before the
     * context check, so that happens, along with that method's stopped-activity check, even when
     * no event can be sent; CancelMatchmaking is emitted only when a context exists.
     */
    public static void sendUserLogOutCancelSyncMatchmaking() {
        LanravoModule instance = getInstance();
        if (instance == null) {
            return;
        }

        instance.setLocalNotificationListener(null, null);

        if (instance.getReactApplicationContext() == null) {
            return;
        }

        instance.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("CancelMatchmaking", null);
    }

    /**
     * The caller's map becomes the event payload as it is.
     */
    public static void sendShowPlayerDetails(WritableMap map) {
        LanravoModule instance = getInstance();
        if (instance == null || instance.getReactApplicationContext() == null) {
            return;
        }

        instance.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ShowPlayerDetails", map);
    }

    /**
     * Wraps the flag in a one-key map, e.g. {shouldSuspend: true}, before emitting.
     */
    public static void suspendHomeScreenState(boolean shouldSuspend) {

        LanravoModule instance = getInstance();
        if (instance == null || instance.getReactApplicationContext() == null) {
            return;
        }

        WritableMap payload = Arguments.createMap();
        payload.putBoolean("shouldSuspend", shouldSuspend);

        instance.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("suspendHomeScreenState", payload);
    }

    /**
     * Writes true for three tutorial-viewed flags into the "lanravo" preferences file, so those
     * tutorials count as already seen. commit writes synchronously, so the flags are stored when
     * this returns.
     */
    public static void resetTutorialsForLogin(Context context) {

        SharedPreferences reactNativePrefs = context.getSharedPreferences("lanravo", Context.MODE_PRIVATE);
        SharedPreferences.Editor reactNativePrefsEditor = reactNativePrefs.edit();

        reactNativePrefsEditor.putBoolean("SKZFTUEMatchStreamTutorialViewed", true);
        reactNativePrefsEditor.putBoolean("SKZFTUETabTutorialViewed", true);
        reactNativePrefsEditor.putBoolean("@@@FTUE@@@hasSeenStoreTutorialSKZ", true);

        reactNativePrefsEditor.commit();

    }

    /**
     * Stores the completion on the live instance before emitting DisplaySaveAccountFlow with the
     * three prop maps, so JS can later run it through executeStoredSaveAccountFlowCompletion. With
     * no instance or context nothing is stored and the completion is never run.
     */
    public static void displaySaveAccountFlow(WritableMap ageVerify, WritableMap saveAccount, WritableMap emailVerify, SaveAccountFlowListener completion) {
        LanravoModule instance = getInstance();

        if (instance == null || instance.getReactApplicationContext() == null) {
            return;
        }

        instance.saveAccountFlowCompletion = completion;

        WritableMap payload = Arguments.createMap();

        payload.putMap("emailVerifyProps", emailVerify);
        payload.putMap("saveAccountProps", saveAccount);
        payload.putMap("ageVerifyProps", ageVerify);

        instance.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("DisplaySaveAccountFlow", payload);
    }
	
	@ReactMethod
    public void clearStoredSaveAccountFlowCompletion() {
        LanravoModule instance = getInstance();
        if (instance == null || instance.saveAccountFlowCompletion == null) {
            return;
        }
        instance.saveAccountFlowCompletion = null;
    }

    /**
     * This method exists as a mechanism for the JS signup/login flow to invoke the SaveAccountFlowCompletion method when the flow completes.
     * 
     */
    @ReactMethod
    public void executeStoredSaveAccountFlowCompletion(Callback callback) {
        // Runs the stored completion at most once: it is cleared after running, so a second call
        // answers false, and JS learns from the boolean whether anything ran. If invokeCompletion
        // throws, the field stays set and the callback is not invoked.
        LanravoModule instance = getInstance();
        if (instance == null || instance.saveAccountFlowCompletion == null) {
            callback.invoke(false);
            return;
        }
        instance.saveAccountFlowCompletion.invokeCompletion();
        instance.saveAccountFlowCompletion = null;
        callback.invoke(true);
    }

    /**
     * Switches the soft input mode of the home activity's window.
     * @param toggle True to resize the window for the soft keyboard, false to leave it unadjusted.
     */
    @ReactMethod
    public void setEnabledKeyboardManager(final boolean toggle) {
        // React methods run off the UI thread, so the window change is posted to it; a
        // HomeActivity must exist when the runnable runs.
        UiThreadUtil.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (toggle) {
                            HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } else {
                            HomeActivity.getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        }
                    }
                });
    }

    /**
     * Restarts the input method for the view with the given tag.
     */
    @ReactMethod
    public void resetUnderlyingTextInput(final int tag) {
        // A UIBlock runs on the UI thread after the UI operations queued before it, which is when
        // the tag can be resolved to its native view.
        UIManagerModule uiManager = getReactApplicationContext().getNativeModule(UIManagerModule.class);
        uiManager.addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                InputMethodManager imm = (InputMethodManager) HomeActivity.getHomeActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.restartInput(nativeViewHierarchyManager.resolveView(tag));
                }
            }
        });
    }

    @ReactMethod
    public void doesFileExistAtPath(String path, Callback callback) {
        Resources res = getReactApplicationContext().getResources();
        path = path.replace(".png", "");
        path = path.replace("@2x", "");
        path = path.replace("_SKZ", "");
        int id = res.getIdentifier(path, "drawable", getReactApplicationContext().getPackageName());
        callback.invoke(id != 0, path);
    }

    @ReactMethod
    public void showFragment(String fragmentName) {
        try {
            Class.forName("com.lanravo.react." + fragmentName + "Fragment");
        } catch (ClassNotFoundException e) {
            ContraUtils.log(this.getClass().getSimpleName(), "d", "ClassNotFoundException");
        }
    }

    @ReactMethod
    public void showFAQWithPageTitle(String pageTitle) {
        // The title is set before navigation so the fragment opens on that page; nothing happens
        // if no HomeActivity is present.
        FAQFragment fragment = new FAQFragment();
        fragment.setInitialPageTitle(pageTitle);
        if (HomeActivity.getHomeActivity() != null)
            HomeActivity.getHomeActivity().navigateTo(fragment);
    }

    @ReactMethod
    public void gotoDestination(String destination, ReadableMap frame, ReadableMap state) {
        if (HomeActivity.getHomeActivity() != null)
            HomeActivity.getHomeActivity().gotoDestination(destination, frame, state);
    }

    @ReactMethod
    public void gotoHome() {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().gotoHome();
        }
    }

    @ReactMethod
    public void gotoLeague() {
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
        }
    }

    @ReactMethod
    public void gotoReplay(ReadableMap matchRecord, ReadableMap playerOne, ReadableMap playerTwo) {
        // Converts the JS record into the Match model; the two player maps are passed on
        // unconverted.
        final Match match = Match.createFromReadableMap(matchRecord);

        if (HomeActivity.getHomeActivity() != null)
            HomeActivity.getHomeActivity().gotoReplay(match, playerOne, playerTwo);
    }

    @ReactMethod
    public void presentShareView(String shareText, String imageUrl, String linkUrl, boolean debugMode) {
        if (HomeActivity.getHomeActivity() != null)
            HomeActivity.getHomeActivity().presentShareView(shareText, imageUrl, linkUrl, debugMode);
    }

    @ReactMethod
    public void showPromoCodeGrantedCongrats(ReadableMap promoCode) {
        if (HomeActivity.getHomeActivity() != null)
            HomeActivity.getHomeActivity().showPromoCodeCongrats(promoCode);
    }

    @ReactMethod
    public void displayWelcomeBackResults(ReadableArray matches, ReadableMap prizes) {
        // Converts each JS match record in order, then fills a summary event from the prizes map,
        // cashPrize as a double and zPrize and ticketzPrize as ints, and posts it on SingletonBus
        // for its subscribers.
        ArrayList<Match> modelMatches = new ArrayList<>();

        for (int i = 0; i < matches.size(); ++i) {
            Match match = Match.createFromReadableMap(matches.getMap(i));

            modelMatches.add(match);
        }

        MatchSummaryEvent event = new MatchSummaryEvent();

        event.totalCash = prizes.getDouble("cashPrize");
        event.totalZ = prizes.getInt("zPrize");
        event.totalTicketz = prizes.getInt("ticketzPrize");

        event.matches = modelMatches;

        SingletonBus.INSTANCE.post(event);
    }

    @ReactMethod
    public void getLocale(Callback callback) {
        // Returns the language's display name in the default locale, e.g. "English", unlike
        // getConstants, which exposes the code "en".
        Locale locale = Locale.getDefault();
        String languageName = locale.getDisplayLanguage();
        callback.invoke(languageName);
    }

    @ReactMethod
    public void getISOCountries(Callback callback) {
        // Sorts codes by the country names shown in the current locale, using a Collator so the
        // order follows that locale's rules rather than raw character codes.
        String[] countriesIsoCode = Locale.getISOCountries();
        List<String> countriesIsoCodeList = new ArrayList<String>();
        Collections.addAll(countriesIsoCodeList, countriesIsoCode);
        final Collator collator = Collator.getInstance();
        Collections.sort(countriesIsoCodeList, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return collator.compare(new Locale("", a).getDisplayCountry(), new Locale("", b).getDisplayCountry());
            }
        });

        // US is moved to the front, and the other codes stay sorted by their display names. If US
        // were absent, add would still put it first.
        countriesIsoCodeList.remove("US");
        // With a String argument, remove(Object) is the overload chosen, so it drops the "US"
        // element rather than an index.
        countriesIsoCodeList.add(0, "US");

        // The result holds two views of the same data: listSortedByName has display names in the
        // order above, the US name first, and countries maps each code to its name, e.g. "DE" to
        // "Germany" in an English locale.
        WritableMap countryDictionary = Arguments.createMap();

        WritableArray listSortedByName = Arguments.createArray();
        WritableMap displayCountryByCode = Arguments.createMap();
        for (int i = 0; i < countriesIsoCodeList.size(); i++) {

            Locale locale = new Locale("", countriesIsoCodeList.get(i));
            listSortedByName.pushString(locale.getDisplayCountry());
            // getCountry gives back the code the Locale was built from, so the map keys are the
            // ISO country codes.
            displayCountryByCode.putString(locale.getCountry(), locale.getDisplayCountry());
        }
        countryDictionary.putArray("listSortedByName", listSortedByName);
        countryDictionary.putMap("countries", displayCountryByCode);

        callback.invoke(countryDictionary);
    }

    @ReactMethod
    public void updateUserBalance(double cashBalance, int zBalance, double ticketzBalance) {
        // Reads the cached user, overwrites the cash and Z balances and writes it back; requires a
        // live HomeActivity.
        LanravoUserPreferences prefs = HomeActivity.getHomeActivity().prefs();
        User user = prefs.getUser();
        user.setCashBalance(cashBalance);
        user.setZBalance(zBalance);
        prefs.updateUser(user);
    }

    @ReactMethod
    public void resetLocationManager(final Callback callback) {
        // The runnable given to startLocationUpdates can fire more than once; a React Callback may
        // be invoked only once and throws on a repeat, which the catch absorbs. The log call
        // formats the enabled flag with %B, giving TRUE or FALSE.
        final LocationUtils utils = new LocationUtils(getReactApplicationContext());
        ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("Location: %B", utils.isLocationManagerEnabled()));
        utils.startLocationUpdates(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    try {
                        callback.invoke(utils.isLocationManagerEnabled());
                    } catch (java.lang.RuntimeException e) {
                        ContraUtils.log(getClass().getSimpleName(), "i", "Ignoring exception due to double callback invocation");
                    }
                }
            }
        });
    }

    @ReactMethod
    public void showInterstitialForAdUnit(String adUnit, Callback callback) {
        if (HomeActivity.getHomeActivity() != null)
            HomeActivity.getHomeActivity().showInterstitialForAdUnit(adUnit, callback);
    }

    @ReactMethod
    public void trackEvent(String eventType, String value) {
        // Routes by event name: deposit and virtual_purchase go to their own tracker calls, and
        // every other name, lanravo_userId included, is sent as an identity-link event.
        if (eventType.equals(DEPOSIT_EVENT)) {
            TrackManager.sendDepositAmountEvent(value);
        } else if (eventType.equals(VIRTUAL_PURCHASE_EVENT)) {
            TrackManager.sendVirtualPurchaseEvent(value);
        } else {
            TrackManager.sendIdentityLinkEvent(value);
        }

    }

    @ReactMethod
    public void updateNativeUser() {
        updateNativeUserWithRetryCount(0);
    }

    /**
     * Shows the progress dialog, fetches the current user and stores it. A failure with retryCount
     * below 3 starts another attempt, so counting the first call as 0 there are at most four
     * requests; each attempt shows the dialog and each response, success or failure, dismisses it.
     */
    public void updateNativeUserWithRetryCount(final int retryCount) {
        ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
        final Activity activity = HomeActivity.getHomeActivity();
        ApiClient.getInstance(activity).user().getUser(new retrofit.Callback<User>() {
            @Override
            public void success(User user, Response response) {
                ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());

                LanravoUserPreferences.instance(activity).updateUser(user);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (retryCount < 3) {
                    updateNativeUserWithRetryCount(retryCount + 1);
                }

                ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
            }
        });
    }

    @ReactMethod
    public void fetchDynamicDeviceInfo(Callback callback) {
        // Collects device info fresh on each call and returns it as a map.
        Device device = Device.getDevice(getReactApplicationContext());
        WritableMap map = device.getMap();
        callback.invoke(map);
    }

    @ReactMethod
    public void getDeviceContacts(final Callback callback) {
        (new Thread() {
            public void run() {
                Looper.prepare();
                HomeActivity.getHomeActivity().fetchDeviceContacts(callback, getReactApplicationContext());
            }
        }).start();
    }

    @ReactMethod
    public void beginLoadingInterstitialForAdUnit(String adUnit) {
        // Both steps run on the UI thread in this order, so the previous ad is released before a
        // new load begins.
        HomeActivity.getHomeActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Free any interstitial ads that were already dispatched
                AdProviderMoPub.onDestroy();
                // The new delegate replaces the old one and is the one
                // displayPreloadedInterstitialIfLoaded later calls.
                mMopubDelegate = new MopubPreloadInterstitialDelegate(HomeActivity.getHomeActivity());
                AdProviderMoPub.displayAdForUnit(HomeActivity.getHomeActivity(), adUnit, mMopubDelegate);
            }
        });
    }

    @ReactMethod
    public void displayPreloadedInterstitialIfLoaded(final Callback callback) {

        // Resets the deep-link flag, then answers false at once if there is no interstitial or no
        // delegate; otherwise the answer waits until the delegate calls back and is the flag's
        // value at that moment.
        HomeActivity.getHomeActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                userDidDeepLink = false;

                if (AdProviderMoPub.mInterstitial != null) {
                    if (mMopubDelegate != null) {
                        mMopubDelegate.displayInterstitialIfLoaded(new Callback() {
                            @Override
                            public void invoke(Object... args) {
                                //Invoke the callback with either true / false based on whether the user clicked the widget or not
                                callback.invoke(userDidDeepLink);
                            }
                        });
                    } else {
                        callback.invoke(false);
                    }
                } else {
                    callback.invoke(false);

                }
            }
        });
    }

    @ReactMethod
    public void showCoinShower(ReadableMap params) {
        // Does nothing when no HomeActivity exists; otherwise image loading starts on the UI
        // thread.
        final HomeActivity activity = HomeActivity.getHomeActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadImage(activity, params);
                }
            });
        }
    }

    private void loadImage(HomeActivity activity, ReadableMap params) {
        if (activity != null) {
            // Looks up the currency image URI by style key; the bitmap goes to the shared target,
            // whose onBitmapLoaded starts the animation with these params.
            Uri uri = LanravoStyleManager.getImageUri(PRACTICE_CURRENCY_ICON_KEY, activity, false);

            Picasso.with(activity)
                    .load(uri)
                    .into(LanravoPicassoTarget.instance(activity, params, uri));
        }
    }

    /**
     * Picasso keeps only a weak reference to a Target, so this one is held in a static field;
     * without it the target could be collected before the image arrives and the animation would
     * never start. It carries the activity, params and URI the callbacks need.
     */
    private static class LanravoPicassoTarget implements Target {

        private static LanravoPicassoTarget instance;

        private HomeActivity activity;
        private ReadableMap params;
        private Uri uri;

        private LanravoPicassoTarget(HomeActivity activity, ReadableMap params, Uri uri) {
            this.activity = activity;
            this.params = params;
            this.uri = uri;
        }

        public static Target instance(HomeActivity activity, ReadableMap params, Uri uri) {
            // A new target is made only when the activity or the image URI changes; otherwise the
            // cached one is handed back to Picasso with this call's params.
            if (instance == null || instance.activity != activity || !instance.uri.equals(uri)) {
                instance = new LanravoPicassoTarget(activity, params, uri);
            }
            // params are refreshed even when the target is reused, so a load still pending
            // animates with the latest call's params.
            instance.params = params;
            return instance;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Picasso calls this on the main thread, where the coin views can be created and
            // added.
            ContraUtils.log(TAG, "d", "Picasso onBitmapLoaded: " + bitmap);

            executeCoinShowAnimation(params, bitmap, activity);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // On failure only logs; no coins are shown.
            ContraUtils.log(TAG, "e", "Picasso Unable to fetch image for " + LanravoModule.PRACTICE_CURRENCY_ICON_KEY);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            ContraUtils.log(TAG, "d", "Picasso loading: " + uri);
        }
    }

    /**
     * Converts the JS dp coordinates to pixels with the display density, then adds count
     * ImageViews to the root frame and animates each along its own quadratic curve from a jittered
     * start to a shared end point, scaling up, then down, and fading out before removal. Any
     * exception stops building further coins; those already started keep animating.
     */
    private static void executeCoinShowAnimation(final ReadableMap params, Bitmap chosenCoinBitmap, final HomeActivity activity) {
        try {
            WindowManager wm = activity.getWindowManager();
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            Random r = new Random();
            ReadableMap endSizeParam = params.getMap("endSize");
            // End width in pixels: width 20 at density 2.0 gives 40.
            double endSizeParamWidth = endSizeParam.getDouble("width") * dm.density;

            // Coins are drawn inside this frame layout, and setX and setY place them in its
            // coordinates.
            final FrameLayout animationParentView = (FrameLayout) HomeActivity.getHomeActivity().findViewById(R.id.frame_parent_layout);

            ReadableMap startPointMap = params.getMap("startPoint");
            // Start point in pixels, truncated to ints: x 100, y 200 at density 2.0 become (200,
            // 400).
            final Point startPoint = new Point((int) (startPointMap.getDouble("x") * dm.density), (int) (startPointMap.getDouble("y") * dm.density));

            ReadableMap endPointMap = params.getMap("endPoint");

            ExtraDimensionsModule dimensionsModule = activity.getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(ExtraDimensionsModule.class);
            Map<String, Object> dimensions = dimensionsModule.getConstants();

            // The cast throws if the entry is missing or not a Float, which the outer catch
            // absorbs.
            float statusBarHeight = ((Float) dimensions.get("STATUS_BAR_HEIGHT")).floatValue();
            // The end point is moved left by the end width and up by both the end width and the
            // status-bar height: x 150 at density 2.0 with end width 40 gives 300 - 40 = 260.
            final Point endPoint = new Point((int) (endPointMap.getDouble("x") * dm.density - endSizeParamWidth), (int) (endPointMap.getDouble("y") * dm.density - statusBarHeight - endSizeParamWidth));

            //Use the requested coin count capped at 10, otherwise a random count from 5 to 10
            int count = 0;
            if (params.hasKey("coinCount") && params.getType("coinCount").equals(ReadableType.Number)) {
                count = params.getInt("coinCount");
                count = Math.min(count, 10);
            }
            // Zero, from a missing or non-numeric key or an explicit 0, falls back to nextInt(6) +
            // 5, which is 5 to 10. A negative coinCount passes both checks unchanged and draws no
            // coins.
            if (count == 0) {
                count = r.nextInt(6) + 5;
            }

            for (int i = 0; i < count; i++) {
                ImageView coin = new ImageView(activity);
                coin.setImageBitmap(chosenCoinBitmap);
                coin.setAlpha(1.0f);
                //Randomly jitter the absolute start Point
                Point startPointModified = new Point(startPoint.x + (r.nextInt(30) - 10), startPoint.y + (r.nextInt(30) - 10));

                // The jitter adds -10 to 19 pixels per axis. The curve's control point is then
                // placed from that start: in landscape 80 to 159 px left and 120 to 199 px up,
                // otherwise 20 to 79 px right and 180 to 239 px up.
                Point midPoint;
                //We Need to make the midPoint to the upper left if in landscape and to the top if in portrait mode
                if (LanravoPreferences.instance(activity).getOrientation().equals(LANDSCAPE)) {
                    //Landscape Orientation
                    midPoint = new Point(startPointModified.x - (r.nextInt(80) + 80), startPointModified.y - (r.nextInt(80) + 120));

                } else {
                    //Portrait Orientation
                    midPoint = new Point(startPointModified.x + (r.nextInt(60) + 20), startPointModified.y - (r.nextInt(60) + 180));
                }

                // Added before sizing and placing, the coin stays in the layout until the set's
                // end listener removes it.
                animationParentView.addView(coin);
                coin.setVisibility(View.VISIBLE);

                //Randomize coin sizes
                int size = (int) (r.nextInt(40) + endSizeParamWidth);
                // size is the end width plus 0 to 39 px, truncated: with end width 40, from 40 to
                // 79. Gravity.CENTER only sets the initial slot; setX and setY then move the coin
                // to the start point.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
                coin.setLayoutParams(layoutParams);
                coin.setX(startPointModified.x);
                coin.setY(startPointModified.y);
                coin.setScaleType(ImageView.ScaleType.FIT_CENTER);

                final Path animationPath = new Path();

                // The quadratic curve bends toward midPoint as its control point but ends exactly
                // at endPoint.
                animationPath.moveTo(startPointModified.x, startPointModified.y);
                animationPath.quadTo(midPoint.x, midPoint.y, endPoint.x, endPoint.y);
                animationPath.setLastPoint(endPoint.x, endPoint.y);

                double maxDurationForThisSetOfCoins;
                // The tier maximum sets how far the last coin's timing is pushed past the first;
                // below 5 coins it is 0.4 s, from 5 to 99 it is 0.6 s.
                if (count < 5) {
                    maxDurationForThisSetOfCoins = 0.4f;
                } else if (count < 100) {
                    maxDurationForThisSetOfCoins = .6f;
                } else if (count < 500) {
                    maxDurationForThisSetOfCoins = 1.0f;
                } else if (count < 1000) {
                    maxDurationForThisSetOfCoins = 1.2f;
                } else {
                    maxDurationForThisSetOfCoins = 1.5f;
                }
                // Each coin's duration is 0.9 s plus a random 0 to 0.45 s plus a stagger of
                // i/count of the tier maximum: for count 8 and i 3, 0.9 + 0.6 / 8 * 3 = 1.125, so
                // 1.125 to 1.575 s.
                float totalDuration = (float) (.9f + (r.nextInt(10) / 20.0f) + ((maxDurationForThisSetOfCoins / count) * i));

                ValueAnimator pathAnimator = ValueAnimator.ofFloat(0f, 1f);
                pathAnimator.setDuration((long) ((totalDuration - .2) * 1000));
                // This array receives the position on every frame of this coin's path.
                final float[] point = new float[2];

                pathAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float) animation.getAnimatedValue();
                        // Each frame measures the path and takes the position at value times its
                        // length, so value 0.5 puts the coin halfway along the curve by arc
                        // length.
                        PathMeasure measure = new PathMeasure(animationPath, false);
                        measure.getPosTan(measure.getLength() * value, point, null);
                        coin.setX(point[0]);
                        coin.setY(point[1]);
                    }
                });

                //Fade the coin from 1 to 0 over the last .4 seconds
                ValueAnimator fadeOutAnimation = ValueAnimator.ofFloat(1.0f, 0.0f);
                // With a start delay of totalDuration - 0.4 s and a 400 ms length the fade ends as
                // the set ends: a 1.2 s coin starts fading at 800 ms.
                fadeOutAnimation.setStartDelay((long) ((totalDuration - .4f) * 1000));
                fadeOutAnimation.setDuration(400);
                fadeOutAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float) animation.getAnimatedValue();
                        coin.setAlpha(value);
                    }
                });

                //Scale the coin up to full size over the first 200ms
                ValueAnimator scaleUpAnimation = ValueAnimator.ofFloat(0.1f, 1.0f);
                scaleUpAnimation.setDuration(200);
                scaleUpAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float) animation.getAnimatedValue();
                        coin.setScaleX(value);
                        coin.setScaleY(value);

                    }
                });

                //Scale the coin down to match the end size over 400ms
                float valTo = (float) (endSizeParamWidth / size);
                // valTo shrinks the coin back to the end width: size 60 and end width 40 give
                // 0.667, so 60 px shows as 40.
                ValueAnimator scaleDownMatchAnimation = ValueAnimator.ofFloat(1.0f, valTo);
                //Start scaling down .6 seconds before the end
                scaleDownMatchAnimation.setStartDelay((long) ((totalDuration - .6) * 1000));
                // Runs from totalDuration - 0.6 s to totalDuration - 0.2 s. Since totalDuration is
                // at least 0.9 s it starts at 0.3 s or later, after the 200 ms scale-up has ended,
                // so the two never set the scale at the same time.
                scaleDownMatchAnimation.setDuration(400);
                scaleDownMatchAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float) animation.getAnimatedValue();
                        coin.setScaleX(value);
                        coin.setScaleY(value);
                    }
                });

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Hiding and removing the view when the set ends takes it out of the root
                        // layout; the fade has reached zero by then.
                        coin.setVisibility(View.GONE);
                        animationParentView.removeView(coin);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // AnimatorSet applies its duration and interpolator to the animators it plays, so
                // the coin eases in and out along the curve over totalDuration.
                animatorSet.setDuration((long) (totalDuration * 1000));
                animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

                animatorSet.play(pathAnimator);
                // Only the path animator runs inside the set; the fade and both scale animators
                // start independently at the same moment and are timed by their own start delays.
                animatorSet.start();
                fadeOutAnimation.start();

                scaleUpAnimation.start();
                scaleDownMatchAnimation.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroys the two named native modules when a JS runtime is active; one missing from the
     * registry is skipped.
     */
    public void destroyModules() {

        ReactApplicationContext ctx = getReactApplicationContext();

        if (ctx != null && ctx.hasActiveCatalystInstance()) {

            ExtraDimensionsModule extraDimensionsModule = ctx.getNativeModule(ExtraDimensionsModule.class);
            if (extraDimensionsModule != null) {
                extraDimensionsModule.destroy();
            }

            PayPal payPal = ctx.getNativeModule(PayPal.class);
            if (payPal != null) {
                payPal.destroy();
            }
        }
    }

    /**
     * Tell HomeActivity to navigate to the SignInFragment
     */
    @ReactMethod
    public void launchSignIn() {
        // Requires a live HomeActivity.
        Fragment signInFragment = new SignInFragment();

        HomeActivity.getHomeActivity().navigateTo(signInFragment);
    }

    @ReactMethod
    public void updateUserPassword(String userName, String password) {
        // Delegates to the account controller obtained in the constructor.
        authController.updateAccountPassword(userName, password);
    }

    @ReactMethod
    public static void setHomeScreenMounted(boolean mounted) {
        HomeActivity.getHomeActivity().onHomeScreenMountChanged(mounted);
        DeepLinkHelper.setHomeScreenMounted(mounted);
    }

    @ReactMethod
    public static void processDeepLinkIntent() {
        DeepLinkHelper.processDeepLinkIntent();
    }

    @ReactMethod
    public static void setChatClientConnected(boolean connected) {
        // Ignored when no HomeActivity exists.
        if (HomeActivity.getHomeActivity() != null) {
            HomeActivity.getHomeActivity().onChatClientConnectionChanged(connected);
        }
    }

    @ReactMethod
    public static void dismissProgressModalDialog() {
        if (HomeActivity.getHomeActivity() != null) {
            ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
        }
    }

    @ReactMethod
    public static void setupNotifications() {
    }

    @ReactMethod
    public void scheduleUnfinishedGameNotification(int matchExpiryTimeInSeconds) {
        // Builds a fresh notification service for each call and passes the expiry time in seconds
        // through unchanged.
        LocalNotificationService localNotificationService = new LocalNotificationService(getReactApplicationContext());
        localNotificationService.scheduleUnfinishedGameNotification(matchExpiryTimeInSeconds);
    }

    @ReactMethod
    public static void setCurrentChatRoomName(String roomName) {
        HomeActivity.setCurrentChatRoomName(roomName);
    }

    @ReactMethod
    public void onSpotlightMaskTouch(int tag, ReadableMap coordinates, boolean isInsideHole, Callback completion) {
        // Forwards all four arguments unchanged to SpotlightMaskedViewManager's static handler.
        SpotlightMaskedViewManager.onSpotlightMaskTouch(tag, coordinates, isInsideHole, completion);
    }

    @ReactMethod
    public void pingTSOnceWithCallback(final Callback callback) {
        // The connectivity check runs on its own new thread, not the module thread, and answers
        // the callback from there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkConnectivityManager.getInstance().checkSignalStrengthWithPing(callback);
            }
        }).start();
    }

    @ReactMethod
    public void updateUnreadMessagesCountElements() {
        // Returns silently when no HomeActivity exists.
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        if(homeActivity == null) {
            return;
        }

        homeActivity.updateUnreadMessagesCountElements();
    }

    /**
     * Dataset shared by all instances; null until syncCognitoValues opens it, so syncCognito,
     * getCognitoValueForKey and setCognitoKeyToValue need that call to have run first.
     */
    private static Dataset mDataset;
    public void syncCognito() {
        // Starts an asynchronous sync of the dataset; success and failure only log, and the
        // conflict, deleted and merged hooks all return false.
        mDataset.synchronize(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> newRecords) {
                ContraUtils.log("Cognito", "d", "Cognito has synced successfully");
            }

            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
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
                ContraUtils.log("Cognito", "d", "Cognito failed to Sync");
            }
        });
    }

    @ReactMethod
    public void syncCognitoValues() {
        // Reads the region name and pool id from game settings, then builds the identity provider,
        // the caching credentials provider and the sync manager in that order, since each feeds
        // the next, before opening "user.preferences" and syncing it. Requires a live
        // HomeActivity.
        LanravoPreferences prefs = LanravoPreferences.instance(HomeActivity.getHomeActivity());
        String regionString = prefs.getSetting(GameSetting.COGNITO_REGION);
        Regions region = Regions.fromName(regionString);
        String poolId = prefs.getSetting(GameSetting.COGNITO_POOL_ID);

        LanravoIdentityProvider provider = new LanravoIdentityProvider(HomeActivity.getHomeActivity(), null, poolId, region);

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(HomeActivity.getHomeActivity(), provider, region);

        CognitoSyncManager cognito = new CognitoSyncManager(HomeActivity.getHomeActivity().getApplicationContext(), region, credentialsProvider);
        mDataset = cognito.openOrCreateDataset("user.preferences");
        syncCognito();

    }

    @ReactMethod
    public void getCognitoValueForKey(String key, Callback callback) {
        // Reads the local copy of the dataset; values written elsewhere appear only after a sync
        // has pulled them in.
        String value = mDataset.get(key);
        callback.invoke(value);
    }

    @ReactMethod
    public void setCognitoKeyToValue(String key, String value) {
        // Writes locally first, then syncs so the change is pushed.
        mDataset.put(key, value);
        syncCognito();
    }

    @ReactMethod
    public void setSideMenuPanEnabled(final boolean newEnabledValue) {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        if (homeActivity != null) {
            // The view is looked up on the calling thread; only the lock-mode change is posted to
            // the UI thread.
            final DrawerLayout drawerLayout = (DrawerLayout) homeActivity.findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                UiThreadUtil.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Unlocked lets the drawer be swiped open; LOCKED_CLOSED closes it and
                        // blocks the swipe.
                        drawerLayout.setDrawerLockMode(newEnabledValue ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
                });
            }
        }
    }

    @ReactMethod
    public void popToRoot() {
        // Pops back to and including the oldest back-stack entry, emptying the stack: with entries
        // A, B and C, popping A inclusively removes all three. An empty stack is left as it is.
        FragmentManager fm = HomeActivity.getHomeActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry firstEntry = fm.getBackStackEntryAt(0);
            fm.popBackStack(firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @ReactMethod
    public void toggleSideMenuDrawer(String show) {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        if (homeActivity != null) {
            // The show string is passed on without being interpreted here.
            homeActivity.toggleSideMenuDrawer(show);
        }
    }

    @ReactMethod
    public void setLocalNotificationListener(String title, String body) {
        // Stores the text for the background sync notification; if the activity is already
        // stopped, the notification is sent right away with it.
        ApplicationBackgroundMonitor.setSyncNotificationTitle(title);
        ApplicationBackgroundMonitor.setSyncNotificationBody(body);
        if (ApplicationBackgroundMonitor.isActivityStopped()) {
            ApplicationBackgroundMonitor.sendLocalNotification();
        }
    }

    @ReactMethod
    void isActivityBackgrounded(Callback callback) {
        // Reports the background monitor's stopped flag.
        callback.invoke(ApplicationBackgroundMonitor.isActivityStopped());
    }

    @ReactMethod
    public void reportScore(ReadableMap matchRecord, String scoreTextValue) {
        // Builds the match, loads the cached user and submits through a new MatchManager. The
        // score text is parsed as an exact BigDecimal, so "1250.50" keeps both decimals; text that
        // is not a number throws NumberFormatException.
        Match match = Match.createFromReadableMap(matchRecord);
        User user = LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).getUser();
        MatchManager matchManager = new MatchManager(HomeActivity.getHomeActivity());
        BigDecimal score = new BigDecimal(scoreTextValue);
        matchManager.submit(user, match, score);
    }

    @ReactMethod
    public void abortMatch(ReadableMap matchRecord) {
        // Same setup as reportScore, but aborts the match instead of submitting a score.
        Match match = Match.createFromReadableMap(matchRecord);
        User user = LanravoUserPreferences.instance(HomeActivity.getHomeActivity()).getUser();
        MatchManager matchManager = new MatchManager(HomeActivity.getHomeActivity());
        matchManager.abort(user, match);
    }

    @ReactMethod
    public void isShowingNativeDialog(Callback callback) {
        // Answers true while MatchManager reports a score post in progress.
        boolean isShowingNativeDialog = MatchManager.isPostingMatchScore();
        callback.invoke(isShowingNativeDialog);
    }


    /**
     * Reports whether the device model number matches the Samsung Galaxy S8 family ("SM-G95").
     */
    @ReactMethod
    public void isDeviceSamsungS8(Callback callback) {
        // contains matches the text anywhere in the model string: "SM-G950F" and "SM-G955U" give
        // true, "SM-G930F" gives false.
        boolean isS8 = (Build.MODEL.contains("SM-G95"));
        callback.invoke(isS8);
    }

    @ReactMethod
    public void exitLanravo() {
        // Posted to the UI thread; a delay of 0 asks GameUtils to exit without waiting.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameUtils.exitLanravoWithDelay(HomeActivity.getHomeActivity(), 0);
            }
        });
    }
}
