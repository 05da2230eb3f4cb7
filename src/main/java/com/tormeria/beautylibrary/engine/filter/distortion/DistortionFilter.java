/*
 * Bulges or pinches a disc of radius 0.3 in texture space. The disc is centred on the eye
 * midpoint, or on the frame centre without a face. The effect index comes from setEffectStates in
 * SpecialEffectFilter.
 */
package com.tormeria.beautylibrary.engine.filter.distortion;

import com.facegl.FaceHandle;
import com.tormeria.beautylibrary.engine.filter.special.SpecialEffectFilter;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;

// 以人脸（无人脸时画面中心）为中心凸起或收缩；序号对应 R.array.distortion_name_list
public class DistortionFilter extends SpecialEffectFilter {
    /**
     * Effect 1 gives k=-0.5, so centre samples sit at half distance and the area is enlarged.
     * Effect 2 gives k=0.5, 1.5 times the distance, shrinking it. Any other index leaves the image
     * as is.
     */
    private static final String SHADER = HEADER + "uniform float effect,hasFace;uniform vec2 leftEye,rightEye;void main(){"
            + "vec2 c=hasFace>0.5?(leftEye+rightEye)*0.5:vec2(0.5);vec2 d=textureCoordinate-c;float r=length(d);"
            + "float k=effect==1.0?-0.5:effect==2.0?0.5:0.0;float f=r<0.3?1.0+k*(1.0-r/0.3):1.0;"
            + "gl_FragColor=texture2D(inputImageTexture,c+d*f);}";

    public DistortionFilter(GPUImageContext context, int maxTextureSize) {
        super(context, maxTextureSize, SHADER);
    }

    public void setFaceHandle(FaceHandle faceHandle) {
        setFace(faceHandle);
    }
}
