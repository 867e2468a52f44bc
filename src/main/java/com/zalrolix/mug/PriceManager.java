package com.zalrolix.mug;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.MultiDataLoader;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCache;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateKind;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.McBlanketTemplateCache;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateRepository;
import com.zalrolix.screens.mydeals.upsell.product.mug.template.MugTemplate;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowTemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
    /** The designs of the template products ("templates" of site.get_products), by id. */
    private final HashMap<String, MugTemplate> mugTemplates = new HashMap<>();
    private final HashMap<String, String> mugOverlays = new HashMap<>();
    private final HashMap<String, PillowTemplate> pillowTemplates = new HashMap<>();
    private final HashMap<String, String> pillowOverlays = new HashMap<>();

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
                    loadTemplates(result);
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
     * The "templates" of the answer: mug and pillow designs and overlays here, the mask and blanket
     * designs in their caches, the journal ones in TemplateCache.
     */
    private void loadTemplates(JSONObject result) {
        JSONObject templates = result.optJSONObject("templates");
        if (templates == null) {
            return;
        }
        mugTemplates.clear();
        pillowTemplates.clear();
        JSONObject mugs = templates.optJSONObject("mug");
        for (Iterator<String> i = mugs != null ? mugs.keys() : null; i != null && i.hasNext(); ) {
            String id = i.next();
            mugTemplates.put(id, new MugTemplate(id, mugs.optJSONObject(id)));
        }
        JSONObject pillows = templates.optJSONObject("pillow");
        for (Iterator<String> i = pillows != null ? pillows.keys() : null; i != null && i.hasNext(); ) {
            String id = i.next();
            pillowTemplates.put(id, new PillowTemplate(id, pillows.optJSONObject(id)));
        }
        readStrings(templates.optJSONObject("mug_overlays"), mugOverlays);
        readStrings(templates.optJSONObject("pillow_overlays"), pillowOverlays);
        TemplateCache.updateTemplates(result);
        MaskTemplateRepository.load(templates);
        if (templates.optJSONObject("blanket") != null) {
            McBlanketTemplateCache.getInstance().load(templates.optJSONObject("blanket"));
        }
        JSONObject dynamic = templates.optJSONObject("dynamic");
        if (dynamic != null) {
            TemplateKind.getInstance().load(dynamic);
            JSONObject configs = templates.optJSONObject("dynamic_configs");
            if (configs != null) {
                DynamicTemplateManager.getInstance().loadConfigs(configs);
            }
        }
    }

    private static void readStrings(JSONObject json, Map<String, String> into) {
        into.clear();
        for (Iterator<String> i = json != null ? json.keys() : null; i != null && i.hasNext(); ) {
            String key = i.next();
            into.put(key, json.optString(key));
        }
    }

    /** The mug or pillow design of that id (the caller's type), null when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T getTemplate(String id) {
        if (id == null) {
            return null;
        }
        Object template = mugTemplates.get(id);
        return (T) (template != null ? template : pillowTemplates.get(id));
    }

    public Map<String, MugTemplate> getMugTemplates() {
        return mugTemplates;
    }

    public Map<String, String> getMugOverlays() {
        return mugOverlays;
    }

    public Map<String, PillowTemplate> getPillowTemplates() {
        return pillowTemplates;
    }

    public Map<String, String> getPillowOverlays() {
        return pillowOverlays;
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
