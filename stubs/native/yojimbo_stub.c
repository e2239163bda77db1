/*
 * Stand-in for the native sync client library lanravo_yojimbo_jni (the real-time match client of
 * com.lanravo.sync.YojimboSyncBridge). There is no game server here: this is a plain loopback session.
 *
 * - connect_client succeeds at once: every player of the match counts as connected, startMatch() is called
 *   back, and then connect_client keeps running the session on the calling thread (the Java worker thread that
 *   YojimboSyncBridge.connectClient starts and gives a Looper), so every callback into Java comes from that
 *   thread. It returns true when the session ends (disconnect_client, or a new connect_client).
 * - The session exchanges messages every EXCHANGE_INTERVAL_MS. Game data sent with send_game_data comes back
 *   one exchange later through onDidReceiveData(byte[]), in the order sent.
 * - send_match_completed marks the match completed; one exchange later the loopback server confirms it through
 *   onMatchCompleted(true).
 * - start_internal_thread_analytics reports the measured exchange interval through setTickRateMillis each
 *   exchange and, with internal messages enabled, the round trip of an internal message (every `interval` ms,
 *   or every exchange for 0) through setMessageRoundTripLatencyMillis, until stop_analytics.
 * - The getters answer from the session's state; with yojimbo logging enabled the client logs through
 *   YojimboSyncBridge.contraUtilsLog(String).
 *
 * Each native is exported under its JNI name and also under the name Robolectric gives a native method of a
 * class it instruments ($$robo$$<name>$nativeBinding), so the same library binds either way.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define EXCHANGE_INTERVAL_MS 16
#define ADDRESS_TYPE_NONE 0
#define ADDRESS_TYPE_IPV4 1

enum event_type { EVENT_GAME_DATA, EVENT_MATCH_COMPLETED, EVENT_ANALYTICS_MESSAGE };

struct event {
    enum event_type type;
    long long due_ms;   /* monotonic time from which the event may be delivered */
    long long sent_ms;  /* monotonic time at which it was sent */
    struct event *next;
    jsize length;
    jbyte data[];
};

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond;
static pthread_once_t g_cond_once = PTHREAD_ONCE_INIT;

/* All below under g_lock. */
static int g_logging;
static unsigned long g_generation;      /* changes on every connect and disconnect */
static int g_connected;
static int g_max_players;
static int g_match_completed;
static int g_max_disconnect_ms;
static int g_analytics;
static int g_analytics_internal;
static int g_analytics_interval_ms;
static struct event *g_head;
static struct event *g_tail;

static void init_cond(void) {
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&g_cond, &attr);
    pthread_condattr_destroy(&attr);
}

static long long monotonic_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static long long realtime_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Call with g_lock held. */
static void enqueue_locked(struct event *e) {
    e->next = NULL;
    if (g_tail) {
        g_tail->next = e;
    } else {
        g_head = e;
    }
    g_tail = e;
}

/* Call with g_lock held. */
static void clear_queue_locked(void) {
    struct event *e = g_head;
    while (e) {
        struct event *next = e->next;
        free(e);
        e = next;
    }
    g_head = g_tail = NULL;
}

static struct event *new_event(enum event_type type, jsize length) {
    struct event *e = calloc(1, sizeof(struct event) + (size_t) length);
    if (e) {
        long long now = monotonic_ms();
        e->type = type;
        e->sent_ms = now;
        e->due_ms = now + EXCHANGE_INTERVAL_MS;
        e->length = length;
    }
    return e;
}

/* A Java exception thrown by a callback is printed and cleared; the session goes on. */
static void report_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Logs through YojimboSyncBridge.contraUtilsLog(String) when yojimbo logging is enabled. */
static void log_message(JNIEnv *env, jclass bridge_class, const char *format, ...) {
    pthread_mutex_lock(&g_lock);
    int logging = g_logging;
    pthread_mutex_unlock(&g_lock);
    if (!logging) {
        return;
    }
    char text[512];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);

    jmethodID log = (*env)->GetStaticMethodID(env, bridge_class, "contraUtilsLog", "(Ljava/lang/String;)V");
    if (log == NULL) {
        report_exception(env);
        return;
    }
    jstring message = (*env)->NewStringUTF(env, text);
    if (message == NULL) {
        report_exception(env);
        return;
    }
    (*env)->CallStaticVoidMethod(env, bridge_class, log, message);
    report_exception(env);
    (*env)->DeleteLocalRef(env, message);
}

