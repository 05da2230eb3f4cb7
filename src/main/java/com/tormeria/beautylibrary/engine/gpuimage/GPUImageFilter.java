/*
 * Base of the processing graph. Each filter draws its input texture through a full-screen quad
 * into its own output texture via a framebuffer. It then calls newFrame on every target with that
 * texture, so a chain is driven by calling newFrame on its head. Setters only store uniforms and
 * overlay bitmaps, and newFrame sends them to GL. All GL work, constructors included, needs this
 * filter's context current on the calling thread. setOutputSize must run before the first
 * newFrame, because it creates the output texture.
 */
package com.tormeria.beautylibrary.engine.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.facegl.FaceHandle;
import com.tormeria.beautylibrary.engine.gpuimage.rotation.RotationMode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 滤镜基类：把收到的纹理画进自己的 FBO，再交给每个 target
public class GPUImageFilter {
    /**
     * Passes the quad's texture coordinates straight through; rotation comes from which
     * coordinates are paired with each vertex.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;attribute vec2 inputTextureCoordinate;"
            + "varying vec2 textureCoordinate;void main(){gl_Position=position;textureCoordinate=inputTextureCoordinate;}";
    // 片段着色器公共部分；第二纹理是叠加图、查找表或 VU 平面
    public static final String HEADER = "precision mediump float;varying vec2 textureCoordinate;"
            + "uniform sampler2D inputImageTexture;uniform sampler2D overlayTexture;uniform float texelWidth,texelHeight;"
            + "vec4 blur(vec2 p,float r){vec2 d=vec2(texelWidth,texelHeight)*r;vec2 e=vec2(d.x,-d.y);"
            + "return (texture2D(inputImageTexture,p+d)+texture2D(inputImageTexture,p-d)"
            + "+texture2D(inputImageTexture,p+e)+texture2D(inputImageTexture,p-e))*0.25;}"
            + "vec3 whiten(vec3 c,float k){return pow(max(c,0.0),vec3(1.0/(1.0+k)));}";
    /**
     * Plain copy, used by filters that only pass pixels on or read them back.
     */
    public static final String FRAGMENT_SHADER = HEADER
            + "void main(){gl_FragColor=texture2D(inputImageTexture,textureCoordinate);}";
    // 叠加图画在 overlayRect（纹理坐标 x,y,宽,高）之内
    public static final String OVERLAY_SHADER = HEADER + "uniform vec4 overlayRect;void main(){"
            + "vec4 c=texture2D(inputImageTexture,textureCoordinate);vec2 p=(textureCoordinate-overlayRect.xy)/overlayRect.zw;"
            + "vec4 o=texture2D(overlayTexture,vec2(p.x,1.0-p.y));float a=o.a*step(0.0,p.x)*step(p.x,1.0)*step(0.0,p.y)*step(p.y,1.0);"
            + "gl_FragColor=vec4(mix(c.rgb,o.rgb,a),c.a);}";
    /**
     * Full-screen quad as a triangle strip: bottom-left, bottom-right, top-left, top-right in clip
     * space.
     */
    private static final FloatBuffer CUBE = buffer(-1, -1, 1, -1, -1, 1, 1, 1);

    protected final GPUImageContext context;
    protected final List<GPUImageFilter> targets = new ArrayList<>();
    /**
     * Maps uniform name to values; the array length decides between a vec4, vec2 or float upload
     * in newFrame.
     */
    protected final Map<String, float[]> uniforms = new HashMap<>();
    protected RotationMode rotation = RotationMode.kMHGPUImageNoRotation;
    /**
     * outputTexture is normally texture[0], but subclasses may point it elsewhere; outputWidth and
     * outputHeight set the viewport.
     */
    protected int program, outputWidth, outputHeight, outputTexture;
    /**
     * frameBuffer is reused on every draw with outputTexture attached; overlay is the texture
     * bound to unit 1.
     */
    protected final int[] frameBuffer = new int[1], texture = new int[1], overlay = new int[1];
    /**
     * Bitmap waiting to be uploaded by the next newFrame; it is null once uploaded.
     */
    private Bitmap pendingOverlay;

    public GPUImageFilter(GPUImageContext context) {
        this(context, FRAGMENT_SHADER);
    }

    /**
     * Deletes the shader objects right after linking, which is allowed because attached shaders
     * live on with the program. The overlay starts as a 1×1 zeroed texture, so sampling
     * overlayTexture is defined before any bitmap arrives.
     */
    protected GPUImageFilter(GPUImageContext context, String fragmentShader) {
        this.context = context;
        int vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glGenTextures(1, overlay, 0);
        upload(overlay[0], GLES20.GL_RGBA, 1, 1, ByteBuffer.allocate(4));
    }

