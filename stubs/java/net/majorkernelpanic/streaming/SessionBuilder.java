// Stand-in for the streaming library's SessionBuilder: the shared builder that configures and builds sessions.
// Nothing is encoded here, so only the video encoder and the video source are kept.
package net.majorkernelpanic.streaming;

import android.content.Context;

import net.majorkernelpanic.streaming.video.VideoStream;
import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class SessionBuilder {

    public static final int VIDEO_H264 = 1;
    public static final int AUDIO_NONE = 0;

    private static SessionBuilder sInstance;

    private int mVideoEncoder = VIDEO_H264;
    private ProjectionVideoSource mVideoSource;

    public static synchronized SessionBuilder getInstance() {
        if (sInstance == null) {
            sInstance = new SessionBuilder();
        }
        return sInstance;
    }

    public SessionBuilder setContext(Context context) {
        return this;
    }

    public SessionBuilder setVideoEncoder(int encoder) {
        mVideoEncoder = encoder;
        return this;
    }

    /** Audio is not streamed. */
    public SessionBuilder setAudioEncoder(int encoder) {
        return this;
    }

    public SessionBuilder setPreviewOrientation(int orientation) {
        return this;
    }

    public SessionBuilder setVideoSource(ProjectionVideoSource videoSource) {
        mVideoSource = videoSource;
        return this;
    }

    /**
     * A session with an H.264 video track fed by the video source, or with no track for any other encoder.
     */
    public Session build() {
        return new Session(mVideoEncoder == VIDEO_H264 ? new VideoStream(mVideoSource) : null);
    }
}
