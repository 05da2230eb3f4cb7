/*
 * Blends an overlay bitmap over each frame, weighted by the overlay's own alpha times an
 * intensity, and keeps the frame's alpha. The overlay is sampled with its vertical coordinate
 * flipped.
 */
package com.tormeria.beautylibrary.engine.filter;

import android.graphics.Bitmap;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

public class BeautyFilter extends GPUImageFilter {
    private static final String SHADER = HEADER + "uniform float intensity;void main(){"
            + "vec4 c=texture2D(inputImageTexture,textureCoordinate);"
            + "vec4 o=texture2D(overlayTexture,vec2(textureCoordinate.x,1.0-textureCoordinate.y));"
            + "gl_FragColor=vec4(mix(c.rgb,o.rgb,o.a*intensity),c.a);}";

    public BeautyFilter(GPUImageContext context) {
        super(context, SHADER);
    }

    /**
     * Intensity is a percentage: 0 leaves the frame unchanged and 100 blends by overlay alpha
     * alone; e.g. 50 becomes 0.5.
     */
    public void setIntensity(int intensity) {
        setFloat("intensity", intensity / 100f);
    }

    public void setBitmap(Bitmap bitmap) {
        setOverlay(bitmap);
    }
}
