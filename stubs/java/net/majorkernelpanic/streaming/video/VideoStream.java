// Stand-in for the streaming library's VideoStream: the video track of a session, encoding frames from its
// source. Nothing is encoded here, so the quality is not kept.
package net.majorkernelpanic.streaming.video;

import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class VideoStream {

    private final ProjectionVideoSource mSource;

    public VideoStream(ProjectionVideoSource source) {
        mSource = source;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
    }

    /** Its source, e.g. "screen capture (result -1)". */
    @Override
    public String toString() {
        return String.valueOf(mSource);
    }
}
