/*
 * Holds a table that maps each experiment name to labels for the slots default, baseline and
 * variation1, with RushService also having variation2. buildParams turns the default labels, plus
 * fixed labels, into a JSON parameter object. The instance is a lazily built singleton. Apart from
 * getDefaultVariant and buildParams, every method either does nothing or returns a fixed value or
 * a field's starting value.
 */
package com.alnoro.jallator.analytics;

import android.app.Application;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class ExperimentConfig {
    public static String EXPERIMENT_LOADED_ACTION = "action.experiment.loaded";
    /**
     * Written only by setIsExperimentTimeout; no method in this class reads it.
     */
    public static boolean experimentTimeout = false;

    private HashMap<String, String> overrides = new HashMap<>();
    /**
     * The outer key is the experiment name and the inner key is the slot name. It is filled only
     * in the constructor and never changed afterwards.
     */
    private HashMap<String, HashMap<String, String>> variants = new HashMap<>();
    private boolean loaded = false;
    private boolean ready = false;

    private ExperimentConfig() {

        // Each double-brace map is an anonymous HashMap subclass created in an instance context,
        // so it holds a reference to this ExperimentConfig.
        this.variants.put("HolidayCardPrice", new HashMap<String, String>(){
               {
                   put("default", "DefaultHolidayCardPriceA");
                   put("baseline", "HolidayCardPriceA");
                   put("variation1", "HolidayCardPriceB");
               }
         });

        this.variants.put("CanvasShipping", new HashMap<String, String>(){
            {
                put("default", "DefaultCanvasShipFree");
                put("baseline", "CanvasShipFree");
                put("variation1", "CanvasShipPaid");
            }
        });

        this.variants.put("PhotoBookPCU", new HashMap<String, String>(){
            {
                put("default", "DefaultPhotoBookPCUBaseline");
                put("baseline", "PhotoBookPCUBaseline");
                put("variation1", "PhotoBookPCUB");
            }
        });

        this.variants.put("TShirtPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultTShirtPriceA");
                put("baseline", "TShirtPriceA");
                put("variation1", "TShirtPriceB");
            }
        });

        this.variants.put("PillowPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultPillowPriceA");
                put("baseline", "PillowPriceA");
                put("variation1", "PillowPriceB");
            }
        });
        this.variants.put("PlatePrice", new HashMap<String, String>() {
            {
                put("default", "DefaultPlatePriceA");
                put("baseline", "PlatePriceA");
                put("variation1", "PlatePriceB");
            }
        });
        this.variants.put("FreeOrderSubmitButton", new HashMap<String, String>() {
            {
                put("default", "DefaultSubmitPayment");
                put("baseline", "SubmitPayment");
                put("variation1", "SubmitOrder");
            }
        });

        this.variants.put("WallFramePrice", new HashMap<String, String>(){
            {
                put("default", "DefaultWallframePriceA");
                put("baseline", "WallframePriceA");
                put("variation1", "WallframePriceB");
            }
        });

        this.variants.put("PosterPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultPosterPriceA");
                put("baseline", "PosterPriceA");
                put("variation1", "PosterPriceB");
            }
        });

        this.variants.put("TotePrice", new HashMap<String, String>(){
            {
                put("default", "DefaultTotePriceA");
                put("baseline", "TotePriceA");
                put("variation1", "TotePriceB");
            }
        });
        this.variants.put("Rewards", new HashMap<String, String>(){
            {
                put("default", "DefaultShown");
                put("baseline", "Shown");
                put("variation1", "Hidden");
            }
        });
        this.variants.put("NewUserELV2", new HashMap<String, String>(){
            {
                put("default", "DefaultShowELV");
                put("baseline", "ShowELV");
                put("variation1", "HideELV");
            }
        });
        // The only experiment with a variation2 slot.
        this.variants.put("RushService", new HashMap<String, String>(){
            {
                put("default", "DefaultExpeditedShipping");
                put("baseline", "ExpeditedShipping");
                put("variation1", "RushServiceB");
                put("variation2", "RushServiceC");
            }
        });
        this.variants.put("MugPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultMugPriceA");
                put("baseline", "MugPriceA");
                put("variation1", "MugPriceB");
            }
        });
        this.variants.put("AcrylicPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultAcrylicPriceA");
                put("baseline", "AcrylicPriceA");
                put("variation1", "AcrylicPriceB");
            }
        });
        this.variants.put("DuplicatePrintsSCU", new HashMap<String, String>() {
            {
                put("default", "DefaultDuplicatePrintsSCUHidden");
                put("baseline", "DuplicatePrintsSCUHidden");
                put("variation1", "DuplicatePrintsSCUShown");
            }
        });
        this.variants.put("OrnamentPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultOrnamentPriceA");
                put("baseline", "OrnamentPriceA");
                put("variation1", "OrnamentPriceB");
            }
        });
        this.variants.put("JournalPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultJournalPriceA");
                put("baseline", "JournalPriceA");
                put("variation1", "JournalPriceB");
            }
        });
        this.variants.put("GroceryPrice", new HashMap<String, String>(){
            {
                put("default", "DefaultGroceryPriceA");
                put("baseline", "GroceryPriceA");
                put("variation1", "GroceryPriceB");
            }
        });
        this.variants.put("PuzzlePrice", new HashMap<String, String>(){
            {
                put("default", "DefaultPuzzlePriceA");
                put("baseline", "PuzzlePriceA");
                put("variation1", "PuzzlePriceB");
            }
        });
        // This key contains spaces, and a lookup must match it exactly, including spaces and case.
        this.variants.put("Money Back Guarantee", new HashMap<String, String>(){
            {
                put("default", "DefaultHidden");
                put("baseline", "Hidden");
                put("variation1", "Show");
            }
        });
        this.variants.put("SelectSizeAlerts", new HashMap<String, String>(){
            {
                put("default", "DefaultHidden");
                put("baseline", "Hidden");
                put("variation1", "Shown");
            }
        });
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * builds INSTANCE exactly once, even across threads.
     */
    private static class InstanceHolder {
        private static final ExperimentConfig INSTANCE = new ExperimentConfig();
    }

    public static ExperimentConfig getInstance() {

        return InstanceHolder.INSTANCE;
    }

    public static void setIsExperimentTimeout(boolean isExperimentTimeout) {
        experimentTimeout = isExperimentTimeout;
    }

    /**
     * Always returns false.
     */
    public static boolean ENABLED() {
        return false;
    }

    /**
     * ready starts false, and no method here sets it.
     */
    public boolean isReady() {

        return this.ready;
    }

    /**
     * init and reset have empty bodies. So do all the static track and set methods below, so
     * calling them has no effect.
     */
    public void init(Application application) {
    }

    public void reset() {

    }

    public static void trackEvent(String event) {

    }

    public static void trackPhotoSelectedCount(Number count) {

    }

    public static void trackAccountCreated() {

    }

    public static void trackUserRegisteredBySignUp() {

    }

    public static void trackUserRegisteredByFacebook() {

    }

    public static void trackFacebookSignUps() {

    }

    public static void trackUserRegisteredByGoogle() {

    }

    public static void trackGoogleSignUps() {

    }

    public static void trackUserRegisteredFromAll() {

    }

    /**
     * Returns true for any name, null included.
     */
    public boolean isFeatureEnabled(String name) {
            return true;
    }

    /**
     * Always returns false, whatever the key.
     */
    public boolean isOverridden(String key) {

        return false;
    }

    public static void setUserToggleShown(boolean show) {

    }

    public static void trackPurchase(String category, Number value) {

    }

    public static void trackLess10PhotosPurchase(Number value) {

    }

    public static void track10PhotosPurchaseFree() {

    }

    public static void track10PhotosPurchasePaid(Number value) {

    }

    public static void track10PhotosPurchaseTotal(Number value) {

    }

    public static void trackHolidayCardPurchase(Number value) {

    }

    public static void track5x7PhotoCount() {

    }

    public static void track4x6PhotoCount() {

    }

    public static void trackHolidayCardPurchaseForScreen0(Number value) {

    }

    public static void trackPurchase(Number value) {

    }

    public static void trackPurchaseNOFreeOrder(Number value) {

    }

    public static void trackPurchaseByUser(boolean userCreated, Number value) {

    }

    public static void trackPurchaseFreeOrder() {

    }

    public static void trackPurchasePaidOrderForNewUser(Number value) {

    }

    public static void trackPurchaseFreeOrderForNewUser() {

    }

    public static void trackPurchaseForHomeAB(Number value) {

    }

    public static void trackNewUserELVPurchase(Number value) {

    }

    public static void trackSignPageDisplayed() {

    }

    public static void trackPhotoCountInCart(Number value) {

    }

    public static void setUserAttributes() {
    }
    /**
     * Returns the label in the default slot, so HolidayCardPrice gives DefaultHolidayCardPriceA. A
     * name not in the table makes the first get return null, and the second get then throws
     * NullPointerException.
     */
    public String getDefaultVariant(String variantName) {
        return this.variants.get(variantName).get("default");
    }

    /**
     * Mixes fixed labels with the default labels of the listed experiments. Not every table entry
     * is used: Rewards, RushService and SelectSizeAlerts, among others, are never read here.
     * json-simple's JSONObject is a HashMap, so putting a key twice keeps the later value and key
     * order is not kept.
     */
    public JSONObject buildParams() {
        JSONObject param = new JSONObject();
        param.put("frame_size", "FrameSize5x7");
        param.put("frame_price", "FramePriceB");
        param.put("easel_price", "EaselPriceB");
        param.put("giftbox_price", "GiftBoxPriceB");
        param.put("giftbox_shoppingcart", "GiftBoxShoppingCartShown");
        param.put("frame_colors", "FrameColorsMulti");
        param.put("frame_ui_style", "FrameUIFinalizeShown");
        param.put("easel_ui_style", "EaselUIFinalizeShown");

        // getInstance returns the only instance, which is this object, since the constructor is
        // private.
        param.put("holidaycard_price",
                ExperimentConfig.getInstance().getDefaultVariant("HolidayCardPrice"));
        param.put("holidaycard_ui", "HolidayCardUIFinalizeShown");

        param.put("canvas_ship",
                ExperimentConfig.getInstance().getDefaultVariant("CanvasShipping"));

        param.put("photobook_pcu",
                ExperimentConfig.getInstance().getDefaultVariant("PhotoBookPCU"));

        param.put("tshirt_price",
                ExperimentConfig.getInstance().getDefaultVariant("TShirtPrice"));

        param.put("pillow_price",
                ExperimentConfig.getInstance().getDefaultVariant("PillowPrice"));

        param.put("plate_price",
                ExperimentConfig.getInstance().getDefaultVariant("PlatePrice"));

        // The table key is spelled WallFramePrice while its labels use Wallframe. The lookup must
        // use the key's exact spelling.
        param.put("wallframe_price",
                ExperimentConfig.getInstance().getDefaultVariant("WallFramePrice"));
        param.put("poster_price",
                ExperimentConfig.getInstance().getDefaultVariant("PosterPrice"));
        param.put("tote_price",
                ExperimentConfig.getInstance().getDefaultVariant("TotePrice"));
        param.put("mug_price",
                ExperimentConfig.getInstance().getDefaultVariant("MugPrice"));
        param.put("acrylic_price",
                ExperimentConfig.getInstance().getDefaultVariant("AcrylicPrice"));

        param.put("ornament_price",
                ExperimentConfig.getInstance().getDefaultVariant("OrnamentPrice"));

        param.put("journal_price",
                ExperimentConfig.getInstance().getDefaultVariant("JournalPrice"));

        param.put("grocery_price",
                ExperimentConfig.getInstance().getDefaultVariant("GroceryPrice"));

        param.put("puzzle_price",
                ExperimentConfig.getInstance().getDefaultVariant("PuzzlePrice"));

        param.put("fc_pca", "DefaultFCPCUA");

        param.put("tile_set_price", "DefaultTileSetPriceA");

        return param;
    }
}
