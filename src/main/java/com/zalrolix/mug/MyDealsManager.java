/*
 * Fetches the My Deals list from the server and caches parts of the reply in SecurePreferences for
 * later reads. Each request sends the fixed variation set from buildRequestParams as a JSON
 * string. On success, the mydeals and mydeals_bc_v2 objects are stored and the mydeals object is
 * handed to the upsell manager for thumbnail loading. Only then is the caller's callback told of
 * success; failure and finish are forwarded as received.
 */
package com.zalrolix.mug;

import android.util.Log;

import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDealsManager {
    private static MyDealsManager instance;
    private MyDealsManager() {}
    public static MyDealsManager getInstance() {
        if (instance == null) {
            synchronized (MyDealsManager.class) {
                if (instance == null) {
                    instance = new MyDealsManager();
                }
            }
        }
        return instance;
    }

    public void refreshMyDeals() {
        // With no callback, a refresh only updates the cached preferences and thumbnails.
        fetchMyDeals(null);
    }

    public void fetchMyDeals(final ApiCallback<JSONObject> callback) {
        RetrofitManager.request(RetrofitManager.getService(FPApiStores.class).getMyDealsList(buildRequestParams().toString()), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject r) {
                // The caller's onSuccess is reached only through parseResponse, after the caches
                // are written.
                parseResponse(r);
            }

            @Override
            public void onFailure(String errorMsg) {
                Log.e("getMyDeals onFailure", errorMsg);
                if (callback != null) {
                    callback.onFailure(errorMsg);
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }

            public void parseResponse(JSONObject result) {
                try {
                    JSONObject myDealsJson = result.optJSONObject("mydeals");
                    JSONObject bcJson = result.optJSONObject("mydeals_bc_v2");
                    // Each key is written on every success, with null passed when the reply lacks
                    // that object.
                    com.alnoro.wrenda.commonlibrary.data.SecurePreferences.instance().putString("MyDealsFromDrawerInfo_json", myDealsJson != null ? myDealsJson.toString() : null);
                    com.alnoro.wrenda.commonlibrary.data.SecurePreferences.instance().putString("MyDealsBCInfo_json", bcJson != null ? bcJson.toString() : null);
                    // Called even when mydeals is absent, so it receives null in that case.
                    MyDealsUpsellManager.getInstance().loadPhotoThumbnail(myDealsJson);
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
                catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure("");
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    public JSONObject getCachedMyDeals() {
        try {
            // Returns null when nothing is stored, since the empty default cannot be parsed as a
            // JSON object.
            return new JSONObject(SecurePreferences.instance().getString("MyDealsFromDrawerInfo_json", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void clearCache() {
        // Only the drawer cache is removed; the MyDealsBCInfo_json entry stays.
        SecurePreferences.instance().remove("MyDealsFromDrawerInfo_json");
    }

    public JSONObject buildRequestParams() {
        // The values are constants and do not consult AbTestManager, so every request sends the
        // same variations.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("frame_size", "FrameSize5x7");
            jsonObject.put("frame_price", "FramePriceB");
            jsonObject.put("easel_price", "EaselPriceB"); 
            jsonObject.put("giftbox_price", "GiftBoxPriceB");
            jsonObject.put("giftbox_shoppingcart", "GiftBoxShoppingCartShown");
            jsonObject.put("frame_colors", "FrameColorsMulti");
            jsonObject.put("frame_ui_style", "FrameUIFinalizeShown");
            jsonObject.put("easel_ui_style", "EaselUIFinalizeShown");
            jsonObject.put("holidaycard_price", "HolidayCardPriceA");
            jsonObject.put("stamp_price", "StampPriceA");
            jsonObject.put("holidaycard_ui", "HolidayCardUIFinalizeShown");
            jsonObject.put("canvas_ship", "CanvasShipFree");
            // PCU related

            jsonObject.put("photobook_pcu", "PhotoBookPCUBaseline");

            // price related
            jsonObject.put("tshirt_price", "TShirtPriceA");
            jsonObject.put("pillow_price", "PillowPriceA");
            jsonObject.put("plate_price", "PlatePriceA");
            jsonObject.put("wallframe_price", "WallframePriceA");
            jsonObject.put("poster_price", "PosterPriceA");
            jsonObject.put("tote_price", "TotePriceA");
            jsonObject.put("mug_price", "MugPriceA");
            jsonObject.put("acrylic_price", "AcrylicPriceA");
            jsonObject.put("ornament_price", "OrnamentPriceA");
            jsonObject.put("journal_price", "JournalPriceA");
            jsonObject.put("grocery_price", "GroceryPriceA");
            jsonObject.put("puzzle_price", "PuzzlePriceA");
            jsonObject.put("magnet_price", "MagnetPriceA");
            jsonObject.put("blanket_price", "BlanketPriceA");
            jsonObject.put("tile_price", "TilePriceA");
            jsonObject.put("woodenheart_price", "WoodenheartPriceA");
            // PCU

            jsonObject.put("phototiles_pca", "DefaultPhotoTilesPCUA");
            jsonObject.put("combo_pb_pt_pca", "DefaultComboPbPtPCUA");
            jsonObject.put("inkcards_pca", "DefaultInkCardsPCUA");
            jsonObject.put("gift_pca", "DefaultGiftPCUA");

            jsonObject.put("fc_pca", "FCPCUA");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    
}
