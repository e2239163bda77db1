// Stand-in for the streaming library's RtspClient: publishes a session to an RTSP server. There is no server to
// reach here; startStream starts the session and marks the client streaming, stopStream stops both.
package net.majorkernelpanic.streaming.rtsp;

import android.util.Log;

import net.majorkernelpanic.streaming.Session;

public class RtspClient {

    private static final String TAG = "RtspClient";

    public static final int TRANSPORT_UDP = 0;
    public static final int TRANSPORT_TCP = 1;

    private Session mSession;
    private String mUsername;
    private String mPassword;
    private String mHost;
    private int mPort;
    private String mPath;
    private int mTransport = TRANSPORT_UDP;
    private boolean mStreaming;

    public void setSession(Session session) {
        mSession = session;
    }

    public Session getSession() {
        return mSession;
    }

    public void setCredentials(String username, String password) {
        mUsername = username;
        mPassword = password;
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

    public synchronized void startStream() {
        if (mSession != null) {
            mSession.setDestination(mHost);
            mSession.start();
        }
        mStreaming = true;
        Log.d(TAG, "Streaming " + (mSession != null ? mSession.getVideoTrack() : null) + " to rtsp://" + (mUsername != null ? mUsername + "@" : "") + mHost + ":" + mPort + mPath
                + " over " + (mTransport == TRANSPORT_UDP ? "UDP" : "TCP"));
    }

    public synchronized void stopStream() {
        if (mSession != null) {
            mSession.stop();
        }
        mStreaming = false;
        Log.d(TAG, "Stopped streaming to " + mHost + mPath);
    }

    public synchronized boolean isStreaming() {
        return mStreaming;
    }
}
