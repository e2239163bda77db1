package com.lanravo.model.events;

/**
 * Posted when a score submission did not reach the server and the match is still pending.
 */
public class MatchEvent {
}
