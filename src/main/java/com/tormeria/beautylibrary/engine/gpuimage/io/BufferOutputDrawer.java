/*
 * Final filter that copies its input, reads the RGBA result back and rewrites the caller's NV21
 * array in place using BT.601 luma and chroma weights.
 */
package com.tormeria.beautylibrary.engine.gpuimage.io;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

import java.nio.ByteBuffer;

// 读回结果，按 NV21 写回调用方的数组
public class BufferOutputDrawer extends GPUImageFilter {
    private byte[] nv21, rgba;
    private int stride;

    public BufferOutputDrawer(GPUImageContext context) {
        super(context);
    }

    /**
     * Must run before newFrame for each frame. The array is written in place and needs
     * stride*height*3/2 bytes. rgba is reused unless the size changes.
     */
    public void prepare(byte[] nv21, int width, int height, int stride) {
        this.nv21 = nv21;
        this.stride = stride;
        setOutputSize(width, height);
        if (rgba == null || rgba.length != width * height * 4) {
            rgba = new byte[width * height * 4];
        }
    }

    @Override
    public void newFrame(int textureId) {
        super.newFrame(textureId);
        // glReadPixels reads the bound framebuffer, which super.newFrame left pointing at this
        // filter's output.
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgba));
        for (int y = 0; y < outputHeight; y++) {
            for (int x = 0; x < outputWidth; x++) {
                int i = (y * outputWidth + x) * 4;
                int r = rgba[i] & 0xff, g = rgba[i + 1] & 0xff, b = rgba[i + 2] & 0xff;
                // Casting a value above 127 to byte gives a negative number with the same unsigned
                // bit pattern.
                nv21[y * stride + x] = (byte) (0.299f * r + 0.587f * g + 0.114f * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    // Chroma comes from the top-left pixel of each 2×2 block. VU row y/2 starts
                    // after the Y plane, with V at even x and U at x+1; e.g. stride 768, height
                    // 1280 and pixel (4,2) write V at 768*1280+768+4.
                    int vu = stride * outputHeight + y / 2 * stride + x;
                    nv21[vu] = (byte) (0.5f * r - 0.419f * g - 0.081f * b + 128);
                    nv21[vu + 1] = (byte) (-0.169f * r - 0.331f * g + 0.5f * b + 128);
                }
            }
        }
    }

    public void release() {
        destroy();
    }
}
