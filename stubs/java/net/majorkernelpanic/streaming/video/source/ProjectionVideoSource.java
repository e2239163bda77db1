// Stand-in for the streaming library's ProjectionVideoSource: the screen, captured with the screen-capture grant
// (the result code and data of the capture permission request). The stand-in device captures nothing.
package net.majorkernelpanic.streaming.video.source;

import android.content.Context;
import android.content.Intent;

public class ProjectionVideoSource {

    private final int mResultCode;
    private final Intent mResultData;

    public ProjectionVideoSource(Context context, int resultCode, Intent resultData) {
        mResultCode = resultCode;
        mResultData = resultData;
    }

    @Override
    public String toString() {
        return "screen capture (result " + mResultCode + (mResultData == null ? ", no grant data)" : ")");
    }
}
