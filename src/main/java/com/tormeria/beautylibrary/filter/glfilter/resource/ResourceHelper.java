/*
 * Fixed catalogue of resources, plus the app-private directories under getFilesDir() where filter
 * and sticker folders live.
 */
package com.tormeria.beautylibrary.filter.glfilter.resource;

import android.content.Context;

import com.tormeria.beautylibrary.filter.glfilter.resource.bean.ResourceData;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ResourceHelper {
    /**
     * Each name equals its folder. The list has a fixed size, so add and remove throw
     * UnsupportedOperationException.
     */
    private static final List<ResourceData> RESOURCES = Arrays.asList(
            new ResourceData("warm", "warm"), new ResourceData("cool", "cool"),
            new ResourceData("cat", "cat"), new ResourceData("rabbit", "rabbit"));

    public static List<ResourceData> getResourceList() {
        return RESOURCES;
    }

    public static String getColorFilterResourceDirectory(Context context) {
        return context.getFilesDir() + File.separator + "filters";
    }

    public static String getStickerResourceDirectory(Context context) {
        return context.getFilesDir() + File.separator + "stickers";
    }
}
