/*
 * End of a texture chain: copies its input into its own texture or, when asked, back into the
 * caller's texture, and exposes the resulting id.
 */
package com.tormeria.beautylibrary.engine.gpuimage.io;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

public class TextureOutputDrawer extends GPUImageFilter {
    public TextureOutputDrawer(GPUImageContext context) {
        super(context);
    }

    public void prepare(int textureId, int width, int height) {
        prepare(textureId, width, height, false);
    }

    /**
     * outputTexture must be set after setOutputSize, because that call resets it to texture[0].
     */
    public void prepare(int textureId, int width, int height, boolean drawIntoInput) {
        setOutputSize(width, height);
        outputTexture = drawIntoInput ? textureId : texture[0];
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    public void release() {
        destroy();
    }
}
