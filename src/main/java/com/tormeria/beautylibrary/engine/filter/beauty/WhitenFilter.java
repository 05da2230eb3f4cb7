/*
 * Brightens each pixel with whiten(), raising RGB to the power 1/(1+k), where k is intensity times
 * 0.1; e.g. intensity 10 gives exponent 0.5, a square root.
 */
package com.tormeria.beautylibrary.engine.filter.beauty;

import android.content.Context;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

public class WhitenFilter extends GPUImageFilter {
    private static final String SHADER = HEADER + "uniform float intensity;void main(){"
            + "vec4 c=texture2D(inputImageTexture,textureCoordinate);gl_FragColor=vec4(whiten(c.rgb,intensity*0.1),c.a);}";

    public WhitenFilter(GPUImageContext context, Context appContext) {
        super(context, SHADER);
    }

    public void setIntensity(float intensity) {
        setFloat("intensity", intensity);
    }
}
