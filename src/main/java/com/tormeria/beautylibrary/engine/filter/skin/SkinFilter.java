/*
 * Blurs only pixels whose Cb and Cr chroma fall in a fixed skin range, by a percentage level.
 */
package com.tormeria.beautylibrary.engine.filter.skin;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

public class SkinFilter extends GPUImageFilter {
    /**
     * skin is 1 only when Cb lies in [0.30,0.50] and Cr in [0.52,0.68]; otherwise it is 0 and the
     * pixel passes through unchanged.
     */
    private static final String SHADER = HEADER + "uniform float smoothLevel;void main(){"
            + "vec2 p=textureCoordinate;vec4 c=texture2D(inputImageTexture,p);"
            + "float cb=-0.169*c.r-0.331*c.g+0.5*c.b+0.5;float cr=0.5*c.r-0.419*c.g-0.081*c.b+0.5;"
            + "float skin=step(0.30,cb)*step(cb,0.50)*step(0.52,cr)*step(cr,0.68);"
            + "gl_FragColor=vec4(mix(c.rgb,blur(p,3.0).rgb,skin*smoothLevel),c.a);}";

    public SkinFilter(GPUImageContext context) {
        super(context, SHADER);
    }

    public void setSmoothLevel(float smoothLevel) {
        setFloat("smoothLevel", smoothLevel / 100f);
    }
}
