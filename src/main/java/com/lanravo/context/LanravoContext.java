package com.lanravo.context;

import android.content.Intent;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;

/**
 * Process-wide state of the running match: the tournament and match that the lobby handed to the
 * game, and the screen-capture grant that replay streaming uses.
 */
public class LanravoContext {

    private static volatile Tournament sCurrentTournament;
    private static volatile Match sCurrentMatch;

    private static volatile int sReplayResultCode;
    private static volatile Intent sReplayResultData;

    private LanravoContext() {
    }

    public static synchronized void setCurrentMatch(Tournament tournament, Match match) {
        sCurrentTournament = tournament;
        sCurrentMatch = match;
    }

    public static Match getCurrentMatch() {
        return sCurrentMatch;
    }

    public static Tournament getCurrentTournament() {
        return sCurrentTournament;
    }

    public static synchronized void clearCurrentMatch() {
        sCurrentTournament = null;
        sCurrentMatch = null;
    }

    /**
     * Keeps the result of the screen-capture prompt, for a MediaProjection made later.
     */
    public static synchronized void setReplayPermissions(int resultCode, Intent resultData) {
        sReplayResultCode = resultCode;
        sReplayResultData = resultData;
    }

    public static int getReplayResultCode() {
        return sReplayResultCode;
    }

    public static Intent getReplayResultData() {
        return sReplayResultData;
    }
}
