// Stand-in for grafika's Texture2dProgram: the GL program that draws a texture. The stand-in renderer compiles no
// shaders; it hands out texture names.
package com.android.grafika.gles;

public class Texture2dProgram {

    public enum ProgramType {
        /** An external (SurfaceTexture) texture. */
        TEXTURE_EXT
    }

    private static int sNextTextureId = 1;

    public Texture2dProgram(ProgramType programType) {
    }

    /** A new texture name, as glGenTextures gives. */
    public int createTextureObject() {
        synchronized (Texture2dProgram.class) {
            return sNextTextureId++;
        }
    }
}
