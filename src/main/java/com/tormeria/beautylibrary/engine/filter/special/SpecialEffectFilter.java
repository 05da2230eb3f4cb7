/*
 * Applies one colour effect chosen by index: 1 is greyscale by luma weights, 2 is inversion, and
 * anything else passes through. Subclasses reuse the index handling and the size cap with their
 * own shaders.
 */
package com.tormeria.beautylibrary.engine.filter.special;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

// 序号对应 R.array.specially_name_list
public class SpecialEffectFilter extends GPUImageFilter {
    private static final String SHADER = HEADER + "uniform float effect;void main(){"
            + "vec4 c=texture2D(inputImageTexture,textureCoordinate);vec3 g=vec3(dot(c.rgb,vec3(0.299,0.587,0.114)));"
            + "gl_FragColor=vec4(effect==1.0?g:effect==2.0?1.0-c.rgb:c.rgb,c.a);}";
    private final int maxTextureSize;

    public SpecialEffectFilter(GPUImageContext context, int maxTextureSize) {
        this(context, maxTextureSize, SHADER);
    }

    protected SpecialEffectFilter(GPUImageContext context, int maxTextureSize, String fragmentShader) {
        super(context, fragmentShader);
        this.maxTextureSize = maxTextureSize;
    }

    @Override
    public void setOutputSize(int width, int height) {
        // Caps each dimension separately; e.g. 4096×2160 with a cap of 2048 becomes 2048×2048.
        super.setOutputSize(Math.min(width, maxTextureSize), Math.min(height, maxTextureSize));
    }

    /**
     * Sets effect to the index of each entry equal to 1, so when several are set the last one
     * wins. When none is set, the previous effect stays.
     */
    public void setEffectStates(int[] states) {
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 1) {
                setFloat("effect", i);
            }
        }
    }
}