    /**
     * Direct, native-order buffers are what GL vertex pointers need here; the buffer is rewound so
     * readers start at the first value.
     */
    public static FloatBuffer buffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Binds the texture to the active unit and replaces level 0. A null pixels buffer only
     * allocates storage, which is how output textures are created.
     */
    protected static void upload(int textureId, int format, int width, int height, Buffer pixels) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, pixels);
        setParameters();
    }

    /**
     * Clamp-to-edge without mipmaps keeps non-power-of-two textures usable under ES 2.0.
     */
    private static void setParameters() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    // 人脸点（左眼、右眼、下巴）传给着色器；没有人脸时 hasFace 为 0
    protected void setFace(FaceHandle faceHandle) {
        // Points are read in pairs: [0,1] left eye, [2,3] right eye, [4,5] chin. With fewer than
        // six values the old eye and chin uniforms stay stored but are unused, since the shaders
        // check hasFace.
        float[] points = faceHandle == null ? new float[0] : faceHandle.getFacePoints();
        setFloat("hasFace", points.length >= 6 ? 1 : 0);
        if (points.length >= 6) {
            setFloat("leftEye", points[0], points[1]);
            setFloat("rightEye", points[2], points[3]);
            setFloat("chin", points[4], points[5]);
        }
    }

    /**
     * Stores the varargs array itself, so its length fixes the GL type; a later call with the same
     * name replaces it.
     */
    protected void setFloat(String name, float... value) {
        uniforms.put(name, value);
    }

    /**
     * Upload waits for newFrame, where the overlay texture is bound. Passing null leaves the
     * current overlay in place.
     */
    protected void setOverlay(Bitmap bitmap) {
        pendingOverlay = bitmap;
    }

    /**
     * Targets are drawn in insertion order; adding the same filter twice draws it twice.
     */
    public void addTarget(GPUImageFilter target) {
        targets.add(target);
    }

    public void removeAllTargets() {
        targets.clear();
    }

    public void setRotation(RotationMode rotation) {
        this.rotation = rotation;
    }

    /**
     * Does nothing when the size is unchanged. Otherwise it replaces the output texture with fresh
     * storage and updates the texel sizes used by blur(); e.g. 720×1280 gives texelWidth 1/720.
     * outputTexture is reset to the new texture, overriding any id set earlier.
     */
    public void setOutputSize(int width, int height) {
        if (width == outputWidth && height == outputHeight) {
            return;
        }
        outputWidth = width;
        outputHeight = height;
        setFloat("texelWidth", 1f / width);
        setFloat("texelHeight", 1f / height);
        GLES20.glDeleteTextures(1, texture, 0);
        GLES20.glGenTextures(1, texture, 0);
        upload(texture[0], GLES20.GL_RGBA, width, height, null);
        outputTexture = texture[0];
    }

    protected void onDraw() {
    }

    /**
     * Order: attach outputTexture to the framebuffer, use the program, run onDraw, upload any
     * pending overlay to unit 1, bind the input to unit 0, send every uniform, draw the quad, then
     * recurse into targets depth-first.
     */
    public void newFrame(int textureId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture, 0);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        GLES20.glUseProgram(program);
        // onDraw runs before the overlay upload and the uniform loop, so whatever it sets takes
        // effect in this same frame.
        onDraw();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlay[0]);
        if (pendingOverlay != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pendingOverlay, 0);
            setParameters();
            pendingOverlay = null;
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "overlayTexture"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        // Every stored uniform is sent each frame, including names this program lacks; their
        // location is then -1, and GL ignores uploads to -1.
        for (Map.Entry<String, float[]> uniform : uniforms.entrySet()) {
            int location = GLES20.glGetUniformLocation(program, uniform.getKey());
            float[] value = uniform.getValue();
            // Length 4 and 2 map to vec4 and vec2; any other length goes as a float array, so a
            // single value becomes one float.
            if (value.length == 4) {
                GLES20.glUniform4fv(location, 1, value, 0);
            } else if (value.length == 2) {
                GLES20.glUniform2fv(location, 1, value, 0);
            } else {
                GLES20.glUniform1fv(location, value.length, value, 0);
            }
        }
        int position = GLES20.glGetAttribLocation(program, "position");
        int coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, CUBE);
        GLES20.glEnableVertexAttribArray(coordinate);
        // rotation.coordinates pairs each quad corner with a texture coordinate, which decides
        // whether the sampled image is turned.
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, rotation.coordinates);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
        // Each target takes this filter's outputTexture as its input.
        for (GPUImageFilter target : targets) {
            target.newFrame(outputTexture);
        }
    }

    /**
     * Deletes the program, the output and overlay textures and the framebuffer; this needs the
     * owning context current.
     */
    public void destroy() {
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteTextures(1, texture, 0);
        GLES20.glDeleteTextures(1, overlay, 0);
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
    }
}
