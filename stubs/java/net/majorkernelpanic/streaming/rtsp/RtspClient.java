// Stand-in for the streaming library's RtspClient: publishes a session to an RTSP server. There is no server to
// reach here; startStream and stopStream only log what would be streamed.
package net.majorkernelpanic.streaming.rtsp;

import android.util.Log;

import net.majorkernelpanic.streaming.Session;

public class RtspClient {

    private static final String TAG = "RtspClient";

    public static final int TRANSPORT_UDP = 0;
    public static final int TRANSPORT_TCP = 1;

    private Session mSession;
    private String mUsername;
    private String mHost;
    private int mPort;
    private String mPath;
    private int mTransport = TRANSPORT_UDP;

    public void setSession(Session session) {
        mSession = session;
    }

    /** The password is not kept: nothing is sent. */
    public void setCredentials(String username, String password) {
        mUsername = username;
    }

    public void setServerAddress(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public void setStreamPath(String path) {
        mPath = path;
    }

    public void setTransportMode(int mode) {
        mTransport = mode;
    }

    public void startStream() {
        Log.d(TAG, "Streaming " + (mSession != null ? mSession.getVideoTrack() : null) + " to rtsp://" + (mUsername != null ? mUsername + "@" : "") + mHost + ":" + mPort + mPath
                + " over " + (mTransport == TRANSPORT_UDP ? "UDP" : "TCP"));
    }

    public void stopStream() {
        Log.d(TAG, "Stopped streaming to " + mHost + mPath);
    }
}
