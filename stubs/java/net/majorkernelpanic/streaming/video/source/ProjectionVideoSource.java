// Stand-in for the streaming library's ProjectionVideoSource: the screen, captured with the screen-capture grant
// (the result code and data of the capture permission request). The stand-in device captures nothing; it only
// records whether capture is running.
package net.majorkernelpanic.streaming.video.source;

import android.content.Context;
import android.content.Intent;

public class ProjectionVideoSource {

    private final int mResultCode;
    private final Intent mResultData;
    private boolean mCapturing;

    public ProjectionVideoSource(Context context, int resultCode, Intent resultData) {
        mResultCode = resultCode;
        mResultData = resultData;
    }

    public synchronized void start() {
        mCapturing = true;
    }

    public synchronized void stop() {
        mCapturing = false;
    }

    public synchronized boolean isCapturing() {
        return mCapturing;
    }

    @Override
    public String toString() {
        return "screen capture (result " + mResultCode + (mResultData == null ? ", no grant data)" : ")");
    }
}
