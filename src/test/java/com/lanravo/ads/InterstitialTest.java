package com.lanravo.ads;

import android.support.v4.app.Fragment;

import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.push.PushTest;
import com.lanravo.react.LanravoModule;
import com.lanravo.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Interstitial ads asked for from the JS side of the home screen; no ad ever loads here.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    @Test
    public void interstitialsThatFailToLoadCallBackFalse() throws Exception {
        Host host = new Host();
        try {
            final HomeActivity home = (HomeActivity) last(PushTest.openHome(host));
            LanravoModule module = PushTest.lanravoModule(home);
            final List<Object> results = new ArrayList<>();

            module.showInterstitialForAdUnit("unit-1", args -> results.add(args[0]));
            assertTrue(host.runUntil(() -> results.size() == 1, 5000));
            assertEquals(false, results.get(0));
            assertTrue(host.runUntil(() -> !hasProgressModal(home), 2000));

            module.beginLoadingInterstitialForAdUnit("unit-2");
            host.run(200);
            module.displayPreloadedInterstitialIfLoaded(args -> results.add(args[0]));
            assertTrue(host.runUntil(() -> results.size() == 2, 5000));
            assertEquals(false, results.get(1));
        } finally {
            host.stop();
        }
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static boolean hasProgressModal(HomeActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProgressModalDialog && fragment.isAdded()) {
                return true;
            }
        }
        return false;
    }
}
