package com.zalrolix.mug;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.MultiDataLoader;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;

import org.json.JSONObject;

/**
 * Loads what the deals need before they open: the app preferences (app.launch, "preferences")
 * and the deal products with their prices (site.get_products), which fill UpsellProductFactory.
 */
public class PriceManager {
    private static PriceManager instance;

    private JSONObject preferences;
    private boolean productReady = false;
    /** {sku: {"base_price": regular unit price, "quantity_prices": {"1": unit price when 1 is bought, "2": ...}}} */
    private JSONObject prices;

    private PriceManager() {
    }

    public static PriceManager getInstance() {
        if (instance == null) {
            synchronized (PriceManager.class) {
                if (instance == null) {
                    instance = new PriceManager();
                }
            }
        }
        return instance;
    }

    public void load() {
        loadPreferences(null);
        loadProducts(null);
    }

    public boolean isLoaded() {
        return isPreferenceReady() && isProductReady();
    }

    public boolean isPreferenceReady() {
        return preferences != null;
    }

    public boolean isProductReady() {
        return productReady;
    }

    public JSONObject getPreferences() {
        return preferences;
    }

    /**
     * The locale changed (LocaleManager): what was loaded for the old country is dropped, so
     * isLoaded is false until the next load.
     */
    public void clearPrices() {
        preferences = null;
        prices = null;
        productReady = false;
    }

    /**
     * The app's own preferences load (DeveloperPreferences) hands its answer on.
     */
    public void updatePreferences(JSONObject prefs) {
        if (prefs != null) {
            preferences = prefs;
        }
    }

    /**
     * The callback, when given, hears the outcome after the preferences are stored.
     */
    public void loadPreferences(final ApiCallback callback) {
        MultiDataLoader.getDataFromService(MultiDataLoader.preferenceScope, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject prefs = result != null ? result.optJSONObject("preferences") : null;
                if (prefs != null) {
                    preferences = prefs;
                }
                if (callback != null) callback.onSuccess(result);
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onFinish() {
                if (callback != null) callback.onFinish();
            }
        });
    }

    /**
     * The "products" object of the answer becomes the product map of UpsellProductFactory, its
     * "prices" the deal prices.
     */
    public void loadProducts(final ApiCallback callback) {
        RetrofitManager.request(RetrofitManager.getService(FPApiStores.class).getProducts(new JSONObject().toString()), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result != null && UpsellProductFactory.getInstance().loadProducts(result.optJSONObject("products"))) {
                    prices = result.optJSONObject("prices");
                    productReady = true;
                }
                if (callback != null) callback.onSuccess(result);
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) callback.onFailure(error);
            }

            @Override
            public void onFinish() {
                if (callback != null) callback.onFinish();
            }
        });
    }

    /**
     * The deal's unit price when quantity are bought: the price of the highest quantity step not above
     * it, else the regular price (0 for an unknown product).
     */
    public float getPrice(String sku, int quantity) {
        JSONObject steps = skuPrices(sku).optJSONObject("quantity_prices");
        int best = 0;
        if (steps != null) {
            java.util.Iterator<String> keys = steps.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    int step = Integer.parseInt(key);
                    if (step <= quantity && step > best) {
                        best = step;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return best > 0 ? (float) steps.optDouble(String.valueOf(best)) : getBasePrice(sku);
    }

    /** The product's regular unit price (0 for an unknown product). */
    public float getBasePrice(String sku) {
        return (float) skuPrices(sku).optDouble("base_price", 0);
    }

    private JSONObject skuPrices(String sku) {
        JSONObject p = prices != null && sku != null ? prices.optJSONObject(sku) : null;
        return p != null ? p : new JSONObject();
    }

    /**
     * The holiday card offer's exit dialog texts, as the app preferences give them.
     */
    public static String getDialogTitleForHCPCU() {
        JSONObject prefs = getInstance().preferences;
        return prefs == null ? "" : prefs.optString("hc_pcu_dialog_title", "");
    }

    public static String getDialogMessageForHCPCU() {
        JSONObject prefs = getInstance().preferences;
        return prefs == null ? "" : prefs.optString("hc_pcu_dialog_message", "");
    }
}
