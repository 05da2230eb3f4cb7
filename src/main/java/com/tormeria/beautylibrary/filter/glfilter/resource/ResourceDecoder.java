/*
 * Turns a resource folder's config.json into model objects. Each image name is prefixed with the
 * folder path, so filters can decode the files directly.
 */
package com.tormeria.beautylibrary.filter.glfilter.resource;

import com.tormeria.beautylibrary.core.resource.filter.model.FilterData;
import com.tormeria.beautylibrary.core.resource.sticker.model.StickerData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 读文件夹里的 config.json，图片名换成完整路径
public class ResourceDecoder {
    /**
     * Reads the whole file as UTF-8; a missing file throws IOException and malformed JSON throws
     * JSONException.
     */
    private static JSONObject readConfig(String folder) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(folder, "config.json")), StandardCharsets.UTF_8));
    }

    /**
     * Folder F with lookupTable L gives F + separator + L.
     */
    public static FilterData decodeFilterData(String folder) throws IOException, JSONException {
        JSONObject json = readConfig(folder);
        FilterData data = new FilterData();
        data.lookupTable = folder + File.separator + json.getString("lookupTable");
        return data;
    }

    /**
     * Every key is required: getJSONArray, getInt and getDouble throw JSONException on a missing
     * or wrongly typed value. Frame order follows the array.
     */
    public static StickerData decodeStickerData(String folder) throws IOException, JSONException {
        JSONObject json = readConfig(folder);
        StickerData data = new StickerData();
        JSONArray frames = json.getJSONArray("frames");
        for (int i = 0; i < frames.length(); i++) {
            data.frames.add(folder + File.separator + frames.getString(i));
        }
        // StickerFilter treats duration as milliseconds per frame; x, y, width and height are
        // fractions of the picture.
        data.duration = json.getInt("duration");
        data.x = (float) json.getDouble("x");
        data.y = (float) json.getDouble("y");
        data.width = (float) json.getDouble("width");
        data.height = (float) json.getDouble("height");
        return data;
    }
}
