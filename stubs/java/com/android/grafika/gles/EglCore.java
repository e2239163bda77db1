// Stand-in for grafika's EglCore: the EGL display and context that the GL helpers draw with. The stand-in
// renderer opens no EGL; it tracks which surface is current and whether the core was released.
package com.android.grafika.gles;

import android.opengl.EGLContext;

public final class EglCore {

    /** The surfaces must be usable for recording (video encoder input). */
    public static final int FLAG_RECORDABLE = 0x01;

    private WindowSurface mCurrentSurface;
    private boolean mReleased;

    public EglCore(EGLContext sharedContext, int flags) {
    }

    public synchronized void release() {
        mReleased = true;
        mCurrentSurface = null;
    }

    /**
     * Makes surface current; throws RuntimeException, as eglMakeCurrent failing does, when the core or the
     * surface was released.
     */
    synchronized void makeCurrent(WindowSurface surface) {
        if (mReleased || surface.isReleased()) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        mCurrentSurface = surface;
    }

    synchronized boolean isCurrent(WindowSurface surface) {
        return !mReleased && mCurrentSurface == surface;
    }

    synchronized void releaseSurface(WindowSurface surface) {
        if (mCurrentSurface == surface) {
            mCurrentSurface = null;
        }
    }
}
