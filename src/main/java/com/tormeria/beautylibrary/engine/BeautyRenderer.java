/*
 * Runs camera textures or byte frames through a chain of GPU filters (beauty, makeup, sticker,
 * effect, watermark and color lookup) on the OpenGL context owned by a GPUImageContext. init must
 * run first, because it creates the context or borrows the current one, along with the input and
 * output drawers and every fixed filter instance. Setters store levels and pass them to filters at
 * once. Changes to which filters are in the chain (mirroring, the ksy pair, the color lookup)
 * clear filterChainInited, so applyFilterChain rebuilds and relinks the chain on the next process
 * call. Color lookup swaps are queued and run at the start of the next frame, on the drawing
 * thread. processFrame saves the caller's framebuffer, viewport and vertex attribute state and
 * restores it after drawing.
 */
package com.tormeria.beautylibrary.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;

import com.facegl.FaceHandle;
import com.tormeria.beautylibrary.R;
import com.tormeria.beautylibrary.bean.WaterAlignEnum;
import com.tormeria.beautylibrary.core.resource.filter.model.FilterData;
import com.tormeria.beautylibrary.core.resource.sticker.model.StickerData;
import com.tormeria.beautylibrary.engine.filter.BeautyFilter;
import com.tormeria.beautylibrary.engine.filter.MakeupFilter;
import com.tormeria.beautylibrary.engine.filter.StickerFilter;
import com.tormeria.beautylibrary.engine.filter.beauty.SmoothFilter;
import com.tormeria.beautylibrary.engine.filter.beauty.WhitenFilter;
import com.tormeria.beautylibrary.engine.filter.distortion.DistortionFilter;
import com.tormeria.beautylibrary.engine.filter.lut.LutFilter;
import com.tormeria.beautylibrary.engine.filter.skin.SkinFilter;
import com.tormeria.beautylibrary.engine.filter.special.SpecialEffectFilter;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;
import com.tormeria.beautylibrary.engine.gpuimage.io.BufferInputDrawer;
import com.tormeria.beautylibrary.engine.gpuimage.io.BufferOutputDrawer;
import com.tormeria.beautylibrary.engine.gpuimage.io.TextureInputDrawer;
import com.tormeria.beautylibrary.engine.gpuimage.io.TextureOutputDrawer;
import com.tormeria.beautylibrary.engine.gpuimage.rotation.RotationMode;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceDecoder;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceHelper;
import com.tormeria.beautylibrary.filter.glfilter.resource.bean.ResourceData;
import com.tormeria.beautylibrary.render.filter.ksyFilter.KsyFilter;
import com.tormeria.beautylibrary.render.filter.water.GLImageWatermarkFilter;
import com.tormeria.beautylibrary.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class BeautyRenderer {
    /**
     * Number of vertex attribute indexes (0 to 4) that saveGlState probes and bindSavedFramebuffer
     * re-enables.
     */
    private static final int DEFAULT_ATTRIB_COUNT = 5;

    private Context context;

    // ===== 上下文 & 基础引擎 =====
    private SurfaceTexture surfaceTexture;
    /**
     * Owns the GL context. It is set to null by release, which makes any later release call do
     * nothing.
     */
    private GPUImageContext engine;

    /**
     * Byte-frame input end used by processFrame. It is linked to startFilter on the first process
     * call.
     */
    private BufferInputDrawer rgbFilter;
    /**
     * Byte-frame output end used by processFrame. It is fed from endFilter.
     */
    private BufferOutputDrawer yuvFilter;
    /**
     * Texture input end used by processTexture and processTextureWithFlag.
     */
    private TextureInputDrawer textureFilter;
    /**
     * Texture output end, whose texture id the texture process methods return.
     */
    private TextureOutputDrawer outputFilter;

    /**
     * Fixed ends of the chain. A rebuild only relinks the filters between them, so the drawer
     * links made once under fboInited stay valid across rebuilds.
     */
    private GPUImageFilter startFilter, endFilter;

    // ===== 特效Filter =====
    private StickerFilter stickerFilter;
    private LutFilter lutFilter;
    private BeautyFilter beautyFilter;
    private SmoothFilter smoothFilter;
    private WhitenFilter whitenFilter;
    private MakeupFilter makeupFilter;
    private SkinFilter skinFilter;
    private DistortionFilter distortionFilter;
    private SpecialEffectFilter specialFilter;
    /**
     * Optional pair placed first and last in the chain, but only while ksyFilterEnabled is true.
     */
    private KsyFilter ksyFiltera, ksyFilterb;
    /**
     * Ordered filter list built by applyFilterChain. Each entry targets the next one.
     */
    private List<GPUImageFilter> filterChain;


    // ===== 资源 =====
    private List<ResourceData> resourceList;

    // ===== 状态 =====
    private boolean filterChainInited = false;
    /**
     * Set by the first process call after the drawer-to-chain links are made. Only release clears
     * it.
     */
    private boolean fboInited = false;
    private boolean ksyFilterEnabled = false;

    private int outputTexture;
    private int maxTextureSize;
    /**
     * Caller GL state captured by saveGlState and put back by bindSavedFramebuffer.
     */
    private int[] frameBufferId = new int[1];        // gl glGetIntegerv
    private int[] renderBufferId = new int[1];
    private int[] viewport = new int[4];
    private int attribCount = DEFAULT_ATTRIB_COUNT;
    /**
     * Indexes below attribCount that were enabled when saveGlState last ran.
     */
    private ArrayList<Integer> enabledAttribArray;

    // ===== 线程 & 同步 & 共用变量 =====
    private LinkedList<Runnable> runOnDraw;
    // ===== 美颜/贴纸参数（状态）=====
    private String stickerName;
    private int beautyLevel;
    /**
     * Written by setSharpenLevel. The separate sharpenLevel field is written by
     * setSharpenIntensity and is what getSharpenLevel returns.
     */
    private int sharpenAmount;
    private int outputWidth, outputHeight;
    private int whitenLevel;
    private int skinWhitenLevel;
    private int sharpenLevel;
    private int eyeEnlargeLevel;
    private int lutLevel;
    private int faceSlimLevel;
    private int blurLevel;
    private int colorLevel;
    private int skinSmoothLevel;
    /**
     * Written only by setFaceOutput and read by getFilterIntensity. setFilterIntensity does not
     * touch it.
     */
    private int filterIntensity;

    /**
     * Face tracking handle handed to the face-aware filters on every frame. It may be null.
     */
    private FaceHandle facePointer;
    private int faceSize;

    /**
     * When true, the rebuilt chain includes smoothFilter and whitenFilter ahead of makeupFilter.
     */
    private boolean mirrored = false;
    /**
     * Guards init so that repeated calls do nothing until release or setInitialized(false) clears
     * it.
     */
    private boolean initialized = false;

    /**
     * Setup must happen on the thread that will draw, because it makes GL calls such as the
     * texture size query.
     */
    public void init(Context context, boolean reuseCurrentContext) {
        if (initialized) {
            return;

        }
        initialized = true;
        this.context = context;
        this.runOnDraw = new LinkedList<>();
        this.enabledAttribArray = new ArrayList<>(attribCount);
        engine = new GPUImageContext();

        // 已有当前 EGL 上下文时不再创建离屏 Surface
        if (reuseCurrentContext) {
            // With reuse requested, an offscreen surface is created only when no EGL context is
            // current. Otherwise the filters draw on the caller's current context.
            if (EGL14.eglGetCurrentContext().equals(EGL14.EGL_NO_CONTEXT)) {
                surfaceTexture = new SurfaceTexture(0);
                engine.createSurface(surfaceTexture);
            }

        } else {
            surfaceTexture = new SurfaceTexture(0);
            engine.createSurface(surfaceTexture);
        }

        // Sticker and color filter lookups in setStickerName and setColorFilter search this list,
        // so it must be loaded before those setters are used.
        loadResources();

        // ===== 基础Drawer初始化 =====
        textureFilter = new TextureInputDrawer(engine);
        outputFilter = new TextureOutputDrawer(engine);
        rgbFilter = new BufferInputDrawer(engine);
        yuvFilter = new BufferOutputDrawer(engine);

        startFilter = new GPUImageFilter(engine);
        endFilter = new GPUImageFilter(engine);
        smoothFilter = new SmoothFilter(engine, context);
        whitenFilter = new WhitenFilter(engine, context);
        makeupFilter = new MakeupFilter(engine);
        stickerFilter = new StickerFilter(engine);
        skinFilter = new SkinFilter(engine);
        beautyFilter = new BeautyFilter(engine);

        int[] maxSize = new int[1];
        // Needs a current context. The result is passed to the special-effect and distortion
        // filters.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = maxSize[0];
        specialFilter = new SpecialEffectFilter(engine, maxTextureSize);
        distortionFilter = new DistortionFilter(engine, maxTextureSize);
        watermarkFilter = new GLImageWatermarkFilter(engine, context);
        ksyFiltera = new KsyFilter(engine);
        ksyFilterb = new KsyFilter(engine);
    }

    /**
     * Setting this to false lets init run its whole setup again.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Created in init and placed in the chain after skinFilter.
     */
    private GLImageWatermarkFilter watermarkFilter;

    public void setWatermarkRect(GLImageWatermarkFilter.CGRect rect) {
        if (watermarkFilter != null) {
            watermarkFilter.setRect(rect);
        }
    }

    public void setWatermarkOffset(GLImageWatermarkFilter.CGRect rect) {
        if (watermarkFilter != null) {
            watermarkFilter.setOffset(rect);
        }
    }


    public void setWatermarkSize(GLImageWatermarkFilter.CGRect rect) {
        if (watermarkFilter != null) {
            watermarkFilter.setSize(rect);
        }
    }

    public int getMaxTextureSize() {
        return maxTextureSize;
    }


    private void loadResources() {
        resourceList = ResourceHelper.getResourceList();
    }

    /**
     * Runs only from a queued task, so the old lookup filter is destroyed and the new one built
     * while the frame's context is current. lookup must be non-null because its lookupTable is
     * read. Nothing happens once release has cleared engine.
     */
    private void setLut(FilterData lookup) {
        if (engine != null) {
            if (lutFilter != null) {
                lutFilter.destroy();
                lutFilter = null;
            }
            lutFilter = new LutFilter(engine, lookup, lookup.lookupTable);
            filterChainInited = false;
        }

    }

    /**
     * The chain is invalidated only when a lookup filter actually existed.
     */
    private void releaseLutFilter() {
        if (lutFilter != null) {
            lutFilter.destroy();
            lutFilter = null;
            filterChainInited = false;
        }
    }


    /**
     * Invalidates the chain because mirroring decides whether the smooth and whiten filters are
     * included.
     */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        filterChainInited = false;
    }

    // ==================== 状态查询 ====================
    public boolean isInitialized() {
        return initialized;
    }


    // ==================== 美颜参数 ====================
    public void setWhitenLevel(int whitenLevel) {
        this.whitenLevel = whitenLevel;
        if (makeupFilter != null) {
            makeupFilter.setWhitenLevel(whitenLevel);
        }
    }


    public int getOutputWidth() {
        return outputWidth;
    }


    public int getOutputHeight() {
        return outputHeight;
    }

    public int getFilterIntensity() {
        return filterIntensity;
    }

    public void setOutputWidth(int outputWidth) {
        this.outputWidth = outputWidth;
    }

    public float getWhitenLevel() {
        return whitenLevel;
    }

    public float getSharpenLevel() {
        return sharpenLevel;
    }

    public void setSmoothLevel(int smoothLevel) {
        this.skinSmoothLevel = smoothLevel;
        if (makeupFilter != null) {
            makeupFilter.setSmoothLevel(smoothLevel);
        }
    }

    /**
     * Only stores the value that getFilterIntensity returns. No filter receives it.
     */
    public void setFaceOutput(int filterIntensity) {
        this.filterIntensity = filterIntensity;
    }

    /**
     * Scales the level by 1.1 and then divides by 10, so 50 becomes (50 + 5) / 10 = 5.5. The
     * result is sent to whitenFilter.
     */
    public void setSkinSmoothIntensity(int skinSmoothLevel) {
        this.skinSmoothLevel = skinSmoothLevel;
        float value = skinSmoothLevel + skinSmoothLevel / 10.0f;
        value = value / 10.0f;
        if (whitenFilter != null) {
            whitenFilter.setIntensity(value);
        }
    }

    /**
     * Uses the same scaling (for example 20 becomes 2.2) and sends the result to smoothFilter.
     */
    public void setWhitenIntensity(int skinWhitenLevel) {
        this.skinWhitenLevel = skinWhitenLevel;
        float value = skinWhitenLevel + skinWhitenLevel / 10.0f;
        value = value / 10.0f;
        if (smoothFilter != null) {
            smoothFilter.setWhitenIntensity(value);
        }
    }

    /**
     * Uses the same scaling, so 10 becomes 1.1. The stored raw value is what getSharpenLevel
     * returns.
     */
    public void setSharpenIntensity(int sharpenValue) {
        this.sharpenLevel = sharpenValue;
        float value = sharpenValue + sharpenValue / 10.0f;
        value = value / 10.0f;
        if (smoothFilter != null) {
            smoothFilter.setSharpenIntensity(value);
        }
    }

    public void setWatermarkAlignRect(GLImageWatermarkFilter.CGRect rect) {
        if (watermarkFilter != null) {
            watermarkFilter.setAlignRect(rect);
        }
    }


    public void setBeautyLevel(int beautyLevel) {
        this.beautyLevel = beautyLevel;
        if (makeupFilter != null) {
            makeupFilter.setBeautyLevel(beautyLevel);
        }
    }

    public void setSharpenLevel(int sharpen) {
        this.sharpenAmount = sharpen;
        if (makeupFilter != null) {
            makeupFilter.setSharpenLevel(sharpen);
        }
    }

    /**
     * Forwards to beautyFilter without storing anything. getFilterIntensity returns the
     * setFaceOutput value instead.
     */
    public void setFilterIntensity(int level) {
        if (beautyFilter != null) {
            beautyFilter.setIntensity(level);
        }
    }

    public void setEyeEnlargeLevel(int eyeEnlargeLevel) {
        this.eyeEnlargeLevel = eyeEnlargeLevel;
        if (makeupFilter != null) {
            makeupFilter.setEyeEnlargeLevel(eyeEnlargeLevel);
        }
    }

    public float getSkinSmoothLevel() {
        return skinSmoothLevel;
    }

    /**
     * Shares the lutLevel field with setLutStrength but calls a different makeup method.
     */
    public void setLutLevel(int lutLevel) {
        this.lutLevel = lutLevel;
        if (makeupFilter != null) {
            makeupFilter.setLutLevel(lutLevel);
        }
    }

    /**
     * Unlike setOutputWidth, this also forwards the value to makeupFilter.
     */
    public void setOutputHeight(int outputHeight) {
        this.outputHeight = outputHeight;
        if (makeupFilter != null) {
            makeupFilter.setOutputHeight(outputHeight);
        }
    }

    /**
     * The ksy pair enters or leaves the chain at the next rebuild.
     */
    public void setKsyFilterEnabled(boolean enabled) {
        ksyFilterEnabled = enabled;
        filterChainInited = false;
    }

    public int getFaceSize() {
        return faceSize;
    }

    public int getSkinWhitenLevel() {
        return skinWhitenLevel;
    }

    public int getLutLevel() {
        return lutLevel;
    }

    public int getOutputTexture() {
        return outputTexture;
    }



    public void setBlurLevel(int blurLevel) {
        this.blurLevel = blurLevel;
        if (makeupFilter != null) {
            makeupFilter.setBlurLevel(blurLevel);
        }
    }


    public void setFaceSlimLevel(int faceSlimLevel) {
        this.faceSlimLevel = faceSlimLevel;
        if (makeupFilter != null) {
            makeupFilter.setFaceSlimLevel(faceSlimLevel);
        }
    }

    public int getEyeEnlargeLevel() {
        return eyeEnlargeLevel;
    }

    public String getStickerName() {
        return stickerName;
    }

    // ==================== 渲染状态 ====================
    public void setOutputTexture(int textureName) {
        outputTexture = textureName;
        if (makeupFilter != null) {
            makeupFilter.setOutputTexture(textureName);
        }
    }

    public void setColorLevel(int colorLevel) {
        this.colorLevel = colorLevel;
        if (makeupFilter != null) {
            makeupFilter.setColorLevel(colorLevel);
        }
    }

    public void setLutStrength(int lutLevel) {
        this.lutLevel = lutLevel;
        if (makeupFilter != null) {
            makeupFilter.setLutStrength(lutLevel);
        }
    }


    /**
     * Does nothing before init, since context is null until then. The first resource whose name
     * matches is decoded from its unzipped folder and applied right away, unlike color filters,
     * which are queued. An empty name, no match or a failed decode passes null to stickerFilter.
     */
    public void setStickerName(String stickerName) {
        if (context == null) {
            return;
        }
        this.stickerName = stickerName;
        if (stickerFilter != null) {
            StickerData stickerData = null;
            if (!StringUtils.isEmpty(stickerName) && resourceList != null && resourceList.size() > 0) {
                for (int i = 0; i < resourceList.size(); i++) {
                    ResourceData resourceData = resourceList.get(i);
                    if (resourceData.name.equals(stickerName)) {
                        String absoluteFileName = ResourceHelper.getStickerResourceDirectory(context) + File
                                .separator + resourceData.unzipFolder;
                        try {
                            stickerData = ResourceDecoder.decodeStickerData(absoluteFileName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
            stickerFilter.setStickerData(stickerData);
        }
    }

    /**
     * Builds a one-hot state array over the configured distortion names, with index 0 as the
     * default. For four names where effectName equals entry 2 the result is [0,0,1,0]. An unknown
     * name gives [1,0,0,0]. If the name appears at several indexes above 0, each of them is set to
     * 1. The array needs at least one entry, because index 0 is always written.
     */
    public void setDistortionEffect(String effectName) {
        if (context == null) {
            return;
        }
        String[] filterArray = context.getResources().getStringArray(R.array.distortion_name_list);
        int[] filterState = new int[filterArray.length];
        for (int i = 0; i < filterArray.length; i++) {
            filterState[i] = 0;
        }
        filterState[0] = 1;
        for (int i = 0; i < filterArray.length; i++) {
            if (i != 0 && filterArray[i].equals(effectName)) {
                filterState[0] = 0;
                filterState[i] = 1;
            }
        }
        distortionFilter.setEffectStates(filterState);
    }

    /**
     * Uses the same one-hot selection as setDistortionEffect, over the special-effect name list.
     */
    public void setSpecialEffect(String effectName) {
        if (context == null) {
            return;
        }
        String[] filterArray = context.getResources().getStringArray(R.array.specially_name_list);
        int[] filterState = new int[filterArray.length];
        for (int i = 0; i < filterArray.length; i++) {
            filterState[i] = 0;
        }
        filterState[0] = 1;
        for (int i = 0; i < filterArray.length; i++) {
            if (i != 0 && filterArray[i].equals(effectName)) {
                filterState[0] = 0;
                filterState[i] = 1;
            }
        }
        specialFilter.setEffectStates(filterState);
    }

    /**
     * The decode runs on the calling thread. Only the GL-side swap or removal is queued, so that
     * it runs when applyFilterChain next drains the queue with the context current.
     */
    public void setColorFilter(String colorFilterName) {
        if (context == null) {
            return;
        }
        FilterData data = null;
        if (!StringUtils.isEmpty(colorFilterName) && resourceList != null && resourceList.size() > 0) {
            for (int i = 0; i < resourceList.size(); i++) {
                ResourceData resourceData = resourceList.get(i);
                if (resourceData.name.equals(colorFilterName)) {
                    String path = ResourceHelper.getColorFilterResourceDirectory(context) + File.separator + resourceData.unzipFolder;
                    try {
                        data = ResourceDecoder.decodeFilterData(path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        if (data == null) {
            queueTask(this::releaseLutFilter); // 显式调用实例方法
        } else {
            final FilterData finalData = data; // 确保变量是 final
            queueTask(() -> setLut(finalData)); // Lambda 捕获 final 变量
        }
    }

    /**
     * Refreshes the face handle with the frame size when one is set. It then hands the handle,
     * which may be null, to the makeup, sticker and distortion filters on every frame.
     */
    public void applyFaceAndDrawFilters(int width, int height) {
        if (facePointer != null) {
            facePointer.update(false, 0, width, height);
        }
        makeupFilter.setFaceHandle(facePointer);
        stickerFilter.setFaceHandle(facePointer);
        distortionFilter.setFaceHandle(facePointer);
    }

    public void setFaceHandle(FaceHandle facePointer) {
        this.facePointer = facePointer;
    }

    /**
     * The input drawers get the rotation as given. The output drawers get left and right swapped,
     * so RotateLeft in becomes RotateRight out, and other modes pass through unchanged. Must be
     * called after init.
     */
    public void setRotation(RotationMode rotation) {
        textureFilter.setRotation(rotation);
        rgbFilter.setRotation(rotation);
        if (rotation == RotationMode.kMHGPUImageRotateLeft) {
            rotation = RotationMode.kMHGPUImageRotateRight;
        } else if (rotation == RotationMode.kMHGPUImageRotateRight) {
            rotation = RotationMode.kMHGPUImageRotateLeft;
        }
        outputFilter.setRotation(rotation);
        yuvFilter.setRotation(rotation);
    }

    // 滤镜链失效时重新组装并依次连接各滤镜
    private void applyFilterChain(boolean needsFBO, int width, int height) {
        // Queued tasks run first, so a lookup filter they create or remove is included in this
        // same rebuild.
        runPendingTasks();
        if (!filterChainInited) {
            if (startFilter != null) {
                startFilter.removeAllTargets();
            }
            // Old links are removed before the list is cleared. Otherwise filters dropped from the
            // chain would still push frames to their former targets.
            if (filterChain != null && filterChain.size() > 0) {
                for (GPUImageFilter filter : filterChain) {
                    filter.removeAllTargets();
                }
                filterChain.clear();
            }
            filterChain = new ArrayList<>();
            if (ksyFilterEnabled && ksyFiltera != null) {
                filterChain.add(ksyFiltera);
            }

            // Mirroring only adds these two filters at the front of the core chain. It does not
            // flip anything here.
            if (mirrored) {
                if (smoothFilter != null) {
                    filterChain.add(smoothFilter);
                }
                if (whitenFilter != null) {
                    filterChain.add(whitenFilter);
                }
            }
            if (makeupFilter != null) {
                filterChain.add(makeupFilter);
            }
            if (stickerFilter != null) {
                filterChain.add(stickerFilter);
            }
            if (specialFilter != null) {
                filterChain.add(specialFilter);
            }
            if (distortionFilter != null) {
                filterChain.add(distortionFilter);
            }
            if (skinFilter != null) {
                filterChain.add(skinFilter);
            }

            if (watermarkFilter != null) {
                filterChain.add(watermarkFilter);
            }
            if (lutFilter != null) {
                filterChain.add(lutFilter);
            }
            if (beautyFilter != null) {
                filterChain.add(beautyFilter);
            }
            if (ksyFilterEnabled && ksyFilterb != null) {
                filterChain.add(ksyFilterb);
            }
            // Sizes are applied only while rebuilding, so a new width and height alone do not
            // resize the filters until something clears filterChainInited.
            whitenFilter.setOutputSize(width, height);
            smoothFilter.setOutputSize(width, height);
            makeupFilter.setOutputSize(width, height);
            stickerFilter.setOutputSize(width, height);
            beautyFilter.setOutputSize(width, height);
            specialFilter.setOutputSize(width, height);
            distortionFilter.setOutputSize(width, height);
            skinFilter.setOutputSize(width, height);
            watermarkFilter.setOutputSize(width, height);
            if (lutFilter != null) {
                lutFilter.setOutputSize(width, height);
            }
            if (ksyFilterEnabled) {
                if (ksyFiltera != null) {
                    ksyFiltera.setOutputSize(width, height);
                }
                if (ksyFilterb != null) {
                    ksyFilterb.setOutputSize(width, height);
                }
            }
            // Links start to chain[0], each entry to the next, and the last entry to endFilter. A
            // chain of [makeup, sticker] gives start, makeup, sticker, end.
            if (startFilter != null) {
                startFilter.removeAllTargets();
                if (filterChain.size() > 0) {
                    startFilter.addTarget(filterChain.get(0));
                    for (int i = 0; i < filterChain.size() - 1; i++) {
                        filterChain.get(i).addTarget(filterChain.get(i + 1));
                    }
                    filterChain.get(filterChain.size() - 1).addTarget(endFilter);
                } else {
                    startFilter.addTarget(endFilter);
                }
            }
            filterChainInited = true;
        }
        // Face data is refreshed on every frame, whether or not the chain was rebuilt.
        applyFaceAndDrawFilters(width, height);
    }

    /**
     * Makes the context current, rebuilds the chain if needed, and links the texture drawers once.
     * The output drawer is prepared with the frame size before the input draw runs through the
     * chain. The method returns the output drawer's texture id.
     */
    public int processTexture(int textureId, int width, int height) {
        engine.makeCurrent();
        applyFilterChain(false, width, height);
        if (!fboInited) {
            textureFilter.addTarget(startFilter);
            endFilter.addTarget(outputFilter);
            fboInited = true;
        }
        outputFilter.prepare(textureId, width, height);
        textureFilter.draw(textureId, width, height);
        return outputFilter.getOutputTexture();
    }

    /**
     * Same flow as processTexture. The only difference is that flag is passed to
     * outputFilter.prepare.
     */
    public int processTextureWithFlag(int textureId, int width, int height, boolean flag) {
        engine.makeCurrent();
        applyFilterChain(false, width, height);
        if (!fboInited) {
            textureFilter.addTarget(startFilter);
            endFilter.addTarget(outputFilter);
            fboInited = true;
        }
        outputFilter.prepare(textureId, width, height, flag);
        textureFilter.draw(textureId, width, height);
        return outputFilter.getOutputTexture();
    }


    /**
     * Captures the caller's GL bindings before drawing and restores them afterwards, so the host
     * renderer's framebuffer, viewport and attribute setup survive. The byte drawers are linked to
     * the chain only if no earlier process call has set fboInited.
     */
    public void processFrame(byte[] frameData, int width, int height) {
        engine.makeCurrent();
        saveGlState();
        applyFilterChain(true, width, height);
        if (!fboInited) {
            rgbFilter.addTarget(startFilter);
            endFilter.addTarget(yuvFilter);
            fboInited = true;
        }
        yuvFilter.prepare(frameData, width, height, width);
        rgbFilter.draw(frameData, width, height, width);
        bindSavedFramebuffer();
    }

    /**
     * Restores only the state that saveGlState captured. It re-enables the saved attribute indexes
     * but does not disable any others.
     */
    public void bindSavedFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId[0]);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBufferId[0]);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

        for (int i = 0; i < enabledAttribArray.size(); i++) {
            GLES20.glEnableVertexAttribArray(enabledAttribArray.get(i));
        }
    }


    /**
     * Reads RGBA from the currently bound framebuffer, 4 bytes per pixel, so 720x1280 needs a
     * 3,686,400-byte buffer. GL rows start at the bottom, so the copy is flipped vertically with a
     * -1 y scale.
     */
    public Bitmap readPixels(int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        Matrix matrix = new Matrix();
        matrix.setScale(1, -1);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Makes the context current first so the filters can delete their GL objects. It then clears
     * the flags so a later init rebuilds everything. Stored levels and names are kept.
     */
    public void release() {
        if (engine != null) {
            engine.makeCurrent();
            textureFilter.destroy();
            outputFilter.release();
            rgbFilter.destroy();
            yuvFilter.release();
            startFilter.destroy();
            endFilter.destroy();
            if (makeupFilter != null) {
                makeupFilter.destroy();
            }
            if (stickerFilter != null) {
                stickerFilter.destroy();
            }
            if (beautyFilter != null) {
                beautyFilter.destroy();
            }
            if (lutFilter != null) {
                lutFilter.destroy();
            }
            if (whitenFilter != null) {
                whitenFilter.destroy();
            }
            if (smoothFilter != null) {
                smoothFilter.destroy();
            }
            if (specialFilter != null) {
                specialFilter.destroy();
            }
            if (distortionFilter != null) {
                distortionFilter.destroy();
            }
            if (skinFilter != null) {
                skinFilter.destroy();
            }
            if (watermarkFilter != null) {
                watermarkFilter.destroy();
            }
            if (ksyFiltera != null) {
                ksyFiltera.destroy();
            }
            if (ksyFilterb != null) {
                ksyFilterb.destroy();
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            engine.release();
            engine = null;
            initialized = false;
            lutFilter = null;
            filterChainInited = false;
            fboInited = false;
        }
    }

    /**
     * Locks on the class object, so the lock is shared by every BeautyRenderer instance.
     */
    protected void queueTask(Runnable task) {
        synchronized (BeautyRenderer.class) {
            runOnDraw.addLast(task);
        }
    }

    /**
     * Tasks run while the lock is held, so a queueTask call from another thread waits until the
     * queue is drained.
     */
    protected void runPendingTasks() {
        synchronized (BeautyRenderer.class) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    /**
     * Probes attribute indexes 0 through attribCount - 1 and records those not reported as
     * GL_FALSE.
     */
    public void saveGlState() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, frameBufferId, 0);
        GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, renderBufferId, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);

        enabledAttribArray.clear();
        for (int i = 0; i < attribCount; i++) {
            int[] value = new int[1];
            GLES20.glGetVertexAttribiv(i, GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED, value, 0);
            if (value[0] != GLES20.GL_FALSE) {
                enabledAttribArray.add(i);
            }
        }
    }

    /**
     * The bitmap goes to beautyFilter, not to watermarkFilter.
     */
    public void setWatermarkBitmap(Bitmap bitmap) {
        if (beautyFilter != null) {
            beautyFilter.setBitmap(bitmap);
        }
    }

    /**
     * This float overload reaches skinFilter only and stores nothing. getSkinSmoothLevel returns
     * the field written by the int setters.
     */
    public void setSkinSmoothLevel(float smoothLevel) {
        if (skinFilter != null) {
            skinFilter.setSmoothLevel(smoothLevel);
        }
    }

    public void setWatermarkBitmapAligned(Bitmap bitmap, WaterAlignEnum waterAlignEnum) {
        if (watermarkFilter != null) {
            watermarkFilter.setWatermark(bitmap, waterAlignEnum);
        }
    }

    public void setWatermarkBounds(GLImageWatermarkFilter.CGRect rect) {
        if (watermarkFilter != null) {
            watermarkFilter.setBounds(rect);
        }
    }

}
