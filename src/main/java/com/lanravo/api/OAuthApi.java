package com.lanravo.api;

import com.lanravo.model.User;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Account creation and tokens, sent with the game's Basic client credentials.
 */
public interface OAuthApi {

    @POST("/v1/users")
    void createUser(@Body UserApi.UserPatch user, Callback<User> callback);

    /**
     * The fields are grant_type ("password" with username and password, or "refresh_token" with
     * refresh_token) and scope.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    void token(@FieldMap Map<String, String> fields, Callback<Grant> callback);

    /**
     * Same as above, answered on the calling thread.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Grant token(@FieldMap Map<String, String> fields);

    class Grant {
        public String accessToken;
        public String refreshToken;
        // Seconds the access token stays valid from the time it was received.
        public long expiresIn;
    }
}
