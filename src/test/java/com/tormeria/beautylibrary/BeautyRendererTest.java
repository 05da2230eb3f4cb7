/*
 * Checks with Robolectric that BeautyRenderer's setters reach its filters and that drawing builds
 * the expected chain, texture ids and readbacks. The renderer exposes little, so the tests read
 * its private fields by reflection: named filters, each filter's uniforms map and the filterChain
 * list. Each test starts from a renderer initialised in the setup method. Several tests draw once
 * before changing settings so that a second draw rebuilds the chain.
 */
package com.tormeria.beautylibrary;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.facegl.FaceHandle;
import com.tormeria.beautylibrary.bean.WaterAlignEnum;
import com.tormeria.beautylibrary.core.resource.sticker.model.StickerData;
import com.tormeria.beautylibrary.engine.BeautyRenderer;
import com.tormeria.beautylibrary.engine.filter.lut.LutFilter;
import com.tormeria.beautylibrary.engine.gpuimage.rotation.RotationMode;
import com.tormeria.beautylibrary.render.filter.ksyFilter.KsyFilter;
import com.tormeria.beautylibrary.render.filter.water.GLImageWatermarkFilter.CGRect;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeautyRendererTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own renderer.
     */
    private final BeautyRenderer renderer = new BeautyRenderer();

    @Before
    public void init() {
        renderer.init(RuntimeEnvironment.getApplication(), false);
    }

    /**
     * Looks for a declared field of that name in the runtime class, then in each superclass, so
     * fields declared in a parent class are found too. The loop has no exit test: it ends by
     * returning, or by rethrowing NoSuchFieldException once Object itself lacks the field.
     */
    private static Object get(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (type == Object.class) throw e;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private float[] uniform(String filter, String name) throws Exception {
        // Reads the renderer field named by filter, then that object's uniforms map, and returns
        // the array stored under name, or null if that uniform was never set.
        return ((Map<String, float[]>) get(get(renderer, filter), "uniforms")).get(name);
    }

    private List<?> chain() throws Exception {
        return (List<?>) get(renderer, "filterChain");
    }

    /**
     * Writes config.json under the app's files folder at the given relative path, creating folders
     * as needed and overwriting any earlier file.
     */
    static void write(String folder, String json) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), folder);
        dir.mkdirs();
        Files.write(new File(dir, "config.json").toPath(), json.getBytes());
    }

    @Test
    public void initAfterReleaseLinksTheNewDrawers() throws Exception {
        // The first draw links the drawers; after release and a fresh init, the second draw must
        // leave the texture drawer with exactly one target.
        renderer.processTexture(3, 8, 8);
        renderer.release();
        assertFalse(renderer.isInitialized());
        renderer.init(RuntimeEnvironment.getApplication(), false);
        renderer.processTexture(3, 8, 8);
        assertEquals(1, ((List<?>) get(get(renderer, "textureFilter"), "targets")).size());
    }

    @Test
    public void processTextureReturnsOwnTextureOrTheCallersWithFlag() throws Exception {
        // Without the flag the result is the id held in the output drawer's texture array; with
        // the flag set to true, the caller's id 3 comes back unchanged.
        int texture = renderer.processTexture(3, 8, 8);
        assertEquals(((int[]) get(get(renderer, "outputFilter"), "texture"))[0], texture);
        assertEquals(3, renderer.processTextureWithFlag(3, 8, 8, true));
    }

    @Test
    public void processFrameRewritesTheFrameFromTheReadBack() {
        // A 4x2 NV21 frame is 8 luma bytes followed by 4 VU bytes. The expected bytes, luma 0 and
        // chroma 128, describe black, so the renderer overwrites the frame from its readback
        // instead of keeping the 200s.
        byte[] frame = new byte[4 * 2 * 3 / 2];
        Arrays.fill(frame, (byte) 200);
        renderer.processFrame(frame, 4, 2);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, (byte) 128, (byte) 128, (byte) 128, (byte) 128}, frame);
    }

    @Test
    public void readPixelsGivesABitmapOfTheSize() {
        Bitmap bitmap = renderer.readPixels(6, 4);
        assertEquals(6, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
    }

    @Test
    public void gettersReturnWhatTheirSettersSet() throws Exception {
        renderer.setWhitenLevel(1);
        renderer.setWhitenIntensity(2);
        renderer.setEyeEnlargeLevel(3);
        renderer.setLutLevel(4);
        renderer.setOutputHeight(5);
        renderer.setSmoothLevel(6);
        renderer.setOutputWidth(7);
        // Whiten level and skin smooth level are compared with a delta because their getters do
        // not return integers.
        assertEquals(1, renderer.getWhitenLevel(), 0);
        assertEquals(2, renderer.getSkinWhitenLevel());
        assertEquals(3, renderer.getEyeEnlargeLevel());
        assertEquals(4, renderer.getLutLevel());
        assertEquals(5, renderer.getOutputHeight());
        assertEquals(6, renderer.getSkinSmoothLevel(), 0);
        assertEquals(7, renderer.getOutputWidth());
        // Eye enlarge level 3 reaches the makeup filter as 3/100 = 0.03.
        assertEquals(0.03f, uniform("makeupFilter", "eyeEnlargeLevel")[0], 1e-6);
    }

    @Test
    public void mirroredChainStartsWithSmoothAndWhiten() throws Exception {
        // The first draw builds the chain before mirroring and intensities change, so the order
        // asserted below comes from the second draw.
        renderer.processTexture(3, 8, 8);
        renderer.setMirrored(true);
        renderer.setWhitenIntensity(10);
        renderer.setSkinSmoothIntensity(20);
        renderer.processTexture(3, 8, 8);
        assertEquals(Arrays.asList(get(renderer, "smoothFilter"), get(renderer, "whitenFilter")), chain().subList(0, 2));
        assertEquals(1.1f, uniform("smoothFilter", "whitenIntensity")[0], 1e-6);
        assertEquals(2.2f, uniform("whitenFilter", "intensity")[0], 1e-6);
    }

    @Test
    public void skinSmoothLevelAndFilterIntensityReachTheirFilters() throws Exception {
        renderer.setSkinSmoothLevel(50);
        renderer.setFilterIntensity(40);
        // Both values are given in percent: 50 becomes 0.5 and 40 becomes 0.4.
        assertEquals(0.5f, uniform("skinFilter", "smoothLevel")[0], 0);
        assertEquals(0.4f, uniform("beautyFilter", "intensity")[0], 0);
    }

    @Test
    public void watermarkBitmapIsUploadedOnTheNextDraw() throws Exception {
        renderer.setWatermarkBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // The bitmap waits in pendingOverlay until a draw consumes it.
        assertNotNull(get(get(renderer, "beautyFilter"), "pendingOverlay"));
        renderer.processTexture(3, 8, 8);
        assertNull(get(get(renderer, "beautyFilter"), "pendingOverlay"));
    }

    @Test
    public void stickerByNameDecodesItsFolderElseNull() throws Exception {
        // The rabbit config breaks off mid-JSON, so it cannot be parsed.
        write("stickers/cat", "{\"frames\":[\"a.png\"],\"duration\":50,\"x\":0.1,\"y\":0.2,\"width\":0.3,\"height\":0.4}");
        write("stickers/rabbit", "{\"frames\":");
        renderer.setStickerName("cat");
        StickerData data = (StickerData) get(get(renderer, "stickerFilter"), "stickerData");
        assertTrue(data.frames.get(0).endsWith("stickers/cat/a.png"));
        assertEquals(0.4f, data.height, 0);
        // A sticker that fails to parse, a name with no sticker folder and an unknown name each
        // leave the sticker filter without data.
        for (String name : new String[]{"rabbit", "warm", "unknown"}) {
            renderer.setStickerName(name);
            assertNull(get(get(renderer, "stickerFilter"), "stickerData"));
        }
    }

    @Test
    public void colourFilterIsQueuedAndClearedByAnUnknownOrEmptyName() throws Exception {
        write("filters/warm", "{\"lookupTable\":\"lut.png\"}");
        write("filters/cool", "{}");
        renderer.setColorFilter("warm");
        // Choosing a filter only queues it: no LutFilter exists until the next draw, which places
        // it second to last in the chain.
        assertNull(get(renderer, "lutFilter"));
        renderer.processTexture(3, 8, 8);
        assertTrue(chain().get(chain().size() - 2) instanceof LutFilter);
        // Each round re-arms warm and draws first, so every name is tested against an active LUT:
        // a config without lookupTable, an unknown folder and the empty name.
        for (String name : new String[]{"cool", "unknown", ""}) {
            renderer.setColorFilter("warm");
            renderer.processTexture(3, 8, 8);
            renderer.setColorFilter(name);
            renderer.processTexture(3, 8, 8);
            assertNull(get(renderer, "lutFilter"));
            assertFalse(chain().stream().anyMatch(filter -> filter instanceof LutFilter));
        }
    }

    @Test
    public void effectNamesFlagTheirIndexElseNone() throws Exception {
        renderer.setDistortionEffect("pinch");
        renderer.setSpecialEffect("gray");
        // pinch maps to distortion index 2 and gray maps to special index 1; an unknown name sets
        // 0.
        assertEquals(2, uniform("distortionFilter", "effect")[0], 0);
        assertEquals(1, uniform("specialFilter", "effect")[0], 0);
        renderer.setDistortionEffect("unknown");
        assertEquals(0, uniform("distortionFilter", "effect")[0], 0);
    }

    @Test
    public void watermarkIsPlacedByAlignmentInTheFrame() throws Exception {
        renderer.setWatermarkSize(new CGRect(0, 0, 20, 10));
        renderer.setWatermarkOffset(new CGRect(5, 5, 0, 0));
        renderer.setWatermarkBitmapAligned(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), WaterAlignEnum.RIGHT_BOTTOM);
        // In a 100x50 frame, size 20x10 gives 20/100 = 0.2 and 10/50 = 0.2. RIGHT_BOTTOM with
        // offset 5 gives x = (100-20-5)/100 = 0.75 and y = 5/50 = 0.1, so y is measured up from
        // the bottom.
        renderer.processTexture(3, 100, 50);
        assertArrayEquals(new float[]{0.75f, 0.1f, 0.2f, 0.2f}, uniform("watermarkFilter", "overlayRect"), 1e-6f);
        renderer.setWatermarkBounds(new CGRect(0, 0, 200, 100));
        renderer.setWatermarkAlignRect(new CGRect(0, 0, 100, 50));
        renderer.setWatermarkRect(new CGRect(10, 10, 40, 20));
        renderer.setWatermarkBitmapAligned(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), WaterAlignEnum.LEFT_TOP);
        // Here the width 40/200 and the height 20/100 both give 0.2, and LEFT_TOP puts the rect
        // near the left edge with its top at 0.75 + 0.2 = 0.95.
        renderer.processTexture(3, 100, 50);
        assertArrayEquals(new float[]{0.025f, 0.75f, 0.2f, 0.2f}, uniform("watermarkFilter", "overlayRect"), 1e-6f);
    }

    @Test
    public void faceHandleReachesMakeupStickerAndDistortion() throws Exception {
        // The points are the left eye, right eye and chin as x,y pairs, so the right eye is (0.6,
        // 0.5) and must reach all three filters after one draw.
        renderer.setFaceHandle(new FaceHandle() {
            @Override
            public float[] getFacePoints() {
                return new float[]{0.4f, 0.5f, 0.6f, 0.5f, 0.5f, 0.8f};
            }
        });
        renderer.processTexture(3, 8, 8);
        for (String filter : new String[]{"makeupFilter", "stickerFilter", "distortionFilter"}) {
            assertArrayEquals(new float[]{0.6f, 0.5f}, uniform(filter, "rightEye"), 0);
        }
    }

    @Test
    public void outputDrawersTurnTheOtherWay() throws Exception {
        // Input drawers keep the given rotation and output drawers get the opposite one, so a
        // frame turned left on the way in is turned right on the way out.
        renderer.setRotation(RotationMode.kMHGPUImageRotateLeft);
        assertEquals(RotationMode.kMHGPUImageRotateLeft, get(get(renderer, "textureFilter"), "rotation"));
        assertEquals(RotationMode.kMHGPUImageRotateLeft, get(get(renderer, "rgbFilter"), "rotation"));
        assertEquals(RotationMode.kMHGPUImageRotateRight, get(get(renderer, "outputFilter"), "rotation"));
        assertEquals(RotationMode.kMHGPUImageRotateRight, get(get(renderer, "yuvFilter"), "rotation"));
    }

    @Test
    public void ksyFiltersStandAtBothEndsWhenEnabled() throws Exception {
        // Enabling takes effect on the next draw, which puts a KsyFilter at each end of the chain
        // and leaves the smooth filter out.
        renderer.processTexture(3, 8, 8);
        renderer.setKsyFilterEnabled(true);
        renderer.processTexture(3, 8, 8);
        assertTrue(chain().get(0) instanceof KsyFilter);
        assertTrue(chain().get(chain().size() - 1) instanceof KsyFilter);
        assertFalse(chain().contains(get(renderer, "smoothFilter")));
    }
}
