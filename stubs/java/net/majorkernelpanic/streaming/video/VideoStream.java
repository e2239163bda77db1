// Stand-in for the streaming library's VideoStream: the video track of a session, encoding frames from its
// source. Nothing is encoded here; the track records its quality and whether it runs.
package net.majorkernelpanic.streaming.video;

import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class VideoStream {

    private final ProjectionVideoSource mSource;
    private VideoQuality mQuality = new VideoQuality();
    private boolean mStreaming;

    public VideoStream(ProjectionVideoSource source) {
        mSource = source;
    }

    public synchronized void setVideoQuality(VideoQuality videoQuality) {
        mQuality = videoQuality;
    }

    public synchronized VideoQuality getVideoQuality() {
        return mQuality;
    }

    public synchronized void start() {
        if (mSource != null) {
            mSource.start();
        }
        mStreaming = true;
    }

    public synchronized void stop() {
        if (mSource != null) {
            mSource.stop();
        }
        mStreaming = false;
    }

    public synchronized boolean isStreaming() {
        return mStreaming;
    }

    /** Its source, e.g. "screen capture (result -1)". */
    @Override
    public String toString() {
        return String.valueOf(mSource);
    }
}
