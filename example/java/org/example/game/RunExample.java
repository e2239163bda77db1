package org.example.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.facebook.react.modules.core.DeviceEventManagerModule.Event;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.testing.Host;
import com.lanravo.testing.Lobby;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the example game under Robolectric against the stand-in server (README:
 * mvn -q test -Dtest=RunExample): presses Play, follows each screen the SDK opens, prints its
 * visible texts and the React events, and saves a PNG of each screen under target/example/.
 * From Home it plays the JS lobby (com.lanravo.testing.Lobby) starting a match, presses OK on the
 * game tutorial, plays the match in the game (Tap, Finish) and follows the score back to Home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {

    @Rule
    public final Host mHost = new Host();
    private int mShots;
    private Event mLastEventShown;

    @Test
    public void run() throws Exception {
        System.out.println("[press] Play");
        show(mHost.pressPlay());
        follow(30000);

        HomeActivity home = HomeActivity.getHomeActivity();
        System.out.println("[js] passControlToPublisherForJoin");
        Lobby.join(mHost, home, Lobby.tournament("501", false),
                Lobby.match("8001", "501", LanravoUserPreferences.instance(home).getUser()));
        mHost.run(2000);
        show(home);
        press(home.getSupportFragmentManager().findFragmentByTag("TUTORIAL_FRAGMENT").getView().findViewById(R.id.ok_button));
        Activity match = follow(5000);
        for (int i = 0; i < 3; i++) {
            press(match.findViewById(GameActivity.TAP));
            mHost.run(1000);
        }
        show(match);
        press(match.findViewById(GameActivity.FINISH));
        follow(5000);
    }

    /**
     * Starts and shows each activity that opens, until none has opened for a while; returns the
     * last one.
     */
    private Activity follow(long quietMillis) throws Exception {
        Activity last = null;
        long lastTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastTime < quietMillis) {
            mHost.run(500);
            Activity next = mHost.startNext();
            if (next != null) {
                mHost.run(3000);
                show(next);
                last = next;
                lastTime = System.currentTimeMillis();
            }
        }
        return last;
    }

    private void press(View button) {
        System.out.println("[press] " + ((Button) button).getText());
        button.performClick();
    }

    /** Prints the activity's texts and the React events since the last screen, and saves its PNG. */
    private void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        // The game's own view may be hosted off-screen (GameActivityDelegate), so it is read directly
        View root = activity instanceof GameActivity ? activity.findViewById(GameActivity.ROOT) : activity.getWindow().getDecorView();
        for (String text : activity instanceof GameActivity ? Host.texts(root) : Host.texts(activity)) {
            System.out.println("   " + text);
        }
        for (String event : Host.sent(mLastEventShown)) {
            System.out.println("   [react event] " + event);
        }
        mLastEventShown = Host.lastEvent();
        if (root.getWidth() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/example");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++mShots, activity.getClass().getSimpleName())))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
