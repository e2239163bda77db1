package com.lanravo.model.events;

/**
 * Posted when the current user's data changed and views showing it should reload.
 */
public class UserUpdateEvent {
}
