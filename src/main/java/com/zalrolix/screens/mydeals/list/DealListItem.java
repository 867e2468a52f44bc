/*
 * Parses a deal's list-row layout JSON into a width, two image URLs and item rectangles. A null
 * object leaves width at 0, both URLs null and the item list empty.
 */
package com.zalrolix.screens.mydeals.list;

import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * How a dynamic deal draws its row in the My Deals list, from the deal's "overlays" object:
 * {"width": 450, "background": url, "photo_background": url, "items": [{"x","y","width","height"}...]}.
 */
public class DealListItem {
    private float width;
    private String backgroundUrl;
    private String photoBackgroundUrl;
    private final List<RectF> items = new ArrayList<>();

    public DealListItem(JSONObject json) {
        if (json == null) {
            return;
        }
        width = (float) json.optDouble("width", 0);
        // optString with a null fallback yields null for an absent key, so callers can test for a
        // missing URL.
        backgroundUrl = json.optString("background", null);
        photoBackgroundUrl = json.optString("photo_background", null);
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    float x = (float) item.optDouble("x", 0);
                    float y = (float) item.optDouble("y", 0);
                    // Each item becomes a rectangle from (x, y) to (x+width, y+height):
                    // {"x":10,"y":20,"width":100,"height":50} gives RectF(10, 20, 110, 70). Array
                    // entries that are not objects are skipped.
                    items.add(new RectF(x, y, x + (float) item.optDouble("width", 0), y + (float) item.optDouble("height", 0)));
                }
            }
        }
    }

    public float getWidth() {
        return width;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getPhotoBackgroundUrl() {
        return photoBackgroundUrl;
    }

    public List<RectF> getItems() {
        return items;
    }
}
