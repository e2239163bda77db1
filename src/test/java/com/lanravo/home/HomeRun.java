package com.lanravo.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.Event;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.testing.Host;

import org.example.game.GameActivity;
import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Base of the home screen tests: runs the stand-in server, opens Home as a player does (the
 * example game, Play, onboarding) or as Lanravo.launch starts it, and reads what JS was sent.
 */
public abstract class HomeRun {

    protected Host mHost;

    @Before
    public void startHost() throws Exception {
        mHost = new Host();
    }

    @After
    public void stopHost() {
        mHost.stop();
    }

    /** The example game started with the intent, Play pressed, then each screen up to Home. */
    protected HomeActivity launch(Intent gameIntent) throws Exception {
        Activity game = mHost.start(GameActivity.class, gameIntent);
        game.findViewById(GameActivity.PLAY).performClick();
        final HomeActivity[] home = new HomeActivity[1];
        assertTrue("Home opens", mHost.runUntil(() -> {
            Activity next = mHost.startNext();
            if (next instanceof HomeActivity) {
                home[0] = (HomeActivity) next;
            }
            return home[0] != null && home[0].getReactInstanceManager().getCurrentReactContext() != null;
        }, 60000));
        return home[0];
    }

    protected HomeActivity launch() throws Exception {
        return launch(new Intent(mHost.app, GameActivity.class));
    }

    /** HomeActivity started with the intent Lanravo.launch gives it, once React is up. */
    protected HomeActivity open(Intent intent) throws Exception {
        final HomeActivity home = mHost.start(HomeActivity.class, intent);
        assertTrue(mHost.runUntil(() -> home.getReactInstanceManager().getCurrentReactContext() != null, 10000));
        return home;
    }

    protected HomeActivity open() throws Exception {
        return open(new Intent(mHost.app, HomeActivity.class));
    }

    /** A native module as the JS side fetches it. */
    protected static <T extends NativeModule> T module(HomeActivity home, Class<T> type) {
        ReactContext context = home.getReactInstanceManager().getCurrentReactContext();
        return context.getNativeModule(type);
    }

    protected static Fragment content(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
    }

    /** Draws the window a few times, which lets the drawer's slide settle. */
    protected void settle(Activity activity) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            mHost.run(30);
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    /** The last event sent so far, to read later events from. */
    protected static Event mark() {
        List<Event> events = DeviceEventManagerModule.getRecentEvents();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    protected static List<Event> since(Event mark) {
        List<Event> events = DeviceEventManagerModule.getRecentEvents();
        return events.subList(events.lastIndexOf(mark) + 1, events.size());
    }

    /** The events sent after the mark, each as "name data". */
    protected static List<String> sent(Event mark) {
        List<String> texts = new ArrayList<>();
        for (Event event : since(mark)) {
            texts.add(event.toString());
        }
        return texts;
    }

    /** The data of the last event of that name sent after the mark, or null. */
    protected static Object data(Event mark, String name) {
        Object data = null;
        for (Event event : since(mark)) {
            if (event.name.equals(name)) {
                data = event.data;
            }
        }
        return data;
    }
}
