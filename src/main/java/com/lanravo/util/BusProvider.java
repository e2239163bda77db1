package com.lanravo.util;

import com.squareup.otto.Bus;

/**
 * The app-wide Otto bus for UI events (user and footer updates). Events are posted and received on
 * the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
