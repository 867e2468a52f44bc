/*
 * Keeps the state of the currently selected dynamic template in one lazily created shared
 * instance. setTemplateId drives it: it blanks the per-template state, stores the new id, and
 * copies that id's data out of TemplateKind's maps. It then makes sure DynamicItemManager holds an
 * item set for the id, clears the ready flag and derives a default scale. Product configs come
 * separately from loadConfigs and are looked up by the current template id, so both must have run
 * before config-based methods return anything. Only the product-config methods are synchronized.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.GsonModule;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.CaptionRect;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateKind;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicTemplateManager {

    // id
    private String templateId;

    /**
     * Keyed by the top-level names of the JSON given to loadConfigs; getCurrentConfig looks
     * entries up by templateId, so those names act as template ids. Neither reset nor
     * setTemplateId clears it.
     */
    private HashMap<String, ProductConfig> productConfigs = new HashMap<>();

    /**
     * Keyed by layer code; each value's index fixes the order getSortedKeys returns.
     */
    private HashMap<String, CaptionLayout> templateLayers = new HashMap<>();

    /**
     * Looked up by names such as "portrait" and "landscape"; their width-to-height ratios feed
     * updateScale.
     */
    private HashMap<String, CaptionRect> sizeVariants = new HashMap<>();

    /**
     * Keyed by design id; isSelectTemplateAvailable checks for a "select_template" entry.
     */
    private HashMap<String, DynamicProductDesign> extraTemplates = new HashMap<>();

    private ArrayList<FontStyle> templateItems = new ArrayList<>();

    private int[] dimensions = new int[0];

    /**
     * reset leaves this map alone, and setTemplateId replaces it only when the id changes, so
     * reloading the same template without a raw-config entry keeps the old contents.
     */
    private HashMap<String, JSONObject> rawConfigs = new HashMap<>();

    private ArrayList<String> history = new ArrayList<>();

    private static DynamicTemplateManager instance = null;

    private String entryPoint;

    private String productId;

    private String sourceTag;

    private boolean ready = false;

    private String fromValue;

    private boolean previewEnabled = false;

    private DynamicTemplateManager() {
    }

    public static DynamicTemplateManager getInstance() {
        if (instance == null) {
            instance = new DynamicTemplateManager();
        }
        return instance;
    }

    private void loadTemplateData() {
        if (TextUtils.isEmpty(templateId)) {
            return;
        }

        List<FontStyle> items;

        // Each lookup is copied into a new map or list, so the reset that ran just before can
        // clear these fields without touching TemplateKind's stored data. A template missing from
        // a map keeps the emptied field that reset left.
        if (TemplateKind.getInstance().getCaptionLayoutMap().get(templateId) != null) {
            Map<String, CaptionLayout> layer = TemplateKind.getInstance().getCaptionLayoutMap().get(templateId);
            templateLayers = new HashMap<>(layer);
        }

        if (TemplateKind.getInstance().getCaptionRectMap().get(templateId) != null) {
            Map<String, CaptionRect> variants = TemplateKind.getInstance().getCaptionRectMap().get(templateId);
            sizeVariants = new HashMap<>(variants);
        }

        if (TemplateKind.getInstance().getDesignMap().get(templateId) != null) {
            Map<String, DynamicProductDesign> templates = TemplateKind.getInstance().getDesignMap().get(templateId);
            extraTemplates = new HashMap<>(templates);
        }

        if (TemplateKind.getInstance().getFontStyleMap().get(templateId) != null) {
            items = TemplateKind.getInstance().getFontStyleMap().get(templateId);
            templateItems = new ArrayList<>(items);
        }

        if (TemplateKind.getInstance().getDimensionMap().get(templateId) != null) {
            dimensions = TemplateKind.getInstance().getDimensionMap().get(templateId);
        }

        if (TemplateKind.getInstance().getRawConfigMap().get(templateId) != null) {
            // The stored map object itself is kept rather than copied, so changes made through
            // getRawConfigs or clearRawConfigs reach TemplateKind's entry for this id.
            rawConfigs = (HashMap<String, JSONObject>)TemplateKind.getInstance().getRawConfigMap().get(templateId);
        }

        List<String> historyItems = TemplateKind.getInstance().getHistoryMap().get(templateId);
        if (historyItems != null) {
            history = new ArrayList<>(historyItems);
        }

        // make sure that the item set already existed
        if (!DynamicItemManager.getInstance().getItemSets().containsKey(templateId)) {
            HashMap<String, DynamicItem> itemSet = new HashMap<>();
            DynamicItemManager.getInstance().saveItemSet(templateId, itemSet);
        }

        // load the item set
        DynamicItemManager.getInstance().loadItemSet(templateId);

        // reset the ready flag
        setReady(false);

        // update scale factor
        updateScale();
    }

    public String getTemplateId() {
        return templateId;
    }

    /**
     * An empty or null id is ignored and the current template stays loaded. The comparison must
     * run before reset, which blanks templateId. reset also wipes entry point, product id, source
     * tag, from value and preview state, so callers must set those after this call.
     */
    public void setTemplateId(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        // clear raw configs when the template id is changed
        if (!TextUtils.equals(id, templateId)) {
            rawConfigs = new HashMap<>();
        }

        // reset template resources
        reset();

        // update the id
        templateId = id;

        // load template data
        loadTemplateData();
    }

    public void clearRawConfigs() {
        rawConfigs.clear();
    }

    /**
     * Leaves productConfigs and rawConfigs untouched; setPreviewEnabled(false) also clears the
     * DynamicSettings flag.
     */
    public void reset() {
        templateId = "";
        templateLayers.clear();
        sizeVariants.clear();
        extraTemplates.clear();
        templateItems.clear();
        dimensions = new int[0];
        history.clear();
        entryPoint = "";
        productId = "";
        sourceTag = "";
        ready = false;
        fromValue = "";
        setPreviewEnabled(false);
    }

    /**
     * Orders layer codes by ascending CaptionLayout index: A with index 2, B with 0 and C with 1
     * give B, C, A. An empty layer map yields an empty list.
     */
    public ArrayList<String> getSortedKeys() {
        ArrayList<String> keys = new ArrayList<>();
        HashMap<String, CaptionLayout> layers = getInstance().getTemplateLayers();
        if (layers.size() > 0) {
            List<Map.Entry<String, CaptionLayout>> tempList = new ArrayList<>(layers.entrySet());
            Collections.sort(tempList, (o1, o2) -> {
                CaptionLayout layout0 = o1.getValue();
                CaptionLayout layout1 = o2.getValue();
                int index0 = layout0.getIndex();
                int index1 = layout1.getIndex();
                return index0 - index1;
            });
            for (Map.Entry<String, CaptionLayout> mapping : tempList) {
                keys.add(mapping.getKey());
            }
        }
        return keys;
    }

    public HashMap<String, CaptionLayout> getTemplateLayers() {
        return templateLayers;
    }

    /**
     * Returns null when the code has no layer in the current template.
     */
    public CaptionLayout getTemplateLayer(String code) {
        if (templateLayers != null) {
            return templateLayers.get(code);
        }
        return null;
    }

    public HashMap<String, JSONObject> getRawConfigs() {
        return rawConfigs;
    }

    /**
     * Returns the first layout in the layer whose key equals itemKey, or null when either the
     * layer or the key is missing; TextUtils.equals treats two nulls as equal.
     */
    public DynamicLayout findLayerItem(String layerCode, String itemKey) {
        CaptionLayout caption = getTemplateLayer(layerCode);
        if (null == caption) {
            return null;
        }

        for (DynamicLayout item : caption.getLayouts()) {
            String key = item.getKey();
            if (TextUtils.equals(itemKey, key)) {
                return item;
            }
        }

        return null;
    }

    public CaptionRect getSizeVariant(String size) {
        if (sizeVariants != null) {
            return sizeVariants.get(size);
        }
        return null;
    }

    /**
     * A square or taller area counts as portrait: 1080 by 1920 and 1000 by 1000 pick "portrait",
     * while 1920 by 1080 picks "landscape". Returns null when that variant is absent.
     */
    public CaptionRect getSizeVariantForOrientation(int w, int h) {
        if (sizeVariants == null) {
            return null;
        }

        if (w <= h) {
            return getSizeVariant("portrait");
        } else {
            return getSizeVariant("landscape");
        }
    }

    public HashMap<String, DynamicProductDesign> getExtraTemplates() {
        return extraTemplates;
    }

    public DynamicProductDesign getExtraTemplate(String pid) {
        if (extraTemplates != null) {
            return extraTemplates.get(pid);
        }
        return null;
    }

    public ArrayList<FontStyle> getTemplateItems() {
        return templateItems;
    }

    /**
     * Linear search returning the first font style whose name equals key, or null.
     */
    public FontStyle getTemplateItem(String key) {
        if (null == templateItems) {
            return null;
        }
        for (FontStyle item : templateItems) {
            if (TextUtils.equals(item.getName(), key)) {
                return item;
            }
        }
        return null;
    }

    /** The caption colours of the current template: its text colour, none without one. */
    public int[] getCaptionColors() {
        ProductConfig config = getCurrentConfig();
        if (config == null || TextUtils.isEmpty(config.textColor)) {
            return null;
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; "#FF0000"
        // gives a one-element array.
        return new int[]{android.graphics.Color.parseColor(config.textColor)};
    }

    public int[] getDimensions() {
        return dimensions;
    }

    public ArrayList<String> getHistory() {
        return history;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(String entry) {
        entryPoint = entry;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Stores the id, then, only when McRibDeluxeManager.shouldShowDeluxe() is true, fetches the
     * UpsellProductFactory config for the same id and hands it to DynamicSettings.
     */
    public void setProductId(String id) {
        productId = id;

        if (McRibDeluxeManager.getInstance().shouldShowDeluxe()) {

            UpsellProductFactory.ProductConfig productConfig = UpsellProductFactory.getInstance().getProduct(id);

            DynamicSettings.getInstance().onMcRibSelected(productConfig);
        }
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public void setSourceTag(String tag) {
        sourceTag = tag;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean b) {
        ready = b;
    }

    /**
     * Fills config.scale once with the smallest width-to-height ratio among the size variants:
     * variants of 1200 by 600 and 1800 by 600 give ratios 2 and 3, so scale becomes 2. The first
     * ratio seeds the search because scale starts at 0. The value is written into the stored
     * ProductConfig, so it sticks until loadConfigs builds new objects; with no variants it stays
     * 0.
     */
    public void updateScale() {
        ProductConfig config = getCurrentConfig();
        if (null == config) {
            return;
        }

        // if the scale exists, don't update anymore
        if (config.scale > 0) {
            return;
        }

        // calculate the scale in default
        if (sizeVariants != null && !sizeVariants.isEmpty()) {
            float scale = 0;
            for (CaptionRect variant : sizeVariants.values()) {
                float flag = variant.width / variant.height;
                if (scale <= 0) {
                    scale = flag;
                }
                if (flag < scale) {
                    scale = flag;
                }
            }
            config.scale = scale;
        }
    }

    /**
     * Clears the old configs before parsing, so a failure partway leaves only the entries parsed
     * so far and returns false. An empty object also fails, since JSONObject.names() returns null
     * for it. A value that is not an object reaches the constructor as null and fails there too.
     */
    public synchronized boolean loadConfigs(JSONObject json) {
        if (productConfigs == null) {
            productConfigs = new HashMap<>();
        }
        productConfigs.clear();

        try {
            JSONArray names = json.names();
            for (int i = 0; i < names.length(); i++) {
                ProductConfig config = new ProductConfig(json.optJSONObject(names.optString(i)));
                productConfigs.put(names.optString(i), config);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns "" without a current config; otherwise returns an object with "dynamic_product_name"
     * and "from". The group string is cached in fromValue on first use and kept until reset blanks
     * it.
     */
    public String buildAnalyticsJson() {
        if (null == getCurrentConfig()) {
            return "";
        }

        JSONObject json = new JSONObject();
        try {
            json.put("dynamic_product_name", getCurrentConfig().productNameSingular);
            if (TextUtils.isEmpty(fromValue)) {
                fromValue = MyDealsUpsellManager.getInstance().getGroup().toString();
            }
            json.put("from", fromValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Parsed with opt getters, so a missing string key becomes "" and missing numbers and flags
     * take the defaults shown. template_type falls back to "dynamic_v1" before
     * TemplateType.fromString.
     */
    public static class ProductConfig {
        /** The product the finished design continues to (gift blanket page); empty when none. */
        public String productId;
        public String productNameSingular;
        public String productNamePlural;
        public String template;
        public TemplateKind.TemplateType templateType;
        public String overlay;
        public String ui;
        public String font;
        public String textColor;

        /**
         * Integer.MIN_VALUE marks select_template_space as absent.
         */
        @Deprecated
        public int selectTemplateSpace = Integer.MIN_VALUE;

        public String ctaButtonUrl;
        public String fgUploadPackageUrl;
        public boolean cartIsPbFormat;
        public int ppi = 120;
        /**
         * Multiplies slot pixel sizes in DynamicViewBuilder.buildPcuLayers; 1.0 leaves them
         * unchanged.
         */
        public float fgBlurRatio = 1.0f;

        public boolean isFgStyle;

        /**
         * Not read from JSON; starts at 0 and is filled by updateScale from the size variants.
         */
        public float scale;

        public float overlayBlankMargin = 0;

        // 图片旋转模版
        public boolean isRotateImgLayout;

        public ProductConfig(JSONObject json) {
            productId = json.optString("product_id");
            productNameSingular = json.optString("product_name_singular");
            productNamePlural = json.optString("product_name_plural");
            template = json.optString("template");
            templateType = TemplateKind.TemplateType.fromString(json.optString("template_type", "dynamic_v1"));
            overlay = json.optString("overlay");
            ui = json.optString("ui");
            font = json.optString("font");
            textColor = json.optString("text_color");
            selectTemplateSpace = json.optInt("select_template_space", Integer.MIN_VALUE);

            ctaButtonUrl = json.optString("cta_button_url");
            fgUploadPackageUrl = json.optString("fg_upload_package_url");

            cartIsPbFormat = GsonModule.JsonUtils.optBoolean(json, "cart_is_pb_format", false);

            ppi = json.optInt("ppi", 120);

            fgBlurRatio = (float) json.optDouble("fg_blur_ratio", 1.0f);

            // 是否为fg型模板
            isFgStyle = GsonModule.JsonUtils.optBoolean(json, "is_fg_style", false);

            overlayBlankMargin = (float) json.optDouble("overlay_blank_margin", 0);

            isRotateImgLayout = GsonModule.JsonUtils.optBoolean(json, "is_rotate_img_layout", false);
        }
    }

    /**
     * Returns a new map holding the same ProductConfig objects, so edits to a config show through,
     * but adding or removing keys does not.
     */
    public synchronized HashMap<String, ProductConfig> getProductConfigs() {
        return new HashMap<>(productConfigs);
    }

    /**
     * Null when no config was loaded under the current template id.
     */
    public synchronized ProductConfig getCurrentConfig() {
        return productConfigs.get(templateId);
    }

    /**
     * Requires a loaded config for the current template id, since templateType is read straight
     * from it.
     */
    public synchronized TemplateKind.TemplateType getCurrentTemplateType() {
        ProductConfig config = productConfigs.get(templateId);
        return config.templateType;
    }

    /**
     * 是否显示选择模版按钮
     */
    public boolean isSelectTemplateAvailable() {

        // For dynamic products, only exactly one layer hides the button; with zero layers it shows
        // as long as a select_template design exists.
        ProductType type = MyDealsUpsellManager.getInstance().getProductType();
        // 非动态商品
        if (type != ProductType.DYNAMIC) {
            return true;
        }

        // 若品名的size不为1，且下面有select_template模块，则选择模版按钮才可见
        return !(DynamicTemplateManager.getInstance().getTemplateLayers().size() == 1
                || null == DynamicTemplateManager.getInstance().getExtraTemplate("select_template"));
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    /**
     * Mirrors the value into DynamicSettings so its getFlag reports the preview state.
     */
    public void setPreviewEnabled(boolean val) {
        previewEnabled = val;
        DynamicSettings.getInstance().setFlag(val);
    }
}
