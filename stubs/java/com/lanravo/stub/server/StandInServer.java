// Stand-in for the game's REST server: a plain JDK HttpServer with in-memory state that answers the endpoints of the SDK's Retrofit interfaces.
package com.lanravo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Holds users, OAuth tokens, matches, heartbeats, support tickets and push tokens in memory and
 * computes every answer from the requests it gets. Errors are JSON arrays of
 * {"name","message","param"}.
 *
 * Routes are matched on the end of the path, so the server answers whatever base path the SDK's
 * game or payment URL carries (for example "http://127.0.0.1:8080/api/v1/settings").
 *
 * Auth: creating a user and the token endpoint need the game's Basic credentials ("gameId:");
 * game-wide data takes those or a bearer token; everything about a user needs a bearer token of
 * that user. An unknown or expired bearer token gets 401.
 */
public class StandInServer {

    private static final String TAG = "StandInServer";
    private static final long DEFAULT_TOKEN_LIFETIME_SECONDS = 3600;
    private static final int MIN_PASSWORD_LENGTH = 6;
    // The smallest amount worth a withdrawal; the fee is 1.50.
    private static final BigDecimal MIN_WITHDRAWAL = new BigDecimal("1.50");
    private static final int LEADERBOARD_TOP = 10;
    private static final int[] LEADERBOARD_PRIZES = {100, 50, 25};
    private static final long LEAGUE_PERIOD_MILLIS = 7L * 24 * 3600 * 1000;

    // Paths; group 1 of each is whatever base path comes before the route.
    private static final Pattern TOKEN = route("/oauth/token");
    private static final Pattern USERS = route("/v1/users");
    private static final Pattern CURRENT_USER = route("/v1/user");
    private static final Pattern USER = route("/v1/users/([^/]+)");
    private static final Pattern PROFILE = route("/v1/users/([^/]+)/profile");
    private static final Pattern PERSONAL_INFO = route("/v1/users/([^/]+)/personal_info");
    private static final Pattern CHECKIN = route("/v1/users/([^/]+)/checkin");
    private static final Pattern AVATAR = route("/v1/users/([^/]+)/avatar");
    private static final Pattern MATCH = route("/v1/users/([^/]+)/matches/([^/]+)");
    private static final Pattern SCORE = route("/v1/users/([^/]+)/matches/([^/]+)/players/([^/]+)/score");
    private static final Pattern HEARTBEATS = route("/v1/users/([^/]+)/matches/([^/]+)/players/([^/]+)/heartbeats");
    private static final Pattern TICKETS = route("/v1/users/([^/]+)/support_tickets");
    private static final Pattern PUSH_TOKEN = route("/v1/users/([^/]+)/push_token");
    private static final Pattern WITHDRAWALS = route("/v1/users/([^/]+)/withdrawals");
    private static final Pattern PASSWORD_RESETS = route("/v1/password_resets");
    private static final Pattern LEADERBOARD = route("/v1/leaderboard");
    private static final Pattern SETTINGS = route("/v1/settings");
    private static final Pattern REPLAY_SETTINGS = route("/v1/settings/replay");
    private static final Pattern AD_UNITS = route("/v1/ad_units");
    private static final Pattern SUPPORT = route("/v1/support");
    private static final Pattern HELP_CATEGORIES = route("/v1/help/categories");
    private static final Pattern HELP_ARTICLES = route("/v1/help/categories/([^/]+)");
    private static final Pattern TUTORIAL_IMAGE = route("/images/tutorial.png");
    private static final Pattern THEME_IMAGE = route("/assets/theme_images/([^/]+)");
    private static final Pattern STATUS = route("/status/available");

    private static final String[] TICKET_SUBJECTS = {"General Question", "Payments", "Technical Problem", "Report Abuse"};
    private static final String[] GDPR_TICKET_SUBJECTS = {"Request My Data", "Delete My Account"};

    private static final String[][] HELP_CATEGORY_LIST = {
            {"1", "Getting Started"},
            {"2", "Matches and Scores"},
            {"3", "My Account"},
    };
    private static final String[][][] HELP_ARTICLE_LIST = {
            {
                    {"How do I play?", "Pick a tournament in the lobby and press Play. Your score is sent when the game ends."},
                    {"What is practice currency?", "Z is practice currency. It has no cash value and is used for practice tournaments."},
            },
            {
                    {"When is a match decided?", "A match is decided once every player has finished or left it."},
                    {"What happens if I leave a match?", "Leaving a match reports it as aborted, and it counts as a loss."},
            },
            {
                    {"How do I save my account?", "Open the side menu, choose My Account and then Save Account to add an email and password."},
                    {"How do I change my username?", "Open My Account and choose Username. A username can be changed once."},
            },
    };

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final long mTokenLifetimeSeconds;

    // State, guarded by this object.
    private long mNextId = 1000;
    private final Map<String, UserRecord> mUsers = new LinkedHashMap<>();
    private final Map<String, TokenRecord> mAccessTokens = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    private final Map<String, JsonObject> mPersonalInfo = new HashMap<>();
    private final Map<String, byte[]> mAvatars = new HashMap<>();
    private final Map<String, JsonObject> mMatches = new LinkedHashMap<>();
    private final Map<String, JsonObject> mTransactions = new LinkedHashMap<>();
    private final List<JsonObject> mHeartbeats = new ArrayList<>();
    private final List<JsonObject> mTickets = new ArrayList<>();
    private final Map<String, String> mPushTokens = new LinkedHashMap<>();
    private final List<JsonObject> mPasswordResets = new ArrayList<>();
    private final List<JsonObject> mWithdrawals = new ArrayList<>();
    // The league runs a week from the server's start; once it has ended it is finished.
    private long mLeagueEndsAt = System.currentTimeMillis() + LEAGUE_PERIOD_MILLIS;
    private boolean mReplayBetaEnabled;
    private boolean mSettingsDown;

