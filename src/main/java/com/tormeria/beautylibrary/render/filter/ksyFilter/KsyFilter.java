package com.tormeria.beautylibrary.render.filter.ksyFilter;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

// 直通滤镜：链两端的接入点
public class KsyFilter extends GPUImageFilter {
    public KsyFilter(GPUImageContext context) {
        super(context);
    }
}
