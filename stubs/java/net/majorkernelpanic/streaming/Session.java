// Stand-in for the streaming library's Session: the tracks streamed together to one destination. Here only a
// video track (or none) and no real encoding; start and stop switch the track.
package net.majorkernelpanic.streaming;

import net.majorkernelpanic.streaming.video.VideoStream;

public class Session {

    private final VideoStream mVideoStream;
    private String mDestination;

    Session(VideoStream videoStream) {
        mVideoStream = videoStream;
    }

    /** The video track, null when the session was built with no video encoder. */
    public VideoStream getVideoTrack() {
        return mVideoStream;
    }

    public void setDestination(String destination) {
        mDestination = destination;
    }

    public String getDestination() {
        return mDestination;
    }

    public void start() {
        if (mVideoStream != null) {
            mVideoStream.start();
        }
    }

    public void stop() {
        if (mVideoStream != null) {
            mVideoStream.stop();
        }
    }

    public boolean isStreaming() {
        return mVideoStream != null && mVideoStream.isStreaming();
    }
}
