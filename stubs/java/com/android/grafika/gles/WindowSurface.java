// Stand-in for grafika's WindowSurface: an EGL window surface on an Android Surface (a view's or an encoder's).
// The stand-in renderer draws nothing; it keeps whether the surface is current or released.
package com.android.grafika.gles;

import android.view.Surface;

public class WindowSurface {

    private EglCore mEglCore;
    private Surface mSurface;
    private final boolean mReleaseSurface;
    private boolean mReleased;

    /**
     * releaseSurface: whether release() also releases the Android Surface.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(this);
    }

    /** Stamps the next frame with nsecs; nothing is encoded here, so the stamp goes nowhere. */
    public void setPresentationTime(long nsecs) {
    }

    /**
     * Shows the drawn frame; false, as eglSwapBuffers returns, when this surface is not current.
     */
    public boolean swapBuffers() {
        if (!mEglCore.isCurrent(this)) {
            return false;
        }
        return true;
    }

    public void release() {
        mEglCore.releaseSurface(this);
        if (mReleaseSurface && mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        mReleased = true;
    }

    /** Frees the EGL surface only; the Android Surface stays for recreate. */
    public void releaseEglSurface() {
        mEglCore.releaseSurface(this);
    }

    /** Makes the EGL surface again on another core, after releaseEglSurface. */
    public void recreate(EglCore newEglCore) {
        mEglCore = newEglCore;
    }

    boolean isReleased() {
        return mReleased;
    }
}
