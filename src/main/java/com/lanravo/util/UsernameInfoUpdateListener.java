package com.lanravo.util;

/**
 * Hears a new username the player chose, to save it.
 */
public interface UsernameInfoUpdateListener {
    void updateUsername(String username);
}
