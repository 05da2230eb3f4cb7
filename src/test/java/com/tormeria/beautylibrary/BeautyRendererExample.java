/*
 * Runs BeautyRenderer end to end and prints what comes back instead of asserting. It writes a
 * colour-filter config and a sticker config into the app's files folder, sets every adjustment and
 * draws one texture. It then re-initialises the renderer, runs an NV21 frame through it and reads
 * back a bitmap of the same size. It reuses the config writer from BeautyRendererTest.
 */
package com.tormeria.beautylibrary;

import android.content.Context;
import android.graphics.Bitmap;

import com.facegl.FaceHandle;
import com.tormeria.beautylibrary.bean.WaterAlignEnum;
import com.tormeria.beautylibrary.engine.BeautyRenderer;
import com.tormeria.beautylibrary.engine.gpuimage.rotation.RotationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeautyRendererExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setColorFilter and setStickerName below look these folders up by name, so the configs
        // must be on disk first.
        BeautyRendererTest.write("filters/warm", "{\"lookupTable\":\"lut.png\"}");
        BeautyRendererTest.write("stickers/cat", "{\"frames\":[\"cat.png\"],\"duration\":100,\"x\":0.4,\"y\":0.1,\"width\":0.2,\"height\":0.2}");
        BeautyRenderer renderer = new BeautyRenderer();
        renderer.init(context, false);
        renderer.setWhitenLevel(40);
        renderer.setEyeEnlargeLevel(20);
        renderer.setWhitenIntensity(50);
        renderer.setMirrored(true);
        renderer.setColorFilter("warm");
        renderer.setStickerName("cat");
        renderer.setDistortionEffect("bulge");
        renderer.setSpecialEffect("gray");
        renderer.setWatermarkBitmapAligned(Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888), WaterAlignEnum.RIGHT_BOTTOM);
        renderer.setFaceHandle(new FaceHandle());
        renderer.setRotation(RotationMode.kMHGPUImageRotateLeft);
        // Prints the renderer's own output texture id, not the 7 passed in.
        System.out.println("processTexture(7, 64, 48) -> texture " + renderer.processTexture(7, 64, 48));
        // 一个渲染器只连接第一次用到的输入方式：处理 NV21 帧前重新初始化
        renderer.release();
        renderer.init(context, false);
        // NV21 holds width*height luma bytes plus half as many interleaved VU bytes: 3072 + 1536 =
        // 4608 here.
        byte[] frame = new byte[64 * 48 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 200);
        renderer.processFrame(frame, 64, 48);
        // Index 64*48 is the first byte after the luma plane, so it shows the first VU sample.
        System.out.println("processFrame: Y[0]=" + (frame[0] & 0xff) + " VU[0]=" + (frame[64 * 48] & 0xff));
        Bitmap pixels = renderer.readPixels(64, 48);
        System.out.println("readPixels: " + pixels.getWidth() + "x" + pixels.getHeight() + ", whiten "
                + renderer.getWhitenLevel() + ", eye enlarge " + renderer.getEyeEnlargeLevel());
        renderer.release();
    }

}
