package com.lanravo.api;

import com.lanravo.model.Leaderboard;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.SupportInfo;

import retrofit.Callback;
import retrofit.http.GET;

/**
 * Game-wide data on the game endpoint. These calls work before sign-in, with the game's client
 * credentials.
 */
public interface LanravoApi {

    @GET("/v1/settings")
    void getSettings(Callback<SettingCell[]> callback);

    @GET("/v1/settings/replay")
    void getReplaySettings(Callback<ReplaySettings> callback);

    @GET("/v1/ad_units")
    void getMoPubUnits(Callback<MoPubAdUnits[]> callback);

    /**
     * The current league, with the signed-in user's own entry.
     */
    @GET("/v1/leaderboard")
    void getLeaderboard(Callback<Leaderboard> callback);

    /**
     * Ticket subjects and the help articles' URL.
     */
    @GET("/v1/support")
    void getSupportTicketSubjects(Callback<SupportInfo> callback);
}
