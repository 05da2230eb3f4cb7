/*
 * Stand-in for the outside face-tracking SDK (com.facegl), which no registry serves and which is not rebuilt here.
 * It keeps the frame size it is given and finds no face, so the filters draw as they do without a face.
 */
package com.facegl;

public class FaceHandle {
    private int width, height;

    /** Tracks faces in the current frame; the stand-in only keeps its size. */
    public void update(boolean mirrored, int rotation, int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Left eye, right eye and chin as x,y pairs in texture coordinates; empty when no face is found. */
    public float[] getFacePoints() {
        return new float[0];
    }
}
