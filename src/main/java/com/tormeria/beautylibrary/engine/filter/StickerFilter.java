/*
 * Animates a sticker over the frame. Each draw picks the frame image for the elapsed time and
 * decodes it only when the index changes. It then hands the sticker's rectangle to OVERLAY_SHADER,
 * centred on the eyes when a face is known.
 */
package com.tormeria.beautylibrary.engine.filter;

import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.facegl.FaceHandle;
import com.tormeria.beautylibrary.core.resource.sticker.model.StickerData;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

// 有人脸时以双眼中点为中心，否则用贴纸自己的位置
public class StickerFilter extends GPUImageFilter {
    private StickerData stickerData;
    private long startTime;
    /**
     * -1 forces a decode on the first draw after setStickerData.
     */
    private int frame = -1;

    public StickerFilter(GPUImageContext context) {
        super(context, OVERLAY_SHADER);
        setFloat("overlayRect", 0, 0, 0, 0);
    }

    public void setStickerData(StickerData stickerData) {
        this.stickerData = stickerData;
        startTime = SystemClock.uptimeMillis();
        frame = -1;
    }

    public void setFaceHandle(FaceHandle faceHandle) {
        setFace(faceHandle);
    }

    @Override
    protected void onDraw() {
        StickerData data = stickerData;
        if (data == null || data.frames.isEmpty()) {
            setFloat("overlayRect", 0, 0, 0, 0);
            return;
        }
        // Elapsed milliseconds divided by the per-frame duration, wrapped by frame count; e.g. 250
        // ms with duration 100 and 3 frames gives index 2. A duration of 0 counts as 1.
        int index = (int) ((SystemClock.uptimeMillis() - startTime) / Math.max(data.duration, 1) % data.frames.size());
        if (index != frame) {
            frame = index;
            setOverlay(BitmapFactory.decodeFile(data.frames.get(index)));
        }
        // Converts the top-origin sticker y to the bottom-origin y that overlayRect uses.
        float x = data.x, y = 1 - data.y - data.height;
        // hasFace is read from the stored uniforms, so setFaceHandle must have run at least once
        // before a draw.
        if (uniforms.get("hasFace")[0] == 1) {
            float[] left = uniforms.get("leftEye"), right = uniforms.get("rightEye");
            x = (left[0] + right[0] - data.width) / 2;
            y = (left[1] + right[1] - data.height) / 2;
        }
        setFloat("overlayRect", x, y, data.width, data.height);
    }
}
