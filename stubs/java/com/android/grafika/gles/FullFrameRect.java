// Stand-in for grafika's FullFrameRect: draws a texture over the whole viewport with its program. The stand-in
// renderer draws nothing.
package com.android.grafika.gles;

public class FullFrameRect {

    private final Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    /**
     * Draws textureId with the texture transform texMatrix (4x4, column-major).
     */
    public void drawFrame(int textureId, float[] texMatrix) {
    }
}
