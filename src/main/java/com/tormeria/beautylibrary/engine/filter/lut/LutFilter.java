/*
 * Recolours each pixel from a 512×512 lookup image of 8×8 tiles. The image is decoded from the
 * given path and uploaded to the overlay texture on the first draw.
 */
package com.tormeria.beautylibrary.engine.filter.lut;

import android.graphics.BitmapFactory;

import com.tormeria.beautylibrary.core.resource.filter.model.FilterData;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

public class LutFilter extends GPUImageFilter {
    /**
     * Blue times 63 picks two neighbouring tiles (row index/8, column index%8). Red and green pick
     * the texel inside each tile with a half-texel inset, and the two results mix by blue's
     * fraction; e.g. b=0.5 gives 31.5, so tiles 31 (row 3, column 7) and 32 (row 4, column 0) mix
     * 50/50.
     */
    private static final String SHADER = HEADER + "void main(){"
            + "vec4 c=texture2D(inputImageTexture,textureCoordinate);float b=c.b*63.0;vec2 q1,q2;"
            + "q1.y=floor(floor(b)/8.0);q1.x=floor(b)-q1.y*8.0;q2.y=floor(ceil(b)/8.0);q2.x=ceil(b)-q2.y*8.0;"
            + "vec2 p=0.5/512.0+(0.125-1.0/512.0)*c.rg;vec4 n1=texture2D(overlayTexture,q1*0.125+p);"
            + "vec4 n2=texture2D(overlayTexture,q2*0.125+p);gl_FragColor=vec4(mix(n1,n2,fract(b)).rgb,c.a);}";

    public LutFilter(GPUImageContext context, FilterData filterData, String lookupTable) {
        super(context, SHADER);
        setOverlay(BitmapFactory.decodeFile(lookupTable));
    }
}
