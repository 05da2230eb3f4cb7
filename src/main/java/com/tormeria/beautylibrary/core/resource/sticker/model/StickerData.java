/*
 * Sticker description from config: frame image paths, per-frame duration in milliseconds, and
 * placement as fractions.
 */
package com.tormeria.beautylibrary.core.resource.sticker.model;

import java.util.ArrayList;
import java.util.List;

// 位置与尺寸为画面的比例，原点在左上角
public class StickerData {
    public final List<String> frames = new ArrayList<>();
    public int duration;
    public float x, y, width, height;
}
