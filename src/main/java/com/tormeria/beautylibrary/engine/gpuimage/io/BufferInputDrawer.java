/*
 * Feeds NV21 camera bytes into the graph. The Y plane becomes a luminance texture used as the
 * input, and the interleaved VU plane goes into the overlay texture as luminance-alpha. The shader
 * converts both to RGB before targets run.
 */
package com.tormeria.beautylibrary.engine.gpuimage.io;

import android.opengl.GLES20;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

import java.nio.ByteBuffer;

// NV21 的 Y 与 VU 平面上传为纹理，着色器里转成 RGB
public class BufferInputDrawer extends GPUImageFilter {
    /**
     * widthScale drops the stride padding; e.g. width 720 with stride 768 samples only the left
     * 0.9375 of each row. V is read from red and U from alpha.
     */
    private static final String NV21_SHADER = HEADER + "uniform float widthScale;void main(){"
            + "vec2 p=vec2(textureCoordinate.x*widthScale,textureCoordinate.y);float y=texture2D(inputImageTexture,p).r;"
            + "vec4 vu=texture2D(overlayTexture,p);float v=vu.r-0.5;float u=vu.a-0.5;"
            + "gl_FragColor=vec4(y+1.402*v,y-0.344*u-0.714*v,y+1.772*u,1.0);}";
    private final int[] luminance = new int[1];

    public BufferInputDrawer(GPUImageContext context) {
        super(context, NV21_SHADER);
        GLES20.glGenTextures(1, luminance, 0);
    }

    public void draw(byte[] nv21, int width, int height, int stride) {
        setOutputSize(width, height);
        setFloat("widthScale", (float) width / stride);
        // The Y plane is stride×height bytes and VU follows at that offset with half that size, so
        // the array must hold at least stride*height*3/2 bytes.
        upload(luminance[0], GLES20.GL_LUMINANCE, stride, height, ByteBuffer.wrap(nv21, 0, stride * height));
        upload(overlay[0], GLES20.GL_LUMINANCE_ALPHA, stride / 2, height / 2,
                ByteBuffer.wrap(nv21, stride * height, stride * height / 2));
        newFrame(luminance[0]);
    }

    @Override
    public void destroy() {
        GLES20.glDeleteTextures(1, luminance, 0);
        super.destroy();
    }
}
