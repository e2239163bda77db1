package com.lanravo.util;

/**
 * A fragment that handles the back button itself.
 */
public interface BackStackMonitor {
    /**
     * @return true when the fragment handled the back press, false to let the activity handle it
     */
    boolean onBackPressed();
}
