package com.lanravo.model.events;

import com.lanravo.model.Match;

import java.util.List;

/**
 * The results waiting for a returning player: the finished matches and the prizes they won.
 */
public class MatchSummaryEvent {
    public double totalCash;
    public int totalZ;
    public int totalTicketz;
    public List<Match> matches;
}
