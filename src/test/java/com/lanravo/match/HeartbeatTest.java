/*
 * Checks that the heartbeat status setting decides whether score updates send heartbeats to the
 * server. play stores the HEARTBEAT_STATUS and HEARTBEAT_SECONDS settings, sets the current match
 * directly, posts two score updates and aborts. sent counts the server's heartbeats for one match
 * id. All four runs share one server, so each run's fresh match id keeps its count apart.
 */
package com.lanravo.match;

import com.facebook.react.bridge.WritableMap;
import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.testing.Lobby;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest extends MatchRun {

    @Test
    public void heartbeatIsSentOnlyWhenTheSettingAllows() throws Exception {
        // OFF sends none, and CASH sends only for a cash tournament, while ON sends regardless.
        // With 0 seconds between them, both updates send, so the sending runs reach 2.
        String off = play("OFF", "0", false);
        String cashOnly = play("CASH", "0", false);
        String cash = play("CASH", "0", true);
        String on = play("ON", "0", false);
        // Heartbeats arrive over time, so this waits. The zero counts are checked after the other
        // runs' heartbeats are in.
        assertTrue(mHost.runUntil(() -> sent(cash) == 2 && sent(on) == 2, 5000));
        assertEquals(0, sent(off));
        assertEquals(0, sent(cashOnly));
    }

    /** Under the given heartbeat settings, a match whose score is updated twice, then aborted. */
    private String play(String status, String seconds, boolean isCash) {
        // Starts from a copy of the stored settings, so only the two heartbeat values change.
        Map<String, String> settings = new HashMap<>(LanravoPreferences.instance(mHost.app).getSettings());
        settings.put(GameSetting.HEARTBEAT_STATUS.getName(), status);
        settings.put(GameSetting.HEARTBEAT_SECONDS.getName(), seconds);
        // Turns the map into name/value cells and round-trips them through Gson to get the
        // SettingCell array that updateSettings takes.
        List<Map<String, String>> cells = new ArrayList<>();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            Map<String, String> cell = new HashMap<>();
            cell.put("name", setting.getKey());
            cell.put("value", setting.getValue());
            cells.add(cell);
        }
        LanravoPreferences.instance(mHost.app).updateSettings(Lanravo.GSON.fromJson(Lanravo.GSON.toJson(cells), SettingCell[].class));

        String id = newMatchId();
        WritableMap tournament = Lobby.tournament("501", false);
        tournament.putBoolean("is_cash", isCash);
        // Sets the match straight on LanravoContext instead of going through the lobby. The
        // cash-only case turns on the is_cash flag.
        LanravoContext.setCurrentMatch(Tournament.createFromReadableMap(tournament), Match.createFromReadableMap(match(id)));
        Lanravo.updatePlayersCurrentScore(mHome, BigDecimal.ONE);
        Lanravo.updatePlayersCurrentScore(mHome, BigDecimal.TEN);
        Lanravo.abortMatch(mHome);
        return id;
    }

    private int sent(String matchId) {
        int count = 0;
        for (JsonObject heartbeat : mHost.server.getHeartbeats()) {
            // Heartbeats of the other runs' matches are left out by match_id.
            if (matchId.equals(heartbeat.get("match_id").getAsString())) {
                count++;
            }
        }
        return count;
    }
}
