/*
 * Texture coordinate sets for the full-screen quad; choosing one turns the sampled image a quarter
 * turn either way, or leaves it unturned.
 */
package com.tormeria.beautylibrary.engine.gpuimage.rotation;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

// 纹理坐标，与顶点 (-1,-1) (1,-1) (-1,1) (1,1) 一一对应
public enum RotationMode {
    kMHGPUImageNoRotation(0, 0, 1, 0, 0, 1, 1, 1),
    kMHGPUImageRotateLeft(1, 0, 1, 1, 0, 0, 0, 1),
    kMHGPUImageRotateRight(0, 1, 0, 0, 1, 1, 1, 0);

    public final FloatBuffer coordinates;

    RotationMode(float... coordinates) {
        this.coordinates = GPUImageFilter.buffer(coordinates);
    }
}
