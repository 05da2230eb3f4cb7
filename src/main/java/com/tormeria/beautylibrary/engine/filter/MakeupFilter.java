/*
 * One-pass beauty shader. When face points are present it first warps sample coordinates to
 * enlarge both eyes and warps around the chin for slimming. It then smooths, blurs, sharpens,
 * whitens, scales saturation and mixes in an S-curve. Each setter only stores a uniform;
 * GPUImageFilter.newFrame sends the values on the next draw.
 */
package com.tormeria.beautylibrary.engine.filter;

import com.facegl.FaceHandle;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

public class MakeupFilter extends GPUImageFilter {
    /**
     * warp pulls a sample toward centre e by up to k inside radius r, fading to no shift at r;
     * e.g. k=0.3 at half radius shrinks d by 0.3*0.75, that is 22.5%. The eye radius is half the
     * eye distance. A negative k pushes samples outward. Smoothing weight is
     * min(smooth+beauty/2,1)*0.8, so it is never more than 80%.
     */
    private static final String SHADER = HEADER + "uniform float whitenLevel,smoothLevel,beautyLevel,sharpenLevel,"
            + "colorLevel,blurLevel,lutLevel,lutStrength,eyeEnlargeLevel,faceSlimLevel,hasFace;uniform vec2 leftEye,rightEye,chin;"
            + "vec2 warp(vec2 p,vec2 e,float r,float k){vec2 d=p-e;float l=length(d);return l<r?e+d*(1.0-k*(1.0-l*l/(r*r))):p;}"
            + "void main(){vec2 p=textureCoordinate;if(hasFace>0.5){float r=distance(leftEye,rightEye)*0.5;"
            + "p=warp(p,leftEye,r,eyeEnlargeLevel*0.3);p=warp(p,rightEye,r,eyeEnlargeLevel*0.3);"
            + "p=warp(p,chin,distance((leftEye+rightEye)*0.5,chin),-faceSlimLevel*0.2);}"
            + "vec4 c=texture2D(inputImageTexture,p);vec3 s=mix(c.rgb,blur(p,2.0).rgb,min(smoothLevel+beautyLevel*0.5,1.0)*0.8);"
            + "s=mix(s,blur(p,4.0).rgb,blurLevel)+(c.rgb-blur(p,1.0).rgb)*sharpenLevel*2.0;s=whiten(s,whitenLevel);"
            + "s=mix(vec3(dot(s,vec3(0.299,0.587,0.114))),s,1.0+colorLevel);"
            + "gl_FragColor=vec4(mix(s,smoothstep(0.0,1.0,s),lutLevel*lutStrength),c.a);}";

    public MakeupFilter(GPUImageContext context) {
        super(context, SHADER);
    }

    /**
     * Every level setter takes a percentage, so 100 reaches the shader as 1.0.
     */
    public void setWhitenLevel(int level) {
        setFloat("whitenLevel", level / 100f);
    }

    public void setSmoothLevel(int level) {
        setFloat("smoothLevel", level / 100f);
    }

    public void setBeautyLevel(int level) {
        setFloat("beautyLevel", level / 100f);
    }

    public void setSharpenLevel(int level) {
        setFloat("sharpenLevel", level / 100f);
    }

    public void setEyeEnlargeLevel(int level) {
        setFloat("eyeEnlargeLevel", level / 100f);
    }

    public void setLutLevel(int level) {
        setFloat("lutLevel", level / 100f);
    }

    public void setColorLevel(int level) {
        setFloat("colorLevel", level / 100f);
    }

    public void setLutStrength(int level) {
        setFloat("lutStrength", level / 100f);
    }

    public void setBlurLevel(int level) {
        setFloat("blurLevel", level / 100f);
    }

    public void setFaceSlimLevel(int level) {
        setFloat("faceSlimLevel", level / 100f);
    }

    /**
     * Sets the viewport height used by newFrame directly, without reallocating the output texture
     * or updating texelHeight as setOutputSize does.
     */
    public void setOutputHeight(int height) {
        outputHeight = height;
    }

    /**
     * Redirects rendering into a caller-supplied texture, and targets then receive this id as
     * their input.
     */
    public void setOutputTexture(int textureName) {
        outputTexture = textureName;
    }

    /**
     * A null handle, or fewer than six points, sets hasFace to 0, and the shader then skips all
     * warping.
     */
    public void setFaceHandle(FaceHandle faceHandle) {
        setFace(faceHandle);
    }
}
