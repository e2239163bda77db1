/*
 * Calls the SDK's React native modules directly, as the JS side would, and checks their answers.
 * Callbacks are passed as this::answer, often as both success and error callback, so each call's
 * arguments are appended in call order to mAnswers and read back by index. The tests cover the
 * user id, country lists, asset URLs and theme constants, the coin shower's views, a tab switch
 * without a module, rgba style colours and avatar upload errors. Host.module reads modules from
 * Home's React context, so tests that use it first start Home with playToHome or startHome and
 * wait for React.
 */
package com.lanravo.react;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.testing.Host;
import com.lanravo.util.LanravoPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.lanravo.testing.Host.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 24: the SDK's native modules as the JS side calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    @Rule
    public final Host mHost = new Host();

    /**
     * One entry per callback call, in call order; adding a call in a test shifts the indexes the
     * later assertions read.
     */
    private final List<List<Object>> mAnswers = new ArrayList<>();

    /**
     * The varargs become one list, so answer(null, id) is stored as [null, id].
     */
    private void answer(Object... args) {
        mAnswers.add(Arrays.asList(args));
    }

    @Test
    public void fourModulesAreRegisteredAndAnswer() throws Exception {
        HomeActivity home = mHost.playToHome();
        String userId = LanravoPreferences.instance(home).getCurrentUserId();
        assertNotNull(userId);

        LanravoModule lanravo = module(home, LanravoModule.class);
        // Only one of the two callbacks fires, so entry 0 holds just the user id.
        lanravo.getUserId(this::answer, this::answer);
        assertEquals(Arrays.asList(userId), mAnswers.get(0));
        lanravo.getISOCountries(this::answer);
        ReadableMap countries = (ReadableMap) mAnswers.get(1).get(0);
        assertEquals("United States", countries.getArray("listSortedByName").getString(0));
        assertEquals("France", countries.getMap("countries").getString("FR"));

        ReactStyleManagerModule style = module(home, ReactStyleManagerModule.class);
        style.fetchAssetURLs(this::answer);
        ReadableMap urls = (ReadableMap) mAnswers.get(2).get(0);
        // The server names no custom theme, so it falls back to the OTA package
        assertTrue(urls.getString("baseOTAPackageURL").endsWith("/ota"));
        assertEquals(urls.getString("baseOTAPackageURL"), urls.getString("customThemeURL"));
        // ThemeJSON is a JSON string constant, parsed with Gson to read one nested style value.
        JsonObject theme = new JsonParser().parse((String) style.getConstants().get("ThemeJSON")).getAsJsonObject();
        assertEquals("#1E2A44", theme.getAsJsonObject("sheetStyles").getAsJsonObject("viewPrimary").get("backgroundColor").getAsString());

        module(home, ReactUserManagerModule.class).getUserId(this::answer);
        // This module answers with a null first argument and the user id second.
        assertEquals(Arrays.asList(null, userId), mAnswers.get(3));
        assertEquals("SKZReactVersusManager", module(home, ReactVersusManagerModule.class).getName());
    }

    @Test
    public void coinShowerFliesTheThemeCoin() throws Exception {
        HomeActivity home = mHost.startHome();
        // coins[0] counts added ImageViews that have a drawable, and coins[1] counts every removed
        // child; an array lets the anonymous listener update both.
        final int[] coins = new int[2];
        ((ViewGroup) home.findViewById(R.id.frame_parent_layout)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                coins[0] += child instanceof ImageView && ((ImageView) child).getDrawable() != null ? 1 : 0;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                coins[1]++;
            }
        });
        // shower(3) asks for three coins flying from (20, 400) to (280, 40) and ending 24 wide.
        module(home, LanravoModule.class).showCoinShower(shower(3));
        // Each coin leaves once it has landed
        assertTrue(mHost.runUntil(() -> coins[1] == 3, 10000));
        // Every removed view had to be added first, so by now all three coins have been counted.
        assertEquals(3, coins[0]);

        // A second shower flies its own coins
        module(home, LanravoModule.class).showCoinShower(shower(2));
        // The counts are cumulative, so three removals from the first shower plus two from this
        // one gives 5.
        assertTrue(mHost.runUntil(() -> coins[1] >= 5, 10000));
        // Runs 2 s more so that any extra coin would be added before the exact count is checked.
        mHost.run(2000);
        assertEquals(5, coins[0]);
    }

    @Test
    public void switchToTabWithoutAModuleIsDropped() {
        // A static call with no module instance; the test passes as long as it doesn't throw.
        LanravoModule.switchToTab("PLAY");
    }

    @Test
    public void rgbaStyleColourKeepsItsAlpha() {
        // The test adds its own style to the map that getColorForConstant reads.
        Map<String, Object> sheetStyles = (Map<String, Object>) ReactStyleManagerModule.getStyleValues(mHost.app).get("sheetStyles");
        Map<String, String> style = new HashMap<>();
        style.put("color", "rgba(10, 20, 30, 0.5)");
        sheetStyles.put("rgbaStyle", style);
        try {
            // Alpha 0.5 of 255 is 127.5, and the expected colour uses 128 with the RGB parts
            // unchanged.
            assertEquals(Color.argb(128, 10, 20, 30), ReactStyleManagerModule.getColorForConstant("rgbaStyle", mHost.app));
        } finally {
            // Removed in finally so the added style doesn't remain in the shared map for later
            // tests, even when the assertion fails.
            sheetStyles.remove("rgbaStyle");
        }
    }

    @Test
    public void avatarUploadFailuresReachTheCallback() throws Exception {
        HomeActivity home = mHost.startHome();
        ReactUserManagerModule user = module(home, ReactUserManagerModule.class);
        // An image that cannot be read
        user.uploadAvatar(new File(mHost.app.getCacheDir(), "missing.jpg").getPath(), this::answer);
        // The unreadable file is answered at once, before the looper runs.
        assertEquals(1, mAnswers.size());
        assertNotNull(mAnswers.get(0).get(0));

        // A network error: the upload gets no response
        File image = new File(mHost.app.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 200 by 200 PNG, so this time the upload gets past reading the image and
            // reaches the network.
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mHost.server.stop();
        user.uploadAvatar(image.getPath(), this::answer);
        // The network failure is answered asynchronously, so the test waits up to 10 s for the
        // second entry.
        assertTrue(mHost.runUntil(() -> mAnswers.size() == 2, 10000));
        assertNotNull(mAnswers.get(1).get(0));
    }

    /**
     * Builds the parameter map showCoinShower reads: start and end points, an end width, and the
     * number of coins.
     */
    private static WritableMap shower(int coinCount) {
        WritableMap params = Arguments.createMap();
        params.putMap("startPoint", point(20, 400));
        params.putMap("endPoint", point(280, 40));
        WritableMap size = Arguments.createMap();
        size.putDouble("width", 24);
        params.putMap("endSize", size);
        params.putInt("coinCount", coinCount);
        return params;
    }

    private static WritableMap point(double x, double y) {
        WritableMap point = Arguments.createMap();
        point.putDouble("x", x);
        point.putDouble("y", y);
        return point;
    }
}
