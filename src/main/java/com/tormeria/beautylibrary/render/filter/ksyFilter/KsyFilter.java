/*
 * Passthrough filter: copies its input with the base shader and forwards it to targets.
 */
package com.tormeria.beautylibrary.render.filter.ksyFilter;

import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

public class KsyFilter extends GPUImageFilter {
    public KsyFilter(GPUImageContext context) {
        super(context);
    }
}
