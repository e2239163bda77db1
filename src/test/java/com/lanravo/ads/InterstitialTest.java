/*
 * Checks that interstitial requests made through the home screen's React module answer false to
 * their JS callbacks when no ad loads, both for showing at once and for preloading then
 * displaying, and that no ProgressModalDialog is left showing.
 */
package com.lanravo.ads;

import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.react.LanravoModule;
import com.lanravo.testing.Host;

import org.junit.Rule;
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

    @Rule
    public final Host mHost = new Host();

    @Test
    public void interstitialsThatFailToLoadCallBackFalse() throws Exception {
        final HomeActivity home = mHost.playToHome();
        LanravoModule module = Host.module(home, LanravoModule.class);
        final List<Object> results = new ArrayList<>();

        // The callback's first argument is collected; showing at once must answer exactly once,
        // with false.
        module.showInterstitialForAdUnit("unit-1", args -> results.add(args[0]));
        assertTrue(mHost.runUntil(() -> results.size() == 1, 5000));
        assertEquals(false, results.get(0));
        assertTrue(mHost.runUntil(() -> Host.shown(home, ProgressModalDialog.class) == null, 2000));

        // Preloading unit-2 and waiting 200 ms before display covers the preloaded path; with
        // nothing loaded it also answers false.
        module.beginLoadingInterstitialForAdUnit("unit-2");
        mHost.run(200);
        module.displayPreloadedInterstitialIfLoaded(args -> results.add(args[0]));
        assertTrue(mHost.runUntil(() -> results.size() == 2, 5000));
        assertEquals(false, results.get(1));
    }
}