static char *copy_string(JNIEnv *env, jstring value) {
    if (value == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) {
        return NULL;
    }
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* Delivers one event to Java. */
static void deliver(JNIEnv *env, jclass bridge_class, jobject bridge, struct event *e, long long now,
                    jmethodID on_did_receive_data, jmethodID on_match_completed, jmethodID set_round_trip) {
    switch (e->type) {
        case EVENT_GAME_DATA: {
            jbyteArray array = (*env)->NewByteArray(env, e->length);
            if (array == NULL) {
                report_exception(env);
                return;
            }
            (*env)->SetByteArrayRegion(env, array, 0, e->length, e->data);
            (*env)->CallVoidMethod(env, bridge, on_did_receive_data, array);
            report_exception(env);
            (*env)->DeleteLocalRef(env, array);
            break;
        }
        case EVENT_MATCH_COMPLETED:
            log_message(env, bridge_class, "yojimbo: match completed confirmed by the server");
            (*env)->CallVoidMethod(env, bridge, on_match_completed, JNI_TRUE);
            report_exception(env);
            break;
        case EVENT_ANALYTICS_MESSAGE:
            (*env)->CallStaticVoidMethod(env, bridge_class, set_round_trip, (jlong) (now - e->sent_ms));
            report_exception(env);
            break;
    }
}

static jboolean connect_client(JNIEnv *env, jclass bridge_class, jstring connection_token, jstring match_id,
                               jstring user_id, jint max_players, jint pregame_disconnect_time,
                               jint max_disconnect_time, jstring server_url) {
    pthread_once(&g_cond_once, init_cond);

    jmethodID constructor = (*env)->GetMethodID(env, bridge_class, "<init>", "()V");
    jmethodID start_match = (*env)->GetStaticMethodID(env, bridge_class, "startMatch", "()V");
    jmethodID on_did_receive_data = (*env)->GetMethodID(env, bridge_class, "onDidReceiveData", "([B)V");
    jmethodID on_match_completed = (*env)->GetMethodID(env, bridge_class, "onMatchCompleted", "(Z)V");
    jmethodID set_tick_rate = (*env)->GetStaticMethodID(env, bridge_class, "setTickRateMillis", "(I)V");
    jmethodID set_round_trip =
            (*env)->GetStaticMethodID(env, bridge_class, "setMessageRoundTripLatencyMillis", "(J)V");
    if (!constructor || !start_match || !on_did_receive_data || !on_match_completed || !set_tick_rate
            || !set_round_trip) {
        /* NoSuchMethodError is pending and reaches the caller. */
        return JNI_FALSE;
    }
    jobject bridge = (*env)->NewObject(env, bridge_class, constructor);
    if (bridge == NULL) {
        return JNI_FALSE;
    }

    char *match = copy_string(env, match_id);
    char *user = copy_string(env, user_id);
    char *url = copy_string(env, server_url);

    pthread_mutex_lock(&g_lock);
    unsigned long generation = ++g_generation;
    clear_queue_locked();
    g_connected = 1;
    g_max_players = max_players;
    g_match_completed = 0;
    g_max_disconnect_ms = max_disconnect_time;
    g_analytics = 0;
    /* Ends the session of an earlier connect, if one is still running. */
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);

    log_message(env, bridge_class,
                "yojimbo: connected to loopback session (match %s, player %s, %d players, server %s, %s token); "
                "pregame timeout %d ms, max disconnection %d ms",
                match ? match : "(none)", user ? user : "(none)", (int) max_players,
                url ? url : "(default)", connection_token ? "with" : "no",
                (int) pregame_disconnect_time, (int) max_disconnect_time);
    free(match);
    free(user);
    free(url);

    /* Every player is connected: the match starts. */
    (*env)->CallStaticVoidMethod(env, bridge_class, start_match);
    report_exception(env);

    long long last_exchange = monotonic_ms();
    long long last_analytics_message = 0;

    pthread_mutex_lock(&g_lock);
    while (g_generation == generation && g_connected) {
        struct timespec wake;
        clock_gettime(CLOCK_MONOTONIC, &wake);
        wake.tv_nsec += (long) EXCHANGE_INTERVAL_MS * 1000000L;
        if (wake.tv_nsec >= 1000000000L) {
            wake.tv_sec += 1;
            wake.tv_nsec -= 1000000000L;
        }
        pthread_cond_timedwait(&g_cond, &g_lock, &wake);
        if (g_generation != generation || !g_connected) {
            break;
        }

        /* Takes, in order, the events whose exchange has come. */
        long long now = monotonic_ms();
        struct event *due = NULL;
        struct event *due_tail = NULL;
        while (g_head && g_head->due_ms <= now) {
            struct event *e = g_head;
            g_head = e->next;
            if (g_head == NULL) {
                g_tail = NULL;
            }
            e->next = NULL;
            if (due_tail) {
                due_tail->next = e;
            } else {
                due = e;
            }
            due_tail = e;
        }
        int analytics = g_analytics;
        int analytics_internal = g_analytics_internal;
        int analytics_interval = g_analytics_interval_ms;
        pthread_mutex_unlock(&g_lock);

        int tick = (int) (now - last_exchange);
        last_exchange = now;

        while (due) {
            struct event *next = due->next;
            deliver(env, bridge_class, bridge, due, now, on_did_receive_data, on_match_completed, set_round_trip);
            free(due);
            due = next;
        }

        if (analytics) {
            (*env)->CallStaticVoidMethod(env, bridge_class, set_tick_rate, (jint) tick);
            report_exception(env);
            if (analytics_internal && now - last_analytics_message >= analytics_interval) {
                last_analytics_message = now;
                struct event *message = new_event(EVENT_ANALYTICS_MESSAGE, 0);
                if (message) {
                    pthread_mutex_lock(&g_lock);
                    if (g_generation == generation && g_connected) {
                        enqueue_locked(message);
                        message = NULL;
                    }
                    pthread_mutex_unlock(&g_lock);
                    free(message);
                }
            }
        }

        pthread_mutex_lock(&g_lock);
    }
    pthread_mutex_unlock(&g_lock);

    log_message(env, bridge_class, "yojimbo: session closed");
    (*env)->DeleteLocalRef(env, bridge);
    return JNI_TRUE;
}

