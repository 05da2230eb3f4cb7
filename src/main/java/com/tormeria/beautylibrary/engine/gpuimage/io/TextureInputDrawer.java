package com.tormeria.beautylibrary.engine.gpuimage.io;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

// 滤镜链入口：把调用方的纹理按旋转方向画出并送入链中
public class TextureInputDrawer extends GPUImageFilter {
    public TextureInputDrawer(GPUImageContext context) {
        super(context);
    }

    public void draw(int textureId, int width, int height) {
        setOutputSize(width, height);
        newFrame(textureId);
    }
}
