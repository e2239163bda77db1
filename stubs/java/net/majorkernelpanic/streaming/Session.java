// Stand-in for the streaming library's Session: the tracks streamed together to one destination. Here only a
// video track (or none) and no real encoding.
package net.majorkernelpanic.streaming;

import net.majorkernelpanic.streaming.video.VideoStream;

public class Session {

    private final VideoStream mVideoStream;

    Session(VideoStream videoStream) {
        mVideoStream = videoStream;
    }

    /** The video track, null when the session was built with no video encoder. */
    public VideoStream getVideoTrack() {
        return mVideoStream;
    }
}