static void disconnect_client(JNIEnv *env, jclass bridge_class) {
    pthread_once(&g_cond_once, init_cond);
    pthread_mutex_lock(&g_lock);
    int was_connected = g_connected;
    if (g_connected) {
        g_connected = 0;
        g_analytics = 0;
        g_generation++;
        clear_queue_locked();
        pthread_cond_broadcast(&g_cond);
    }
    pthread_mutex_unlock(&g_lock);
    if (was_connected) {
        log_message(env, bridge_class, "yojimbo: disconnected");
    }
}

static void send_game_data(JNIEnv *env, jclass bridge_class, jbyteArray data, jint len) {
    jsize length = data ? (*env)->GetArrayLength(env, data) : 0;
    if (len < length) {
        length = len < 0 ? 0 : len;
    }
    struct event *e = new_event(EVENT_GAME_DATA, length);
    if (e == NULL) {
        return;
    }
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, length, e->data);
    }
    pthread_mutex_lock(&g_lock);
    int connected = g_connected;
    if (connected) {
        enqueue_locked(e);
        e = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    if (e) {
        free(e);
        log_message(env, bridge_class, "yojimbo: not connected, %d bytes of game data dropped", (int) length);
    }
}

static void start_internal_thread_analytics(JNIEnv *env, jclass bridge_class, jboolean enable_internal_messages,
                                            jint interval) {
    pthread_mutex_lock(&g_lock);
    g_analytics = 1;
    g_analytics_internal = enable_internal_messages ? 1 : 0;
    g_analytics_interval_ms = interval < 0 ? 0 : interval;
    pthread_mutex_unlock(&g_lock);
    log_message(env, bridge_class, "yojimbo: analytics started (internal messages %s, interval %d ms)",
                enable_internal_messages ? "on" : "off", (int) interval);
}

static void stop_analytics(JNIEnv *env, jclass bridge_class) {
    pthread_mutex_lock(&g_lock);
    g_analytics = 0;
    pthread_mutex_unlock(&g_lock);
}

static void send_match_completed(JNIEnv *env, jclass bridge_class) {
    struct event *e = new_event(EVENT_MATCH_COMPLETED, 0);
    pthread_mutex_lock(&g_lock);
    g_match_completed = 1;
    int connected = g_connected;
    if (connected && e) {
        enqueue_locked(e);
        e = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    free(e);
    log_message(env, bridge_class, connected ? "yojimbo: match completed sent"
                                             : "yojimbo: match completed, but not connected to a server");
}

static jboolean is_match_completed(JNIEnv *env, jclass bridge_class) {
    pthread_mutex_lock(&g_lock);
    jboolean completed = g_match_completed ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_lock);
    return completed;
}

/* The server's clock, in milliseconds since the epoch (the loopback server runs on this device). */
static jdouble get_server_time(JNIEnv *env, jclass bridge_class) {
    return (jdouble) realtime_ms();
}

static jint get_connected_player_count(JNIEnv *env, jclass bridge_class) {
    pthread_mutex_lock(&g_lock);
    jint count = g_connected ? g_max_players : 0;
    pthread_mutex_unlock(&g_lock);
    return count;
}

