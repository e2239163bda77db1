/*
 * Exercises ApiClient and its callbacks against the server Host provides. Sign-up and login store
 * an OAuth grant that signs later calls; an expired access token is refreshed while keeping the
 * refresh token; an error body becomes an Error the player sees; the interceptor drops the SDK
 * headers when a call to another host is retried; and an app block received while paused is shown
 * on return. Each call reports into an Answer, and await runs the host until that answer is done.
 */
package com.lanravo.api;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Error;
import com.lanravo.model.User;
import com.lanravo.stub.server.StandInServer;
import com.lanravo.testing.Host;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit.LanravoError;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The API layer through the real ApiClient against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Rule
    public final Host mHost = new Host();
    private AppCompatActivity mActivity;
    /**
     * A server whose tokens last 1 s; tearDown stops it because this test started it itself.
     */
    private StandInServer mShortLived;

    @After
    public void tearDown() {
        if (mShortLived != null) {
            mShortLived.stop();
        }
    }

    @Test
    public void loginStoresTheGrantThatSignsLaterCalls() throws Exception {
        signUp();
        OAuthApi.Grant grant = LanravoPreferences.instance().getGrant();
        assertNotNull(grant.refreshToken);
        // The auth header is exactly "Bearer " plus the stored access token.
        assertEquals("Bearer " + grant.accessToken, ApiClient.getInstance(mHost.app).getAuthHeader());

        // The next launch signs its calls with the stored grant
        Host.resetStatics();
        String userId = LanravoUserPreferences.instance(mHost.app).getUser().getId();
        assertEquals(userId, fetchUser().getId());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        mShortLived = StandInServer.start(1);
        mHost.useServer(mShortLived);
        signUp();
        OAuthApi.Grant first = LanravoPreferences.instance().getGrant();
        // Sleeping past the 1 s lifetime makes the stored access token expire before fetchUser
        // runs.
        Thread.sleep(1500);

        assertEquals(LanravoUserPreferences.instance(mHost.app).getUser().getId(), fetchUser().getId());
        OAuthApi.Grant refreshed = LanravoPreferences.instance().getGrant();
        // The refresh replaces the access token but keeps the same refresh token.
        assertNotEquals(first.accessToken, refreshed.accessToken);
        assertEquals(first.refreshToken, refreshed.refreshToken);
    }

    @Test
    public void anErrorBodyReachesTheCallbackAsError() throws Exception {
        signUp();
        String taken = LanravoUserPreferences.instance(mHost.app).getUser().getUsername();
        // A second sign-up logs in as a new user, who then asks for the first user's name.
        signUp();
        UserApi.UserPatch patch = new UserApi.UserPatch();
        patch.username = taken;
        Answer<User> answer = new Answer<>(mActivity);
        ApiClient.getInstance(mHost.app).user().updateUser(LanravoPreferences.instance().getCurrentUserId(), patch, answer);

        // errorFromRetrofitError reads the server's error out of the response that the
        // LanravoError carries.
        Error error = GeneralAlertDialog.errorFromRetrofitError(await(answer).error);
        assertEquals("USERNAME_TAKEN", error.name);
        assertEquals("username", error.param);
        // The player sees the server's message
        assertTrue(Host.texts(mActivity).contains(error.message));
    }

    @Test
    public void aCallToAnotherHostIsRetriedWithoutTheSdkHeaders() throws Exception {
        signUp();
        // A plain socket on a free loopback port plays the other host, with a backlog of 2 for the
        // two attempts.
        final ServerSocket other = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        final List<String> received = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            try {
                // The first attempt fails with a network error
                other.accept().close();
                try (Socket socket = other.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        received.add(line);
                    }
                    socket.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes());
                }
            } catch (IOException ignored) {
            }
        }).start();
        // As the SDK's clients add the interceptor
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LanravoInterceptor.Creator().create())
                .retryOnConnectionFailure(false).build();
        Request request = new Request.Builder().url("http://127.0.0.1:" + other.getLocalPort() + "/avatar.png").build();
        try (okhttp3.Response response = client.newCall(request).execute()) {
            assertEquals(204, response.code());
        } finally {
            other.close();
        }
        // Header names are searched in the raw lines the retry sent; the list is printed as the
        // failure message.
        assertFalse(received.toString(), received.toString().contains("Authorization"));
        assertFalse(received.toString(), received.toString().contains("X-Lanravo-Device-Id"));
    }

    @Test
    public void anAppBlockArrivingInTheBackgroundShowsOnReturn() throws Exception {
        // setup() takes a plain activity through create, start and resume.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        Answer<User> answer = new Answer<>(controller.get());
        // The player left the screen before the server's answer came
        controller.pause().saveInstanceState(new Bundle()).stop();
        String body = "[{\"name\":\"PERMISSION_DENIED\",\"message\":\"This app is disabled\"}]";
        Response blocked = new Response("http://local.tournament-api.example/v1/users/me", 403, "Forbidden",
                Collections.<Header>emptyList(), new TypedByteArray("application/json", body.getBytes()));
        // A 403 with a PERMISSION_DENIED body is handed straight to the callback, without any
        // network.
        answer.failure(RetrofitError.httpError(blocked.getUrl(), blocked, null, User.class));

        // The callback completes even though the activity is stopped; the block screen only
        // appears after start and resume.
        assertTrue(answer.done);
        controller.start().resume();
        assertNotNull(Host.shown(controller.get(), AppDisabledFragment.class));
    }

    /** Creates a user on the server and logs in as it, as the welcome screen does. */
    private void signUp() throws Exception {
        // Started once and reused, so a second signUp() logs in on the same activity.
        if (mActivity == null) {
            mActivity = mHost.start(AppCompatActivity.class, new Intent(mHost.app, AppCompatActivity.class));
        }
        Answer<Object> answer = new Answer<>(mActivity);
        ApiClient.getInstance(mHost.app).createUserAndLogIn(answer, mActivity);
        assertNull(await(answer).error);
    }

    private User fetchUser() throws Exception {
        // Passes null for the activity; only result and error are read back.
        Answer<User> answer = new Answer<>(null);
        ApiClient.getInstance(mHost.app).user().getUser(answer);
        assertNull(await(answer).error);
        return answer.result;
    }

    private <T> Answer<T> await(final Answer<T> answer) throws Exception {
        // Polls done for up to 10 s; a timeout fails the test here rather than returning a
        // half-filled answer.
        assertTrue(mHost.runUntil(() -> answer.done, 10000));
        return answer;
    }

    /** Keeps what a call answered. */
    private static class Answer<T> extends LanravoCallback<T> {
        /**
         * Set only by success; done is set by both callbacks, so done with a null error means
         * success.
         */
        T result;
        LanravoError error;
        boolean done;

        Answer(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public void success(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void failure(LanravoError error) {
            this.error = error;
            done = true;
        }
    }
}
