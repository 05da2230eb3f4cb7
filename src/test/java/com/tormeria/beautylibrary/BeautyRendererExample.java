package com.tormeria.beautylibrary;

import android.content.Context;
import android.graphics.Bitmap;

import com.facegl.FaceHandle;
import com.tormeria.beautylibrary.bean.WaterAlignEnum;
import com.tormeria.beautylibrary.engine.BeautyRenderer;
import com.tormeria.beautylibrary.engine.gpuimage.rotation.RotationMode;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceHelper;
import com.tormeria.beautylibrary.render.filter.water.GLImageWatermarkFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// 宿主应用的一次用法：mvn -B test -Dtest=BeautyRendererExample -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class BeautyRendererExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        write(ResourceHelper.getColorFilterResourceDirectory(context) + "/warm", "{\"lookupTable\":\"lut.png\"}");
        write(ResourceHelper.getStickerResourceDirectory(context) + "/cat",
                "{\"frames\":[\"cat.png\"],\"duration\":100,\"x\":0.4,\"y\":0.1,\"width\":0.2,\"height\":0.2}");

        BeautyRenderer renderer = new BeautyRenderer();
        renderer.init(context, false);
        renderer.setWhitenLevel(40);
        renderer.setSmoothLevel(60);
        renderer.setEyeEnlargeLevel(20);
        renderer.setWhitenIntensity(50);
        renderer.setSkinSmoothLevel(30);
        renderer.setMirrored(true);
        renderer.setColorFilter("warm");
        renderer.setStickerName("cat");
        renderer.setDistortionEffect("bulge");
        renderer.setSpecialEffect("gray");
        renderer.setWatermarkSize(new GLImageWatermarkFilter.CGRect(0, 0, 32, 16));
        renderer.setWatermarkBitmapAligned(Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888), WaterAlignEnum.RIGHT_BOTTOM);
        renderer.setFaceHandle(new FaceHandle());
        renderer.setRotation(RotationMode.kMHGPUImageRotateLeft);

        System.out.println("processTexture(7, 64, 48) -> texture " + renderer.processTexture(7, 64, 48));
        // 一个渲染器只连接第一次用到的输入方式：处理 NV21 帧前重新初始化
        renderer.release();
        renderer.init(context, false);
        byte[] frame = new byte[64 * 48 * 3 / 2];
        Arrays.fill(frame, (byte) 200);
        renderer.processFrame(frame, 64, 48);
        System.out.println("processFrame: Y[0]=" + (frame[0] & 0xff) + " VU[0]=" + (frame[64 * 48] & 0xff));
        Bitmap pixels = renderer.readPixels(64, 48);
        System.out.println("readPixels: " + pixels.getWidth() + "x" + pixels.getHeight());
        System.out.println("whiten " + renderer.getWhitenLevel() + ", eye enlarge " + renderer.getEyeEnlargeLevel()
                + ", skin smooth " + renderer.getSkinSmoothLevel() + ", sticker " + renderer.getStickerName());
        renderer.release();
        System.out.println("released: initialized=" + renderer.isInitialized());
    }

    private static void write(String folder, String json) throws Exception {
        new File(folder).mkdirs();
        Files.write(new File(folder, "config.json").toPath(), json.getBytes("UTF-8"));
    }
}
