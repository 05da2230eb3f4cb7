/*
 * Places a bitmap watermark with OVERLAY_SHADER. Each draw works out a pixel rectangle from rect,
 * offset and an optional alignment. It then converts that rectangle to the texture coordinates
 * overlayRect expects.
 */
package com.tormeria.beautylibrary.render.filter.water;

import android.content.Context;
import android.graphics.Bitmap;

import com.tormeria.beautylibrary.bean.WaterAlignEnum;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageContext;
import com.tormeria.beautylibrary.engine.gpuimage.GPUImageFilter;

// 矩形以 bounds（默认输出尺寸）的像素为单位，原点在左上角
public class GLImageWatermarkFilter extends GPUImageFilter {
    public static class CGRect {
        public float x, y, width, height;

        public CGRect(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * rect holds position and size, and offset shifts it. alignRect limits alignment to a
     * sub-area, and bounds replaces the output size as the reference.
     */
    private CGRect rect = new CGRect(0, 0, 0, 0), offset = new CGRect(0, 0, 0, 0), alignRect, bounds;
    private WaterAlignEnum align;

    public GLImageWatermarkFilter(GPUImageContext context, Context appContext) {
        super(context, OVERLAY_SHADER);
    }

    public void setRect(CGRect rect) {
        this.rect = rect;
    }

    public void setOffset(CGRect offset) {
        this.offset = offset;
    }

    /**
     * Keeps the position and replaces only width and height.
     */
    public void setSize(CGRect size) {
        rect = new CGRect(rect.x, rect.y, size.width, size.height);
    }

    public void setAlignRect(CGRect alignRect) {
        this.alignRect = alignRect;
    }

    public void setBounds(CGRect bounds) {
        this.bounds = bounds;
    }

    // 未设尺寸时用位图自己的尺寸
    public void setWatermark(Bitmap bitmap, WaterAlignEnum align) {
        this.align = align;
        // A width of 0 means no size was set, so the bitmap's own pixel size is used.
        if (rect.width == 0) {
            rect = new CGRect(rect.x, rect.y, bitmap.getWidth(), bitmap.getHeight());
        }
        setOverlay(bitmap);
    }

    @Override
    protected void onDraw() {
        float width = bounds != null ? bounds.width : outputWidth, height = bounds != null ? bounds.height : outputHeight;
        float x = rect.x + offset.x, y = rect.y + offset.y;
        if (align != null) {
            CGRect area = alignRect != null ? alignRect : new CGRect(0, 0, width, height);
            // Alignment ignores rect.x and rect.y, and offset pushes inward from the aligned edge.
            // E.g. RIGHT_BOTTOM in 1000×800 with a 100×50 mark and offset (10,10) gives
            // x=900-10=890 and y=750-10=740; CENTER ignores the offset.
            x = area.x + align.horizontal * (area.width - rect.width) + (1 - 2 * align.horizontal) * offset.x;
            y = area.y + align.vertical * (area.height - rect.height) + (1 - 2 * align.vertical) * offset.y;
        }
        // Flips y to a bottom origin and divides by the reference size; e.g. y=740 with height 50
        // in 800 gives a bottom of 1-790/800=0.0125.
        setFloat("overlayRect", x / width, 1 - (y + rect.height) / height, rect.width / width, rect.height / height);
    }
}