    private StandInServer(HttpServer server, long tokenLifetimeSeconds) {
        mServer = server;
        mTokenLifetimeSeconds = tokenLifetimeSeconds;
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.this.handle(exchange);
            }
        });
    }

    /**
     * Starts on a free port of 127.0.0.1; access tokens last an hour.
     */
    public static StandInServer start() throws IOException {
        return start(0, DEFAULT_TOKEN_LIFETIME_SECONDS);
    }

    /**
     * Starts on a free port of 127.0.0.1 with access tokens that expire after the given seconds.
     */
    public static StandInServer start(long tokenLifetimeSeconds) throws IOException {
        return start(0, tokenLifetimeSeconds);
    }

    private static StandInServer start(int port, long tokenLifetimeSeconds) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StandInServer server = new StandInServer(httpServer, tokenLifetimeSeconds);
        httpServer.start();
        return server;
    }

    /**
     * Base URL without a trailing slash, for example "http://127.0.0.1:41234".
     */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Usage: StandInServer [port] [token lifetime in seconds]; the port defaults to 8080.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long lifetime = args.length > 1 ? Long.parseLong(args[1]) : DEFAULT_TOKEN_LIFETIME_SECONDS;
        StandInServer server = start(port, lifetime);
        System.out.println(TAG + " listening on " + server.url());
    }

    /**
     * Moves the end of the league to the given time from now (0: it has ended).
     */
    public synchronized void setLeagueEnd(long millisFromNow) {
        mLeagueEndsAt = System.currentTimeMillis() + millisFromNow;
    }

    /**
     * While down, the game settings endpoint answers 503, as a server in maintenance would.
     */
    public synchronized void setSettingsDown(boolean down) {
        mSettingsDown = down;
    }

    // region What arrived (for tests)

    /**
     * Support tickets as stored, with their id and user_id, oldest first.
     */
    public synchronized List<JsonObject> getSupportTickets() {
        return new ArrayList<>(mTickets);
    }

    /**
     * Push tokens by user id.
     */
    public synchronized Map<String, String> getPushTokens() {
        return new LinkedHashMap<>(mPushTokens);
    }

    /**
     * Heartbeat scores as stored, oldest first.
     */
    public synchronized List<JsonObject> getHeartbeats() {
        return new ArrayList<>(mHeartbeats);
    }

    /**
     * The match as the server now answers it, or null.
     */
    public synchronized JsonObject getMatch(String matchId) {
        JsonObject match = mMatches.get(matchId);
        return match == null ? null : match.deepCopy();
    }

    /**
     * Transaction ids of the applied score submissions, in order.
     */
    public synchronized List<String> getTransactionIds() {
        return new ArrayList<>(mTransactions.keySet());
    }

    /**
     * Password reset requests (user_id, requested_at), oldest first.
     */
    public synchronized List<JsonObject> getPasswordResets() {
        return new ArrayList<>(mPasswordResets);
    }

    /**
     * Withdrawal requests as stored, oldest first.
     */
    public synchronized List<JsonObject> getWithdrawals() {
        return new ArrayList<>(mWithdrawals);
    }

    /**
     * Puts the players in the replay beta (the replay settings' beta_enabled), or takes them out.
     */
    public synchronized void setReplayBetaEnabled(boolean enabled) {
        mReplayBetaEnabled = enabled;
    }

    // endregion

    // region What happens outside the SDK (for tests)

    /**
     * Another player signs up with this username.
     */
    public synchronized void addUser(String username, String password) {
        UserRecord user = new UserRecord();
        user.id = nextId();
        user.username = username;
        user.password = password;
        mUsers.put(user.id, user);
    }

    /**
     * The player opens the verification link sent to the account's email.
     */
    public synchronized void verifyEmail(String username) {
        findByUsername(username).emailVerified = true;
    }

    /**
     * Money reaches the account (a deposit or a prize); the bonus part can't be withdrawn.
     */
    public synchronized void credit(String username, double cash, double bonus) {
        UserRecord user = findByUsername(username);
        user.cashBalance += cash + bonus;
        user.bonusBalance += bonus;
    }

    // endregion

    // region Dispatch

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            reply = dispatch(request);
        } catch (HttpError e) {
            reply = Reply.json(e.status, errorBody(e.name, e.getMessage(), e.param));
        } catch (RuntimeException e) {
            reply = Reply.json(500, errorBody("SERVER_ERROR", String.valueOf(e), null));
        }
        send(exchange, reply);
    }

    private synchronized Reply dispatch(Request request) throws HttpError {
        String method = request.method;
        String path = request.path;
        Matcher m;

        if ((m = TOKEN.matcher(path)).matches() && is(method, "POST")) {
            return token(request);
        }
        if ((m = USERS.matcher(path)).matches() && is(method, "POST")) {
            return createUser(request);
        }
        if ((m = CURRENT_USER.matcher(path)).matches() && is(method, "GET")) {
            return Reply.json(200, userJson(bearerUser(request)));
        }
        if ((m = SETTINGS.matcher(path)).matches() && is(method, "GET")) {
            requireClientOrBearer(request);
            if (mSettingsDown) {
                throw new HttpError(503, "SERVICE_UNAVAILABLE", "Settings are unavailable", null);
            }
            return Reply.json(200, settings(request.baseUrl + m.group(1)));
        }
        if ((m = REPLAY_SETTINGS.matcher(path)).matches() && is(method, "GET")) {
            requireClientOrBearer(request);
            return Reply.json(200, replaySettings(request, m.group(1)));
        }
        if ((m = AD_UNITS.matcher(path)).matches() && is(method, "GET")) {
            requireClientOrBearer(request);
            return Reply.json(200, adUnits());
        }
        if ((m = SUPPORT.matcher(path)).matches() && is(method, "GET")) {
            requireClientOrBearer(request);
            return Reply.json(200, supportInfo(request.baseUrl + m.group(1)));
        }
        if ((m = LEADERBOARD.matcher(path)).matches() && is(method, "GET")) {
            return Reply.json(200, leaderboard(bearerUser(request)));
        }
        if ((m = PASSWORD_RESETS.matcher(path)).matches() && is(method, "POST")) {
            return requestPasswordReset(request);
        }
        if ((m = HELP_CATEGORIES.matcher(path)).matches() && is(method, "GET")) {
            return Reply.json(200, helpCategories());
        }
        if ((m = HELP_ARTICLES.matcher(path)).matches() && is(method, "GET")) {
            return Reply.json(200, helpArticles(m.group(2)));
        }
        if ((m = TUTORIAL_IMAGE.matcher(path)).matches() && is(method, "GET")) {
            return new Reply(200, "image/png", tutorialImage());
        }
        if ((m = THEME_IMAGE.matcher(path)).matches() && is(method, "GET")) {
            return new Reply(200, "image/png", themeImage());
        }
        if ((m = STATUS.matcher(path)).matches() && is(method, "GET")) {
            JsonObject status = new JsonObject();
            status.addProperty("available", true);
            return Reply.json(200, status);
        }
        if ((m = USER.matcher(path)).matches() && is(method, "PATCH")) {
            return updateUser(request, m.group(2));
        }
        if ((m = PROFILE.matcher(path)).matches() && is(method, "GET")) {
            bearerUser(request);
            return Reply.json(200, profileJson(existingUser(m.group(2))));
        }
        if ((m = PERSONAL_INFO.matcher(path)).matches()) {
            if (is(method, "GET")) {
                UserRecord user = ownUser(request, m.group(2));
                return Reply.json(200, personalInfo(user.id));
            }
            if (is(method, "PUT")) {
                return updatePersonalInfo(request, m.group(2));
            }
        }
        if ((m = CHECKIN.matcher(path)).matches() && is(method, "POST")) {
            ownUser(request, m.group(2));
            return Reply.json(200, new JsonObject());
        }
        if ((m = AVATAR.matcher(path)).matches()) {
            if (is(method, "POST")) {
                return uploadAvatar(request, m.group(1), m.group(2));
            }
            if (is(method, "GET")) {
                byte[] avatar = mAvatars.get(m.group(2));
                if (avatar == null) {
                    throw new HttpError(404, "AVATAR_NOT_FOUND", "This user has no avatar", null);
                }
                return new Reply(200, "image/jpeg", avatar);
            }
        }
        if ((m = MATCH.matcher(path)).matches() && is(method, "GET")) {
            ownUser(request, m.group(2));
            return Reply.json(200, existingMatch(m.group(3)));
        }
        if ((m = SCORE.matcher(path)).matches() && is(method, "PATCH")) {
            return updateScore(request, m.group(2), m.group(3), m.group(4));
        }
        if ((m = HEARTBEATS.matcher(path)).matches() && is(method, "POST")) {
            return createHeartbeat(request, m.group(2), m.group(3), m.group(4));
        }
        if ((m = TICKETS.matcher(path)).matches() && is(method, "POST")) {
            return createTicket(request, m.group(2));
        }
        if ((m = PUSH_TOKEN.matcher(path)).matches() && is(method, "PUT")) {
            return updatePushToken(request, m.group(2));
        }
        if ((m = WITHDRAWALS.matcher(path)).matches() && is(method, "POST")) {
            return requestWithdrawal(request, m.group(2));
        }
        throw new HttpError(404, "NOT_FOUND", "No such endpoint: " + method + " " + path, null);
    }

    // endregion

    // region OAuth and users

    private Reply token(Request request) throws HttpError {
        requireClient(request);
        Map<String, String> form = request.form();
        String grantType = form.get("grant_type");
        UserRecord user;
        if ("password".equals(grantType)) {
            user = findByUsername(form.get("username"));
            if (user == null || !user.password.equals(form.get("password"))) {
                throw new HttpError(400, "INVALID_GRANT", "Invalid username or password", "password");
            }
        } else if ("refresh_token".equals(grantType)) {
            String userId = mRefreshTokens.get(form.get("refresh_token"));
            user = userId == null ? null : mUsers.get(userId);
            if (user == null) {
                throw new HttpError(400, "INVALID_GRANT", "The refresh token is invalid", "refresh_token");
            }
        } else {
            throw new HttpError(400, "UNSUPPORTED_GRANT_TYPE", "Unsupported grant type: " + grantType, "grant_type");
        }

        String accessToken = newToken();
        mAccessTokens.put(accessToken, new TokenRecord(user.id, System.currentTimeMillis() + mTokenLifetimeSeconds * 1000L));
        // A refresh keeps the refresh token, so a second refresh with it still works.
        String refreshToken = "refresh_token".equals(grantType) ? form.get("refresh_token") : newToken();
        mRefreshTokens.put(refreshToken, user.id);

        JsonObject grant = new JsonObject();
        grant.addProperty("access_token", accessToken);
        grant.addProperty("refresh_token", refreshToken);
        grant.addProperty("expires_in", mTokenLifetimeSeconds);
        grant.addProperty("token_type", "bearer");
        grant.addProperty("scope", form.get("scope"));
        return Reply.json(200, grant);
    }

    private Reply createUser(Request request) throws HttpError {
        requireClient(request);
        JsonObject body = request.jsonObject();
        String password = string(body, "password");
        if (password == null || password.isEmpty()) {
            throw new HttpError(422, "PARAMETER_VALIDATION_ERROR", "A password is required", "password");
        }
        String id = nextId();
        String username = string(body, "username");
        if (username == null || username.isEmpty()) {
            username = "player" + id;
        }
        if (findByUsername(username) != null) {
            throw usernameTaken(username);
        }
        String email = string(body, "email");
        if (email != null) {
            checkEmail(email, null);
        }

        UserRecord user = new UserRecord();
        user.id = id;
        user.username = username;
        user.password = password;
        user.email = email;
        user.emailOptIn = body.has("email_opt_in") && body.get("email_opt_in").getAsBoolean();
        mUsers.put(id, user);
        return Reply.json(201, userJson(user));
    }

    private Reply updateUser(Request request, String userId) throws HttpError {
        UserRecord user = ownUser(request, userId);
        JsonObject patch = request.jsonObject();

        String username = string(patch, "username");
        String email = string(patch, "email");
        String password = string(patch, "password");

        // Every field is checked before anything changes, so a rejected patch changes nothing.
        boolean renames = username != null && !username.equals(user.username);
        if (renames) {
            if (username.isEmpty()) {
                throw new HttpError(422, "PARAMETER_VALIDATION_ERROR", "A username is required", "username");
            }
            if (findByUsername(username) != null) {
                throw usernameTaken(username);
            }
            if (!user.canUpdateUsername) {
                throw new HttpError(422, "USERNAME_CHANGE_NOT_ALLOWED", "The username was already changed once", "username");
            }
        }
        if (email != null) {
            checkEmail(email, user.id);
        }
        if (password != null) {
            if (!user.password.equals(string(patch, "old_password"))) {
                throw new HttpError(422, "INVALID_OLD_PASSWORD", "The current password is wrong", "old_password");
            }
            if (password.length() < MIN_PASSWORD_LENGTH) {
                throw new HttpError(422, "INVALID_PASSWORD",
                        "A password needs at least " + MIN_PASSWORD_LENGTH + " characters", "password");
            }
        }

        if (renames) {
            user.username = username;
            user.canUpdateUsername = false;
        }
        if (email != null && !email.equalsIgnoreCase(user.email == null ? "" : user.email)) {
            user.email = email;
            user.emailVerified = false;
        }
        if (password != null) {
            user.password = password;
        }
        if (patch.has("email_opt_in") && !patch.get("email_opt_in").isJsonNull()) {
            user.emailOptIn = patch.get("email_opt_in").getAsBoolean();
        }
        return Reply.json(200, userJson(user));
    }

    private void checkEmail(String email, String ownerId) throws HttpError {
        int at = email.indexOf('@');
        if (at < 1 || email.indexOf('.', at) < at + 2 || email.endsWith(".")) {
            throw new HttpError(422, "INVALID_EMAIL", "That is not a valid email address", "email");
        }
        for (UserRecord other : mUsers.values()) {
            if (!other.id.equals(ownerId) && email.equalsIgnoreCase(other.email)) {
                throw new HttpError(422, "EMAIL_TAKEN", "That email address is already in use", "email");
            }
        }
    }

    private static HttpError usernameTaken(String username) {
        return new HttpError(422, "USERNAME_TAKEN", "The username " + username + " is already taken", "username");
    }

    private JsonObject personalInfo(String userId) {
        JsonObject info = mPersonalInfo.get(userId);
        if (info == null) {
            info = new JsonObject();
            info.addProperty("first_name", "");
            info.addProperty("last_name", "");
            info.addProperty("phone_number", "");
            info.add("shipping_address", emptyAddress());
            mPersonalInfo.put(userId, info);
        }
        return info;
    }

    private Reply updatePersonalInfo(Request request, String userId) throws HttpError {
        UserRecord user = ownUser(request, userId);
        JsonObject info = request.jsonObject();
        // The address is always answered, so one left out stays as it was.
        if (!info.has("shipping_address") || !info.get("shipping_address").isJsonObject()) {
            info.add("shipping_address", personalInfo(user.id).get("shipping_address"));
        }
        mPersonalInfo.put(user.id, info);
        return Reply.json(200, info);
    }

    private static JsonObject emptyAddress() {
        JsonObject address = new JsonObject();
        address.addProperty("address_line_one", "");
        address.addProperty("address_line_two", "");
        address.addProperty("city", "");
        address.addProperty("state", "");
        address.addProperty("zip", "");
        address.addProperty("country", "US");
        return address;
    }

    private Reply uploadAvatar(Request request, String prefix, String userId) throws HttpError {
        UserRecord user = ownUser(request, userId);
        byte[] image = request.multipartPart("avatar");
        if (image == null || image.length == 0) {
            throw new HttpError(422, "PARAMETER_VALIDATION_ERROR", "An avatar image is required", "avatar");
        }
        mAvatars.put(user.id, image);
        user.avatarUrl = request.baseUrl + prefix + "/v1/users/" + user.id + "/avatar";
        return Reply.json(200, userJson(user));
    }

    private Reply updatePushToken(Request request, String userId) throws HttpError {
        UserRecord user = ownUser(request, userId);
        String pushToken = string(request.jsonObject(), "push_token");
        if (pushToken == null || pushToken.isEmpty()) {
            throw new HttpError(422, "PARAMETER_VALIDATION_ERROR", "A push token is required", "push_token");
        }
        mPushTokens.put(user.id, pushToken);
        return Reply.json(200, new JsonObject());
    }

    /**
     * Records a reset for the account named by username or email (standing in for the email the
     * real server sends).
     */
    private Reply requestPasswordReset(Request request) throws HttpError {
        requireClientOrBearer(request);
        JsonObject body = request.jsonObject();
        String email = string(body, "email");
        String username = string(body, "username");
        UserRecord user = null;
        if (email != null) {
            for (UserRecord candidate : mUsers.values()) {
                if (email.equalsIgnoreCase(candidate.email)) {
                    user = candidate;
                }
            }
        } else {
            user = findByUsername(username);
        }
        if (user == null) {
            throw new HttpError(404, "USER_NOT_FOUND", "No account has that " + (email != null ? "email" : "username"),
                    email != null ? "email" : "username");
        }
        JsonObject reset = new JsonObject();
        reset.addProperty("user_id", user.id);
        reset.addProperty("requested_at", now());
        mPasswordResets.add(reset);
        return Reply.json(201, reset);
    }

    /**
     * Takes the amount off the cash balance; bonus money cannot be withdrawn.
     */
    private Reply requestWithdrawal(Request request, String userId) throws HttpError {
        UserRecord user = ownUser(request, userId);
        JsonObject body = request.jsonObject();
        if (!body.has("amount") || body.get("amount").isJsonNull()) {
            throw new HttpError(422, "PARAMETER_VALIDATION_ERROR", "An amount is required", "amount");
        }
        BigDecimal amount = body.get("amount").getAsBigDecimal();
        if (amount.compareTo(MIN_WITHDRAWAL) <= 0) {
            throw new HttpError(422, "INVALID_WITHDRAWAL_AMOUNT", "A withdrawal must be more than " + MIN_WITHDRAWAL, "amount");
        }
        BigDecimal available = BigDecimal.valueOf(user.cashBalance).subtract(BigDecimal.valueOf(user.bonusBalance));
        if (amount.compareTo(available) > 0) {
            throw new HttpError(422, "INSUFFICIENT_FUNDS", "The amount is more than the withdrawable balance of "
                    + available.setScale(2, RoundingMode.HALF_UP), "amount");
        }
        user.cashBalance = BigDecimal.valueOf(user.cashBalance).subtract(amount).doubleValue();
        JsonObject withdrawal = new JsonObject();
        withdrawal.addProperty("id", nextId());
        withdrawal.addProperty("user_id", user.id);
        withdrawal.addProperty("amount", amount);
        withdrawal.addProperty("code", string(body, "code"));
        withdrawal.addProperty("state", "PENDING");
        withdrawal.addProperty("requested_at", now());
        mWithdrawals.add(withdrawal);
        return Reply.json(201, withdrawal);
    }

    private Reply createTicket(Request request, String userId) throws HttpError {
        UserRecord user = ownUser(request, userId);
        JsonObject ticket = request.jsonObject();
        String message = string(ticket, "message");
        if (message == null || message.trim().isEmpty()) {
            throw new HttpError(422, "PARAMETER_VALIDATION_ERROR", "A message is required", "message");
        }
        ticket.addProperty("id", nextId());
        ticket.addProperty("user_id", user.id);
        ticket.addProperty("created_at", now());
        mTickets.add(ticket);
        return Reply.json(201, ticket);
    }

    // endregion

    // region Matches

    private JsonObject existingMatch(String matchId) throws HttpError {
        JsonObject match = mMatches.get(matchId);
        if (match == null) {
            throw new HttpError(404, "MATCH_NOT_FOUND", "No match " + matchId, "match_id");
        }
        return match;
    }

    /**
     * FINISHED sets the player's score, ABORTED leaves it at zero. When every player of the
     * match is done, the match is COMPLETED and places and outcomes are given. The same
     * transaction id again gets the first answer back and changes nothing.
     */
    private Reply updateScore(Request request, String userId, String matchId, String playerId) throws HttpError {
        UserRecord user = ownUser(request, userId);
        String transactionId = request.header("X-Lanravo-Transaction-Id");
        if (transactionId != null && mTransactions.containsKey(transactionId)) {
            return Reply.json(200, mTransactions.get(transactionId));
        }

        JsonObject patch = request.jsonObject();
        String state = string(patch, "state");
        if (!"FINISHED".equals(state) && !"ABORTED".equals(state)) {
            throw new HttpError(422, "PARAMETER_VALIDATION_ERROR", "The state must be FINISHED or ABORTED", "state");
        }
        BigDecimal score = null;
        if ("FINISHED".equals(state)) {
            if (!patch.has("score") || patch.get("score").isJsonNull()) {
                throw new HttpError(422, "PARAMETER_VALIDATION_ERROR", "A finished match needs a score", "score");
            }
            score = patch.get("score").getAsBigDecimal();
        }

        // A match the SDK got from the lobby is first heard of here.
        JsonObject match = mMatches.get(matchId);
        if (match == null) {
            match = newMatch(matchId);
            mMatches.put(matchId, match);
        }
        JsonObject player = findPlayer(match, playerId);
        if (player == null) {
            player = newPlayer(playerId, user);
            match.getAsJsonArray("players").add(player);
        } else if (!user.id.equals(string(player, "user_id"))) {
            throw new HttpError(403, "INVALID_USER_ID", "Player " + playerId + " is not this user", "player_id");
        }
        String playerState = string(player, "state");
        if ("FINISHED".equals(playerState) || "ABORTED".equals(playerState)) {
            throw new HttpError(422, "MATCH_ALREADY_SUBMITTED", "This player's result was already submitted", "player_id");
        }

        player.addProperty("state", state);
        if (score != null) {
            player.addProperty("score", score);
            player.addProperty("best_score", score);
        }
        String matchmakerMatchId = string(patch, "matchmaker_match_id");
        if (matchmakerMatchId != null && !matchmakerMatchId.isEmpty()) {
            match.addProperty("matchmaker_match_id", matchmakerMatchId);
        }
        completeIfDone(match);

        JsonObject answer = match.deepCopy();
        if (transactionId != null) {
            mTransactions.put(transactionId, answer);
        }
        return Reply.json(200, answer);
    }

    private JsonObject newMatch(String matchId) {
        JsonObject match = new JsonObject();
        match.addProperty("id", matchId);
        match.addProperty("name", "Match " + matchId);
        match.addProperty("tournament_id", 0);
        match.addProperty("category", "PENDING");
        match.addProperty("type", "STANDARD");
        match.addProperty("started_at", now());
        match.add("players", new JsonArray());
        match.add("rules", new JsonArray());
        return match;
    }

    private JsonObject newPlayer(String playerId, UserRecord user) {
        JsonObject player = new JsonObject();
        player.addProperty("id", playerId);
        player.addProperty("user_id", user.id);
        player.addProperty("name", user.username);
        player.addProperty("avatar_url", user.avatarUrl);
        player.addProperty("score", 0);
        player.addProperty("best_score", 0);
        player.addProperty("position", 0);
        player.addProperty("state", "STARTED");
        return player;
    }

    private static JsonObject findPlayer(JsonObject match, String playerId) {
        for (JsonElement element : match.getAsJsonArray("players")) {
            JsonObject player = element.getAsJsonObject();
            if (playerId.equals(string(player, "id"))) {
                return player;
            }
        }
        return null;
    }

    private static void completeIfDone(JsonObject match) {
        List<JsonObject> players = new ArrayList<>();
        for (JsonElement element : match.getAsJsonArray("players")) {
            JsonObject player = element.getAsJsonObject();
            String state = string(player, "state");
            if (!"FINISHED".equals(state) && !"ABORTED".equals(state)) {
                return;
            }
            players.add(player);
        }
        // Finished players by score, highest first, then aborted ones.
        Collections.sort(players, (a, b) -> {
            boolean aAborted = "ABORTED".equals(string(a, "state"));
            boolean bAborted = "ABORTED".equals(string(b, "state"));
            if (aAborted != bAborted) {
                return aAborted ? 1 : -1;
            }
            return b.get("score").getAsBigDecimal().compareTo(a.get("score").getAsBigDecimal());
        });
        BigDecimal best = players.isEmpty() ? null : players.get(0).get("score").getAsBigDecimal();
        int winners = 0;
        for (JsonObject player : players) {
            if (!"ABORTED".equals(string(player, "state")) && player.get("score").getAsBigDecimal().compareTo(best) == 0) {
                winners++;
            }
        }
        int position = 0;
        BigDecimal previous = null;
        for (int i = 0; i < players.size(); i++) {
            JsonObject player = players.get(i);
            boolean aborted = "ABORTED".equals(string(player, "state"));
            BigDecimal score = player.get("score").getAsBigDecimal();
            // Equal scores share a place.
            if (aborted || previous == null || score.compareTo(previous) != 0) {
                position = i + 1;
            }
            previous = aborted ? null : score;
            player.addProperty("position", position);
            String outcome;
            if (aborted || position != 1) {
                outcome = "LOSS";
            } else {
                outcome = winners > 1 ? "DRAW" : "WIN";
            }
            player.addProperty("outcome", outcome);
        }
        match.addProperty("category", "COMPLETED");
        match.addProperty("finished_at", now());
    }

    /**
     * The league of all players: a win in a completed match counts 1, a draw 0.5. Equal counts
     * share a place.
     */
    private JsonObject leaderboard(UserRecord caller) {
        final Map<String, Double> points = new LinkedHashMap<>();
        for (UserRecord user : mUsers.values()) {
            points.put(user.id, 0.0);
        }
        for (JsonObject match : mMatches.values()) {
            if (!"COMPLETED".equals(string(match, "category"))) {
                continue;
            }
            for (JsonElement element : match.getAsJsonArray("players")) {
                JsonObject player = element.getAsJsonObject();
                String userId = string(player, "user_id");
                String outcome = string(player, "outcome");
                if (userId != null && points.containsKey(userId)) {
                    double add = "WIN".equals(outcome) ? 1 : "DRAW".equals(outcome) ? 0.5 : 0;
                    points.put(userId, points.get(userId) + add);
                }
            }
        }
        List<String> ranking = new ArrayList<>(points.keySet());
        Collections.sort(ranking, (a, b) -> Double.compare(points.get(b), points.get(a)));

        String updated = now();
        JsonArray top = new JsonArray();
        JsonObject own = null;
        int place = 0;
        for (int i = 0; i < ranking.size(); i++) {
            String userId = ranking.get(i);
            if (i == 0 || points.get(userId).compareTo(points.get(ranking.get(i - 1))) != 0) {
                place = i + 1;
            }
            UserRecord user = mUsers.get(userId);
            JsonObject row = new JsonObject();
            row.addProperty("place", place);
            row.addProperty("user_id", user.id);
            row.addProperty("name", user.username);
            row.addProperty("picture_url", user.avatarUrl);
            row.addProperty("winnings", points.get(userId));
            row.addProperty("updated_date", updated);
            if (i < LEADERBOARD_TOP) {
                top.add(row);
            }
            if (user.id.equals(caller.id)) {
                own = row;
            }
        }

        JsonArray prizes = new JsonArray();
        for (int i = 0; i < LEADERBOARD_PRIZES.length; i++) {
            JsonObject prize = new JsonObject();
            prize.addProperty("place", i + 1);
            prize.addProperty("amount", LEADERBOARD_PRIZES[i]);
            prizes.add(prize);
        }

        JsonObject leaderboard = new JsonObject();
        leaderboard.addProperty("id", "league-1");
        leaderboard.addProperty("type", "Z");
        leaderboard.addProperty("is_finished", System.currentTimeMillis() >= mLeagueEndsAt);
        leaderboard.add("prizes", prizes);
        leaderboard.add("top_players", top);
        leaderboard.add("player", own);
        return leaderboard;
    }

    private Reply createHeartbeat(Request request, String userId, String matchId, String playerId) throws HttpError {
        UserRecord user = ownUser(request, userId);
        JsonObject body = request.jsonObject();
        if (!body.has("score") || body.get("score").isJsonNull()) {
            throw new HttpError(422, "PARAMETER_VALIDATION_ERROR", "A score is required", "score");
        }
        JsonObject heartbeat = new JsonObject();
        heartbeat.addProperty("id", nextId());
        heartbeat.addProperty("user_id", user.id);
        heartbeat.addProperty("match_id", matchId);
        heartbeat.addProperty("player_id", playerId);
        heartbeat.addProperty("score", body.get("score").getAsBigDecimal());
        heartbeat.addProperty("reported_at", string(body, "reported_at"));
        mHeartbeats.add(heartbeat);
        return Reply.json(201, heartbeat);
    }

    // endregion

    // region Game-wide data

    /**
     * The settings the SDK reads, as name/value text pairs. The names are those of
     * com.lanravo.util.GameSetting and the ones the SDK looks up directly.
     */
    private JsonArray settings(String base) {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("heartbeat.status", "ON");
        settings.put("heartbeat.seconds", "10");
        settings.put("ota.basePackageUrl", base + "/ota");
        settings.put("theme.customUrl", "");
        settings.put("cognito.region", "us-east-1");
        settings.put("cognito.poolId", "us-east-1:00000000-0000-0000-0000-000000000000");
        settings.put("virtualCurrency.only", "false");
        settings.put("gdpr.enabled", "true");
        settings.put("intro.video.length", "6");
        settings.put("tutorial_image_url", base + "/images/tutorial.png");
        settings.put("playerChat.enabled", "TRUE");
        settings.put("sync_max_disconnection_millis", "30000");
        settings.put("sync.versus.pregameAbortTimeout.millis", "15000");
        settings.put("sync_device_to_device_message_interval_millis", "1000");
        settings.put("sync_max_message_size", "32768");

        JsonArray cells = new JsonArray();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            JsonObject cell = new JsonObject();
            cell.addProperty("name", setting.getKey());
            cell.addProperty("value", setting.getValue());
            cells.add(cell);
        }
        return cells;
    }

    private JsonObject replaySettings(Request request, String prefix) {
        JsonObject replay = new JsonObject();
        replay.addProperty("application_name", "live");
        replay.addProperty("bit_rate", 1000000);
        replay.addProperty("codec", "H264");
        replay.addProperty("frame_rate", 30);
        replay.addProperty("host", request.host());
        replay.addProperty("key_frame_interval", 2);
        replay.addProperty("login", "");
        replay.addProperty("network_protocol", "TCP");
        replay.addProperty("password", "");
        replay.addProperty("port", "1935");
        replay.addProperty("scale", "0.5");
        replay.addProperty("streaming_protocol", "RTSP");
        replay.addProperty("cdn_base_url", request.baseUrl + prefix + "/replays");
        replay.addProperty("cdn_no_replay_extension", "_noreplay.jpg");
        replay.addProperty("cdn_file_extension", ".mp4");
        replay.addProperty("share_base_url", request.baseUrl + prefix + "/share");
        replay.addProperty("beta_enabled", mReplayBetaEnabled);
        return replay;
    }

    private static JsonArray adUnits() {
        JsonArray units = new JsonArray();
        JsonObject interstitial = new JsonObject();
        interstitial.addProperty("name", "interstitial");
        interstitial.addProperty("ad_unit_id", "stand-in-interstitial");
        units.add(interstitial);
        return units;
    }

    private static JsonObject supportInfo(String base) {
        JsonObject info = new JsonObject();
        info.add("ticket_subjects", stringArray(TICKET_SUBJECTS));
        info.add("gdpr_ticket_subjects", stringArray(GDPR_TICKET_SUBJECTS));
        info.addProperty("help_categories_url", base + "/v1/help/categories");
        return info;
    }

    private static JsonArray helpCategories() {
        JsonArray categories = new JsonArray();
        for (String[] category : HELP_CATEGORY_LIST) {
            JsonObject entry = new JsonObject();
            entry.addProperty("title", category[1]);
            entry.addProperty("id", category[0]);
            categories.add(entry);
        }
        return categories;
    }

    private static JsonArray helpArticles(String categoryId) throws HttpError {
        for (int i = 0; i < HELP_CATEGORY_LIST.length; i++) {
            if (HELP_CATEGORY_LIST[i][0].equals(categoryId)) {
                JsonArray articles = new JsonArray();
                for (String[] article : HELP_ARTICLE_LIST[i]) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("title", article[0]);
                    entry.addProperty("body", article[1]);
                    articles.add(entry);
                }
                return articles;
            }
        }
        throw new HttpError(404, "CATEGORY_NOT_FOUND", "No help category " + categoryId, "id");
    }

    // endregion

    // region Auth

    private void requireClient(Request request) throws HttpError {
        String authorization = request.header("Authorization");
        if (basicGameId(authorization) == null) {
            throw new HttpError(401, "INVALID_CLIENT", "The game's client credentials are missing", null);
        }
    }

    private void requireClientOrBearer(Request request) throws HttpError {
        String authorization = request.header("Authorization");
        if (basicGameId(authorization) == null) {
            bearerUser(request);
        }
    }

    /**
     * The game id of "Basic base64(gameId + ':')", or null.
     */
    private static String basicGameId(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            return colon > 0 ? credentials.substring(0, colon) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private UserRecord bearerUser(Request request) throws HttpError {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            throw new HttpError(401, "UNAUTHORIZED", "A bearer token is required", null);
        }
        TokenRecord token = mAccessTokens.get(authorization.substring(7).trim());
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw new HttpError(401, "INVALID_TOKEN", "The access token is invalid or has expired", null);
        }
        UserRecord user = mUsers.get(token.userId);
        if (user == null) {
            throw new HttpError(401, "INVALID_TOKEN", "The access token's user no longer exists", null);
        }
        return user;
    }

    /**
     * The token's user, who must be the user named in the path.
     */
    private UserRecord ownUser(Request request, String userId) throws HttpError {
        UserRecord user = bearerUser(request);
        if (!user.id.equals(userId)) {
            throw new HttpError(403, "INVALID_USER_ID", "The token does not belong to user " + userId, "user_id");
        }
        return user;
    }

    private UserRecord existingUser(String userId) throws HttpError {
        UserRecord user = mUsers.get(userId);
        if (user == null) {
            throw new HttpError(404, "INVALID_USER_ID", "No user " + userId, "user_id");
        }
        return user;
    }

    private UserRecord findByUsername(String username) {
        if (username == null) {
            return null;
        }
        for (UserRecord user : mUsers.values()) {
            if (user.username.equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    // endregion

    // region JSON helpers

    private static JsonObject userJson(UserRecord user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("username", user.username);
        json.addProperty("email", user.email);
        json.addProperty("email_verified", user.emailVerified);
        json.addProperty("email_opt_in", user.emailOptIn);
        json.addProperty("can_update_username", user.canUpdateUsername);
        json.addProperty("avatar_url", user.avatarUrl);
        json.addProperty("cash_balance", user.cashBalance);
        json.addProperty("bonus_balance", user.bonusBalance);
        json.addProperty("z_balance", user.zBalance);
        json.addProperty("unread_support_message_count", user.unreadSupportMessageCount);
        return json;
    }

    private static JsonObject profileJson(UserRecord user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("username", user.username);
        json.addProperty("avatar_url", user.avatarUrl);
        return json;
    }

    private static JsonArray errorBody(String name, String message, String param) {
        JsonObject error = new JsonObject();
        error.addProperty("name", name);
        error.addProperty("message", message);
        error.addProperty("param", param);
        JsonArray errors = new JsonArray();
        errors.add(error);
        return errors;
    }

    private static JsonArray stringArray(String[] values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private synchronized String nextId() {
        return Long.toString(mNextId++);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * A plain 640x360 PNG for the game tutorial setting.
     */
    private static byte[] tutorialImage() {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x1E, 0x5A, 0xA8));
        graphics.fillRect(0, 0, 640, 360);
        graphics.setColor(Color.WHITE);
        graphics.fillRoundRect(220, 130, 200, 100, 24, 24);
        graphics.dispose();
        return png(image);
    }

    /**
     * A plain 64x64 PNG, a gold coin, for any image the theme names (e.g. the practice currency
     * icon of the coin shower).
     */
    private static byte[] themeImage() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xF5, 0xC2, 0x2A));
        graphics.fillOval(0, 0, 64, 64);
        graphics.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Pattern route(String path) {
        return Pattern.compile("(.*?)" + path);
    }

    private static boolean is(String method, String expected) {
        return expected.equalsIgnoreCase(method);
    }

    // endregion

    // region HTTP plumbing

    private void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        exchange.close();
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class HttpError extends Exception {
        final int status;
        final String name;
        final String param;

        HttpError(int status, String name, String message, String param) {
            super(message);
            this.status = status;
            this.name = name;
            this.param = param;
        }
    }

    private static final class UserRecord {
        String id;
        String username;
        String password;
        String email;
        boolean emailOptIn;
        boolean emailVerified;
        boolean canUpdateUsername = true;
        String avatarUrl;
        double cashBalance;
        double bonusBalance;
        int zBalance;
        int unreadSupportMessageCount;
    }

    private static final class TokenRecord {
        final String userId;
        final long expiresAt;

        TokenRecord(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * One request, read fully: method, path, headers, body, and the base URL it was sent to.
     */
    private static final class Request {
        final String method;
        final String path;
        final String baseUrl;
        final byte[] body;
        private final HttpExchange mExchange;

        Request(HttpExchange exchange) throws IOException {
            mExchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
            }
            baseUrl = "http://" + host;
            body = readAll(exchange.getRequestBody());
        }

        String header(String name) {
            return mExchange.getRequestHeaders().getFirst(name);
        }

        /**
         * The host name the request was sent to, without the port.
         */
        String host() {
            String host = baseUrl.substring("http://".length());
            int colon = host.lastIndexOf(':');
            return colon > 0 && !host.endsWith("]") ? host.substring(0, colon) : host;
        }

        JsonObject jsonObject() throws HttpError {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new JsonObject();
            }
            try {
                JsonElement json = new JsonParser().parse(text);
                if (json.isJsonObject()) {
                    return json.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                // Answered below.
            }
            throw new HttpError(400, "INVALID_JSON", "The request body is not a JSON object", null);
        }

        Map<String, String> form() {
            Map<String, String> form = new HashMap<>();
            String text = new String(body, StandardCharsets.UTF_8);
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                try {
                    String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                    String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                    form.put(name, value);
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            return form;
        }

        /**
         * The bytes of the multipart/form-data part with the given name, or null.
         */
        byte[] multipartPart(String name) throws HttpError {
            String contentType = header("Content-Type");
            int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (boundaryAt < 0) {
                throw new HttpError(400, "INVALID_MULTIPART", "The request is not multipart/form-data", null);
            }
            String boundary = contentType.substring(boundaryAt + "boundary=".length()).split(";")[0].trim();
            if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                boundary = boundary.substring(1, boundary.length() - 1);
            }
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

            int partStart = indexOf(body, delimiter, 0);
            while (partStart >= 0) {
                int headersStart = partStart + delimiter.length;
                int headersEnd = indexOf(body, headerEnd, headersStart);
                if (headersEnd < 0) {
                    return null;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
                int dataStart = headersEnd + headerEnd.length;
                int dataEnd = indexOf(body, nextDelimiter, dataStart);
                if (dataEnd < 0) {
                    return null;
                }
                if (headers.contains("name=\"" + name + "\"")) {
                    byte[] data = new byte[dataEnd - dataStart];
                    System.arraycopy(body, dataStart, data, 0, data.length);
                    return data;
                }
                partStart = dataEnd + 2;
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        }
    }

    // endregion
}
