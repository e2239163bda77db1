/*
 * Robolectric tests of HomeActivity: what a launch builds, how gotoDestination swaps fragments and
 * how back returns, and what a new start with a balance tag or a forced save-account flag sends.
 * They also cover sharing a screenshot through a FileProvider, the blocking screen-capture
 * permission request, merging device contacts into one entry per person, and the bundle signature
 * check. The nested Contacts provider stands in for the address book, answering each query by the
 * end of its URI path.
 */
package com.lanravo.home;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.Event;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.MenuDrawerFragment;
import com.lanravo.react.LanravoModule;
import com.lanravo.testing.Host;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.SecurityUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.lanravo.testing.Host.content;
import static com.lanravo.testing.Host.event;
import static com.lanravo.testing.Host.lastEvent;
import static com.lanravo.testing.Host.module;
import static com.lanravo.testing.Host.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the home screen, its React root, JS navigation, back, and what a resume does.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Rule
    public final Host mHost = new Host();

    @Test
    public void launchOpensHomeWithDrawerReactRootAndWelcomeBack() throws Exception {
        // The mark is taken before launch so that the DisplayWelcomeBack sent during launch is
        // found.
        Event mark = lastEvent();
        HomeActivity home = mHost.playToHome();

        MenuDrawerFragment menu = (MenuDrawerFragment) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        assertEquals(Gravity.END, ((DrawerLayout.LayoutParams) menu.getView().getLayoutParams()).gravity);
        // The React root is the first child of react_container.
        View root = ((ViewGroup) home.findViewById(R.id.react_container)).getChildAt(0);
        assertTrue(root instanceof ReactRootView);
        assertEquals(View.VISIBLE, root.getVisibility());
        String userId = LanravoPreferences.instance(home).getCurrentUserId();
        assertNotNull(userId);
        // The welcome-back event carries the current user id stored in LanravoPreferences.
        assertEquals(userId, ((ReadableMap) event(mark, "DisplayWelcomeBack").data).getString("userId"));
    }

    @Test
    public void gotoDestinationOpensFragmentsAndBackReturns() throws Exception {
        HomeActivity home = mHost.playToHome();
        LanravoModule js = module(home, LanravoModule.class);

        js.gotoDestination("Friends", null, null);
        mHost.run(200);
        assertTrue(content(home) instanceof FriendsFragment);
        // The mark comes after Friends is shown, so only events sent by back are checked.
        Event mark = lastEvent();
        home.onBackPressed();
        mHost.run(200);
        // Back removes the fragment over home, sends HomeScreenDidAppear and leaves the activity
        // running.
        assertNull(content(home));
        assertTrue(sent(mark).contains("HomeScreenDidAppear null"));
        assertFalse(home.isFinishing());

        // Leagues sits in the frame the JS side gives, in dp; Stream clears it
        WritableMap frame = Arguments.createMap();
        frame.putDouble("x", 10);
        frame.putDouble("y", 50);
        frame.putDouble("width", 300);
        frame.putDouble("height", 400);
        js.gotoDestination("Leagues", frame, null);
        mHost.run(200);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("LEAGUES"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) home.findViewById(R.id.inner_fragment_content).getLayoutParams();
        float density = home.getResources().getDisplayMetrics().density;
        // Frame values are multiplied by the display density and cut to int: at density 2, y 50
        // gives a top margin of 100 and width 300 gives 600.
        assertEquals((int) (50 * density), params.topMargin);
        assertEquals((int) (300 * density), params.width);
        // Stream removes the LEAGUES fragment.
        js.gotoDestination("Stream", null, null);
        mHost.run(200);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("LEAGUES"));
    }

    @Test
    public void resumeSwitchesToStoreForBalanceTagAndForcesSaveAccount() throws Exception {
        mHost.startHome();
        // The flag is set after the first start so that the next start acts on it.
        LanravoPreferences.instance(mHost.app).setShouldForceSaveAccount(true);
        Event mark = lastEvent();
        // Starting HomeActivity again with the tag_balance extra switches the JS side to the store
        // tab.
        mHost.start(HomeActivity.class, new Intent(mHost.app, HomeActivity.class).putExtra("tag_balance", "Cash"));

        assertTrue(sent(mark).contains("switchToTab STORE"));
        ReadableMap flow = (ReadableMap) event(mark, "DisplaySaveAccountFlow").data;
        // The save-account flow's ageVerifyProps holds a minimumAge of 18.
        assertEquals(18, flow.getMap("ageVerifyProps").getInt("minimumAge"));
    }

    @Test
    public void shareSendsScreenshotThroughFileProvider() throws Exception {
        HomeActivity home = mHost.startHome();
        module(home, LanravoModule.class).presentShareView("Look", "http://img.example/1.png", "http://link.example", false);

        // The SEND intent is wrapped in a chooser, so it is read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(mHost.app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri screenshot = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's authority is the game's package followed by
        // ".com.lanravo.fileprovider".
        assertEquals("org.example.game.com.lanravo.fileprovider", screenshot.getAuthority());
        // The image is saved under the cache's lanravo_images folder, named by the URI's last
        // segment, and must not be empty.
        File file = new File(new File(mHost.app.getCacheDir(), "lanravo_images"), screenshot.getLastPathSegment());
        assertTrue(file.length() > 0);
    }

    @Test
    public void screenCapturePermissionWaitsForTheAnswer() throws Exception {
        final HomeActivity home = mHost.startHome();
        // checkScreenRecordPermission blocks until an answer comes, so it runs on its own thread
        // while runUntil drives the main looper.
        Thread waiting = new Thread(home::checkScreenRecordPermission);
        waiting.start();
        assertTrue(mHost.runUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null, 5000));
        ShadowActivity.IntentForResult prompt = shadowOf(home).getNextStartedActivityForResult();
        // The request is started for a result with request code 17.
        assertEquals(17, prompt.requestCode);
        // The thread is still alive, so the call is waiting for the answer.
        assertTrue(waiting.isAlive());

        Intent grant = new Intent("grant");
        // A RESULT_OK answer carrying the grant intent releases the waiting thread; join gives it
        // up to 5 s.
        shadowOf(home).receiveResult(prompt.intent, Activity.RESULT_OK, grant);
        waiting.join(5000);
        assertFalse(waiting.isAlive());
        // The very Intent instance of the answer is stored in LanravoContext.
        assertSame(grant, LanravoContext.getReplayResultData());
    }

    @Test
    public void contactsMergeRawContactsIntoOnePerPerson() throws Exception {
        // The fake provider is registered under the "com.android.contacts" authority.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        HomeActivity home = mHost.startHome();
        final List<Object[]> answers = new ArrayList<>();
        // The callback's arguments are collected; the second of them holds the contacts array.
        module(home, LanravoModule.class).getDeviceContacts(answers::add);
        assertTrue(mHost.runUntil(() -> !answers.isEmpty(), 5000));

        ReadableArray contacts = (ReadableArray) answers.get(0)[1];
        // Raw contacts 7 and 8 both belong to contact 1, so Ann is one entry with both phones and
        // the email, and Bob is the second.
        assertEquals(2, contacts.size());
        ReadableMap ann = contacts.getMap(0);
        // "Ann Marie Smith" yields first name "Ann" and last name "Smith"; "Bob" alone gets an
        // empty last name.
        assertEquals("Ann", ann.getString("firstName"));
        assertEquals("Smith", ann.getString("lastName"));
        assertEquals(2, ann.getArray("phoneNumbers").size());
        assertEquals("ann@mail.example", ann.getArray("emails").getString(0));
        assertEquals("", contacts.getMap(1).getString("lastName"));
    }

    @Test
    public void bundleSignaturePassesOnlyForTheShippedBundle() {
        // The check passes for the bundle asset and fails for a font asset.
        assertTrue(SecurityUtil.verifySignature(mHost.app, "index_android_bundle"));
        assertFalse(SecurityUtil.verifySignature(mHost.app, "fonts/symbola.otf"));
    }

    /** The device address book: Ann is two raw contacts (7 and 8), Bob has no data. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, so each row needs exactly two values, one
            // per projected column.
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            // The rows are chosen by path suffix: phones and emails are keyed by raw contact id,
            // raw_contacts maps 7 and 8 to contact 1, and any other path gets contact ids with
            // display names.
            Object[][] rows = path.endsWith("phones") ? new Object[][]{{7L, "555-0101"}, {8L, "555-0102"}}
                    : path.endsWith("emails") ? new Object[][]{{8L, "ann@mail.example"}}
                    : path.endsWith("raw_contacts") ? new Object[][]{{7L, 1L}, {8L, 1L}}
                    : new Object[][]{{"1", "Ann Marie Smith"}, {"2", "Bob"}};
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Only query is used; the other provider methods return fixed values.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
