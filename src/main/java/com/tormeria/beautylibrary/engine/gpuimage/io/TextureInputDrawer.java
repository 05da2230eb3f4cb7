/*
 * Entry point for texture sources: sizes the output to the given dimensions, copies the texture
 * and pushes the result through all targets.
 */
package com.tormeria.beautylibrary.engine.gpuimage.io;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

public class TextureInputDrawer extends GPUImageFilter {
    public TextureInputDrawer(GPUImageContext context) {
        super(context);
    }

    public void draw(int textureId, int width, int height) {
        setOutputSize(width, height);
        newFrame(textureId);
    }
}
