/*
 * Stand-in for the outside face-tracking SDK (com.facegl), which no registry serves and which is not rebuilt here.
 * It finds no face, so the filters draw as they do without one.
 */
package com.facegl;

public class FaceHandle {
    /** Tracks faces in the current frame of that size. */
    public void update(boolean mirrored, int rotation, int width, int height) {
    }

    /** Left eye, right eye and chin as x,y pairs in texture coordinates; empty when no face is found. */
    public float[] getFacePoints() {
        return new float[0];
    }
}
