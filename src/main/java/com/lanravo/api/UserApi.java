package com.lanravo.api;

import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.model.UserProfile;

import java.math.BigDecimal;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * Calls about the signed-in user, made with the bearer token on the game endpoint.
 */
public interface UserApi {

    /**
     * The user the bearer token belongs to.
     */
    @GET("/v1/user")
    void getUser(Callback<User> callback);

    /**
     * Changes only the fields set in the patch. A password change needs old_password.
     */
    @PATCH("/v1/users/{user_id}")
    void updateUser(@Path("user_id") String userId, @Body UserPatch patch, Callback<User> callback);

    @GET("/v1/users/{user_id}/profile")
    void getUserProfile(@Path("user_id") String userId, Callback<UserProfile> callback);

    @GET("/v1/users/{user_id}/personal_info")
    void getUserPersonalInfo(@Path("user_id") String userId, Callback<UserPersonalInfo> callback);

    @PUT("/v1/users/{user_id}/personal_info")
    void updateUserPersonalInfo(@Path("user_id") String userId, @Body UserPersonalInfo personalInfo,
                                Callback<UserPersonalInfo> callback);

    /**
     * Tells the server the user has opened the app.
     */
    @POST("/v1/users/{user_id}/checkin")
    void userCheckin(@Path("user_id") String userId, @Body DummyRequest body, Callback<Response> callback);

    @Multipart
    @POST("/v1/users/{user_id}/avatar")
    void setAvatar(@Path("user_id") String userId, @Part("avatar") TypedFile avatar, Callback<User> callback);

    @GET("/v1/users/{user_id}/matches/{match_id}")
    void getMatch(@Path("user_id") String userId, @Path("match_id") String matchId, Callback<Match> callback);

    /**
     * Reports a player's final score or abort. The transaction id names the submission, so a
     * repeated submission is applied once. The answer is the match as a JSON map.
     */
    @PATCH("/v1/users/{user_id}/matches/{match_id}/players/{player_id}/score")
    void updateScore(@Path("user_id") String userId, @Path("match_id") String matchId,
                     @Path("player_id") String playerId, @Header("X-Lanravo-Transaction-Id") String transactionId,
                     @Body MatchPatch patch, Callback<HashMap> callback);

    /**
     * Reports the score reached so far in a running match.
     */
    @POST("/v1/users/{user_id}/matches/{match_id}/players/{player_id}/heartbeats")
    void createHeartbeatScore(@Path("user_id") String userId, @Path("match_id") String matchId,
                              @Path("player_id") String playerId, @Body HeartbeatScore heartbeatScore,
                              Callback<Heartbeat> callback);

    @POST("/v1/users/{user_id}/support_tickets")
    void sendSupportTicket(@Path("user_id") String userId, @Body SupportTicket ticket, Callback<SupportTicket> callback);

    /**
     * Asks for a password reset email for the account with this username or email.
     */
    @POST("/v1/password_resets")
    void requestPasswordReset(@Body PasswordResetRequest body, Callback<Response> callback);

    /**
     * Asks for a cash withdrawal of the given amount from the user's withdrawable balance.
     */
    @POST("/v1/users/{user_id}/withdrawals")
    void requestWithdrawal(@Path("user_id") String userId, @Body WithdrawalRequest body, Callback<Response> callback);

    /**
     * Stores the device's push token, so the server can send this user notifications.
     */
    @PUT("/v1/users/{user_id}/push_token")
    void updatePushToken(@Path("user_id") String userId, @Body PushTokenRequest body, Callback<Response> callback);

    /**
     * Fields left null are not sent. The field names are the server's keys.
     */
    class UserPatch {
        public String username;
        public String email;
        public String password;
        public String old_password;
        public Boolean email_opt_in;
    }

    class MatchPatch {
        // "FINISHED" with a score, or "ABORTED".
        public String state;
        public BigDecimal score;
        public String matchmakerMatchId;
    }

    class HeartbeatScore {
        public BigDecimal score;
        // UTC time of the score, for example "2020-01-08T13:45:12.345Z".
        public String reportedAt;
    }

    /**
     * An empty JSON object, for calls whose request carries no data.
     */
    class DummyRequest {
    }

    /**
     * Either field names the account.
     */
    class PasswordResetRequest {
        public String username;
        public String email;
    }

    class WithdrawalRequest {
        public BigDecimal amount;
        // An optional withdrawal code.
        public String code;
    }

    class PushTokenRequest {
        public String pushToken;
        public String platform = "android";

        public PushTokenRequest(String token) {
            pushToken = token;
        }
    }
}
