/*
 * Mixes each pixel half-and-half with a four-tap blur, adds back a scaled detail term (pixel minus
 * blur), then whitens with a gamma curve.
 */
package com.tormeria.beautylibrary.engine.filter.beauty;

import android.content.Context;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

public class SmoothFilter extends GPUImageFilter {
    private static final String SHADER = HEADER + "uniform float whitenIntensity,sharpenIntensity;void main(){"
            + "vec2 p=textureCoordinate;vec4 c=texture2D(inputImageTexture,p);vec3 b=blur(p,2.0).rgb;"
            + "vec3 s=mix(c.rgb,b,0.5)+(c.rgb-b)*sharpenIntensity*0.1;gl_FragColor=vec4(whiten(s,whitenIntensity*0.1),c.a);}";

    public SmoothFilter(GPUImageContext context, Context appContext) {
        super(context, SHADER);
    }

    /**
     * The value is stored as given and scaled by 0.1 in the shader; e.g. 5 gives whiten(s,0.5), an
     * exponent of 1/1.5.
     */
    public void setWhitenIntensity(float intensity) {
        setFloat("whitenIntensity", intensity);
    }

    public void setSharpenIntensity(float intensity) {
        setFloat("sharpenIntensity", intensity);
    }
}
