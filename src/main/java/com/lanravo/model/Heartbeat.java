package com.lanravo.model;

/**
 * The server's record of one live score report made during a match. The SDK reads nothing of it.
 */
public class Heartbeat {
}
