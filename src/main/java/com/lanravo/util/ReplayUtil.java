/*
 * Streams the screen to an RTSP server as H.264 video with no audio, using replay settings from
 * the preferences. All state is static. startReplay builds the video source, session and client on
 * one background handler thread, and stopReplay stops the stream and clears them. A non-null
 * client marks a running stream, so further starts are ignored until stopReplay runs.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.rtsp.RtspClient;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class ReplayUtil {

    private static final String TAG = "ReplayUtil";

    private static ProjectionVideoSource mVideoSource;
    private static Session mSession;
    private static RtspClient mClient;
    private static Handler mHandler;
    private static Activity mGameActivity;

    public static void startReplay(final Activity activity, final Match match, final Tournament tournament) {
        // The client is set only later on the replay thread, so this check can miss a start that
        // is still queued. The check is repeated inside the posted task.
        if (mClient != null) {
            ContraUtils.log(TAG, "i", "Replay was already started");
            return;
        }

        final Context applicationContext = activity.getApplicationContext();
        // Screen capture streaming needs Lollipop or later. On older versions only a log line is
        // written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ContraUtils.log(TAG, "i", "OS version does not support streaming");
        } else {
            try {
                LanravoPreferences pref = LanravoPreferences.instance(activity.getApplicationContext());
                final LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(activity.getApplicationContext());
                final ReplaySettings replaySettings = pref.getReplaySettings();
                String preferenceReplayRecording = pref.getReplayRecordingSetting();
                boolean recordReplayCommandFromServer = match.getRecordReplay();
                // The local setting overrides the match. "alwaysOn" forces recording, "alwaysOff"
                // prevents it, and any other value keeps the match's own flag.
                if ("alwaysOn".equals(preferenceReplayRecording)){
                    recordReplayCommandFromServer = true;
                } else if ("alwaysOff".equals(preferenceReplayRecording)){
                    recordReplayCommandFromServer = false;
                }
                if (replaySettings != null && tournament != null && match != null && recordReplayCommandFromServer) {
                    // The handler thread is created once and reused by every later start and stop,
                    // so all stream work runs in order on that one thread.
                    if (mHandler == null) {
                        HandlerThread thread = new HandlerThread("com.lanravo.sdk.replays");
                        thread.start();
                        mHandler = new Handler(thread.getLooper());
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An earlier call queued here may have started the stream already.
                            if (mClient != null) {
                                return;
                            }

                            // Find the player so that we can get the ID.
                            final Player player = match.getPlayerByUser(userPreferences.getUser());
                            // The player ID forms the stream path, so without a matching player
                            // nothing is started.
                            if (player == null) {
                                ContraUtils.log(TAG, "e", "Could not find player in tournament");
                                return;
                            }

                            // Reads the screen capture result code and data from LanravoContext,
                            // so these must be stored there before the task runs.
                            mVideoSource = new ProjectionVideoSource(
                                    applicationContext,
                                    LanravoContext.getReplayResultCode(),
                                    LanravoContext.getReplayResultData());

                            // Configure the stream.
                            VideoQuality videoQuality = new VideoQuality();

                            DisplayMetrics metrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                            int desiredMinWidth = 384;
                            // The short side is fixed at 384 and the long side keeps the screen's
                            // aspect. For a 1080x1920 screen: 1920 * 384 / 1080 = 682.67,
                            // truncated to 682.
                            int desiredMinHeight = (int) (Math.max(metrics.heightPixels, metrics.widthPixels) * ((double) desiredMinWidth / Math.min(metrics.heightPixels, metrics.widthPixels)));

                            // Round the resolution to multiples of 16.
                            desiredMinHeight = (int) Math.round(desiredMinHeight / 16.0) * 16;
                            // 682 / 16 = 42.625, which rounds to 43 and gives 688. 384 is already
                            // 24 * 16.
                            desiredMinWidth = (int) Math.round(desiredMinWidth / 16.0) * 16;

                            boolean isPortraitOrientation = GameActivityDelegate.isPortraitOrientation();

                            // In portrait the narrow side is X, giving 384x688 for the example. In
                            // landscape the sides swap to 688x384.
                            videoQuality.resX = isPortraitOrientation ? Math.min(desiredMinWidth, desiredMinHeight) : Math.max(desiredMinWidth, desiredMinHeight);
                            videoQuality.resY = isPortraitOrientation ? Math.max(desiredMinWidth, desiredMinHeight) : Math.min(desiredMinWidth, desiredMinHeight);
                            videoQuality.framerate = replaySettings.getFrameRate();
                            videoQuality.bitrate = replaySettings.getBitRate();

                            // Build the session.
                            mSession = SessionBuilder.getInstance()
                                    .setContext(activity.getApplicationContext())
                                    .setAudioEncoder(SessionBuilder.AUDIO_NONE)
                                    .setVideoEncoder(SessionBuilder.VIDEO_H264)
                                    .setPreviewOrientation(1)
                                    .setVideoSource(mVideoSource)
                                    .build();
                            mSession.getVideoTrack().setVideoQuality(videoQuality);

                            // Build the client.
                            mClient = new RtspClient();
                            mClient.setSession(mSession);
                            mClient.setCredentials(
                                    replaySettings.getLogin(),
                                    replaySettings.getPassword());
                            mClient.setServerAddress(
                                    replaySettings.getHost(),
                                    Integer.parseInt(replaySettings.getPort()));
                            // The path is the application name followed by the player ID, so each
                            // player gets a separate stream.
                            mClient.setStreamPath("/" + replaySettings.getApplicationName() + "/" + player.getId());
                            // Any protocol other than exactly "udp", null included, selects TCP.
                            mClient.setTransportMode("udp".equals(replaySettings.getNetworkProtocol()) ? RtspClient.TRANSPORT_UDP : RtspClient.TRANSPORT_TCP);

                            // Start the stream.
                            mClient.startStream();
                        }
                    });
                }
            } catch (Exception e) {
                // Anything thrown while reading the settings or posting the task is logged, and
                // stopReplay clears whatever was set up.
                ContraUtils.log(TAG, "e", e, "Could not start replay");
                stopReplay();
            }
        }
    }

    /**
     * Can be called when nothing is running. The fields are cleared in finally even when stopping
     * the stream throws.
     */
    public static void stopReplay() {
        try {
            if (mClient != null) {
                mClient.stopStream();
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Could not stop replay");
        } finally {
            mClient = null;
            mSession = null;
            mVideoSource = null;
        }
        // A start still queued on the replay thread sets the client later, so it is stopped there
        // too, after it ran.
        if (mHandler != null && Looper.myLooper() != mHandler.getLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This nested call runs on the replay looper, so the looper check above keeps
                    // it from posting again.
                    stopReplay();
                }
            });
        }
    }
}
