/*
 * Alignment presets for the watermark filter: each gives fractions that place the watermark inside
 * its alignment area.
 */
package com.tormeria.beautylibrary.bean;

// 水印对齐：在对齐区域内的横向、纵向位置（0 左/上，1 右/下）
public enum WaterAlignEnum {
    LEFT_TOP(0, 0), RIGHT_TOP(1, 0), LEFT_BOTTOM(0, 1), RIGHT_BOTTOM(1, 1), CENTER(0.5f, 0.5f);

    public final float horizontal, vertical;

    WaterAlignEnum(float horizontal, float vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }
}
