package com.lanravo.model;

import java.math.BigDecimal;

/**
 * The server's record of one live score report made during a match.
 */
public class Heartbeat {
    private String id;
    private String playerId;
    private BigDecimal score;
    private String reportedAt;

    @Override
    public String toString() {
        return String.format("Heartbeat %s: player %s scored %s at %s", id, playerId, score, reportedAt);
    }
}