/* The loopback session goes on while the game is in the background; the change is only logged. */
static void set_game_activity_paused(JNIEnv *env, jclass bridge_class, jboolean is_paused) {
    log_message(env, bridge_class, "yojimbo: game activity %s", is_paused ? "paused" : "resumed");
}

/* 1 for an IPv4 server address (the loopback server is 127.0.0.1), 0 when not connected. */
static jint get_client_address_type(JNIEnv *env, jclass bridge_class) {
    pthread_mutex_lock(&g_lock);
    jint type = g_connected ? ADDRESS_TYPE_IPV4 : ADDRESS_TYPE_NONE;
    pthread_mutex_unlock(&g_lock);
    return type;
}

static jint get_exchange_interval(JNIEnv *env, jclass bridge_class) {
    return EXCHANGE_INTERVAL_MS;
}

/*
 * The reconnection time a player has left, in ms. Nobody ever loses the loopback connection, so a connected
 * session leaves every player the full max disconnection time; without a session nobody has any.
 */
static jlong get_remaining_reconnect_time(JNIEnv *env, jclass bridge_class, jlong user_id) {
    pthread_mutex_lock(&g_lock);
    jlong remaining = g_connected ? g_max_disconnect_ms : 0;
    pthread_mutex_unlock(&g_lock);
    return remaining;
}

static void set_yojimbo_logging_enabled(JNIEnv *env, jclass bridge_class, jboolean status) {
    pthread_mutex_lock(&g_lock);
    g_logging = status ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

/* ---- exported names: the JNI name, and the one of Robolectric's renamed native ---- */

#define JNI_NAME(name) Java_com_lanravo_sync_YojimboSyncBridge_##name
#define ROBO_NAME(name) Java_com_lanravo_sync_YojimboSyncBridge__00024_00024robo_00024_00024##name##_00024nativeBinding

#define EXPORT(ret, mangled, impl, params, args) \
    JNIEXPORT ret JNICALL JNI_NAME(mangled) params { return impl args; } \
    JNIEXPORT ret JNICALL ROBO_NAME(mangled) params { return impl args; }

#define EXPORT_VOID(mangled, impl, params, args) \
    JNIEXPORT void JNICALL JNI_NAME(mangled) params { impl args; } \
    JNIEXPORT void JNICALL ROBO_NAME(mangled) params { impl args; }

EXPORT(jboolean, connect_1client, connect_client,
       (JNIEnv *env, jclass c, jstring token, jstring match, jstring user, jint max_players, jint pregame,
        jint max_disconnect, jstring url),
       (env, c, token, match, user, max_players, pregame, max_disconnect, url))
EXPORT_VOID(disconnect_1client, disconnect_client, (JNIEnv *env, jclass c), (env, c))
EXPORT_VOID(send_1game_1data, send_game_data, (JNIEnv *env, jclass c, jbyteArray data, jint len),
            (env, c, data, len))
EXPORT_VOID(start_1internal_1thread_1analytics, start_internal_thread_analytics,
            (JNIEnv *env, jclass c, jboolean internal, jint interval), (env, c, internal, interval))
EXPORT_VOID(stop_1analytics, stop_analytics, (JNIEnv *env, jclass c), (env, c))
EXPORT_VOID(send_1match_1completed, send_match_completed, (JNIEnv *env, jclass c), (env, c))
EXPORT(jboolean, is_1match_1completed, is_match_completed, (JNIEnv *env, jclass c), (env, c))
EXPORT(jdouble, get_1server_1time, get_server_time, (JNIEnv *env, jclass c), (env, c))
EXPORT(jint, get_1connected_1player_1count, get_connected_player_count, (JNIEnv *env, jclass c), (env, c))
EXPORT_VOID(set_1game_1activity_1paused, set_game_activity_paused, (JNIEnv *env, jclass c, jboolean paused),
            (env, c, paused))
EXPORT(jint, get_1client_1address_1type, get_client_address_type, (JNIEnv *env, jclass c), (env, c))
EXPORT(jint, get_1exchange_1interval, get_exchange_interval, (JNIEnv *env, jclass c), (env, c))
EXPORT(jlong, get_1remaining_1reconnect_1time, get_remaining_reconnect_time,
       (JNIEnv *env, jclass c, jlong user_id), (env, c, user_id))
EXPORT_VOID(set_1yojimbo_1logging_1enabled, set_yojimbo_logging_enabled, (JNIEnv *env, jclass c, jboolean status),
            (env, c, status))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    pthread_once(&g_cond_once, init_cond);
    return JNI_VERSION_1_6;
}
