/*
 * Keeps a fixed table from experiment names to variation labels and answers variation queries from
 * it without any remote assignment. getABTestVariations reads the default label of a registered
 * experiment, and the isVariation and isDefaultVariationBaseline checks return constant answers.
 * getUpsellTypeJsonObject combines those default labels with literal labels into one JSON object
 * keyed by the kABType names. The table is filled once in the private constructor of the lazily
 * created singleton and not changed afterwards. The lifecycle hooks, user-attribute setters and
 * tracking methods have empty bodies, so calling them has no effect.
 */
package com.alnoro.jallator.helper;

import android.app.Application;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class AorBTestHelper {

    private HashMap<String, String> mExperiments = new HashMap<String, String>();

    /**
     * Outer key is an experiment name (the string value of a kABTest constant). Inner key is one
     * of kABTestDefault, kABTestBaseline, kABTestVariation or kABTestVariation2, and its value is
     * the label reported for that variation.
     */
    private HashMap<String, HashMap<String, String>> mVariations = new HashMap<String, HashMap<String, String>>();

    private boolean isWaitingLaunching = false;

    /**
     * Plain flag read and written through isHomeUIABVeriationSet and setHomeUIABVeriationSet; it
     * starts false and nothing else in this class changes it.
     */
    private boolean isHomeUIABVeriationSet = false;

    /**
     * Static, so one value is shared by all callers independently of the singleton; it can be set
     * through setIsExperimentTimeout or directly, since the field is public.
     */
    public static boolean isExperimentTimeout = false;

    /**
     * Experiment names used as outer keys of mVariations. Lookups match on the string value, so
     * kABTestNewUserELV is looked up as "NewUserELV2" and kABTestMoneyBackGuarantee with its
     * spaces included.
     */
    public static final String kABTestNewUserELV = "NewUserELV2";
    public static final String kABTestFreeOrderSubmitButton = "FreeOrderSubmitButton";
    public static final String kABTestPlatePrice = "PlatePrice";
    public static final String kABTestCanvasShipping = "CanvasShipping";
    public static final String kABTestPhotoBookPCU = "PhotoBookPCU";
    public static final String kABTestTShirtPrice = "TShirtPrice";
    public static final String kABTestPillowPrice = "PillowPrice";
    public static final String kABTestGroceryPrice = "GroceryPrice";
    public static final String kABTestPuzzlePrice = "PuzzlePrice";
    public static final String kABTestJournalPrice = "JournalPrice";
    public static final String kABTestTotePrice = "TotePrice";
    public static final String kABTestMugPrice = "MugPrice";
    public static final String kABTestAcrylicPrice = "AcrylicPrice";
    public static final String kABTestWallFramePrice = "WallFramePrice";
    public static final String kABTestPosterPrice = "PosterPrice";
    public static final String kABTestRewards = "Rewards";
    public static final String kABTestRushService = "RushService";
    /**
     * kABTestFCPCA is the only experiment name here with no entry in mVariations, so it must not
     * be passed to getABTestVariations.
     */
    public static final String kABTestFCPCA = "FCPCAPrice";
    public static final String kABTestDuplicatePrintsSCU = "DuplicatePrintsSCU";
    public static final String kABTestOrnamentPrice = "OrnamentPrice";
    public static final String kABTestHolidayCardPrice = "HolidayCardPrice";
    public static final String kABTestMoneyBackGuarantee = "Money Back Guarantee";
    public static final String kABTestSelectSizeAlerts = "SelectSizeAlerts";

    /**
     * Inner keys of each variation map; only the RushService entry defines kABTestVariation2.
     */
    public static final String kABTestDefault = "default";
    public static final String kABTestBaseline = "baseline";
    public static final String kABTestVariation = "variation1";
    public static final String kABTestVariation2 = "variation2";

    /**
     * Key names of the JSON object built by getUpsellTypeJsonObject. They differ from the
     * experiment names: kABTypeCanvasShipping is "canvas_ship", while its experiment is
     * "CanvasShipping".
     */
    public static final String kABTypeFrameSize = "frame_size";
    public static final String kABTypeFrameColors = "frame_colors";
    public static final String kABTypeFramePrice = "frame_price";
    public static final String kABTypeEaselPrice = "easel_price";
    public static final String kABTypeGiftBoxPrice = "giftbox_price";
    public static final String kABTypeGiftBoxShoppingCartPrice = "giftbox_shoppingcart";
    public static final String kABTypeHolidayCardPrice = "holidaycard_price";
    public static final String kABTypeFrameUIStyle = "frame_ui_style";
    public static final String kABTypeEaselUIStyle = "easel_ui_style";
    public static final String kABTypeHolidayCardUI = "holidaycard_ui";
    public static final String kABTypeCanvasShipping = "canvas_ship";
    public static final String kABTypePhotoBookPCU = "photobook_pcu";
    public static final String kABTypePlatePrice = "plate_price";
    public static final String kABTypePillowPrice = "pillow_price";
    public static final String kABTypeTShirtPrice = "tshirt_price";
    public static final String kABTypeGroceryPrice = "grocery_price";
    public static final String kABTypePuzzlePrice = "puzzle_price";
    public static final String kABTypeJournalPrice = "journal_price";
    public static final String kABTypeTotePrice = "tote_price";
    public static final String kABTypeMugPrice = "mug_price";
    public static final String kABTypeAcrylicPrice = "acrylic_price";
    public static final String kABTypeWallFramePrice = "wallframe_price";
    public static final String kABTypePosterPrice = "poster_price";
    public static final String kABTypeFC = "fc_pca";
    public static final String kABTypeOrnamentPrice = "ornament_price";

    public static String kExperimentLoaded = "action.experiment.loaded";

    public enum WelcomeStyle {
        WelcomeStyleA,
        WelcomeStyleB,
        WelcomeStyleC
    }

    /**
     * Lazy holder idiom: the JVM creates INSTANCE when SingletonLoader is first initialised, on
     * the first call here. Class initialisation is thread-safe, so every caller gets the same
     * object without locking.
     */
    public static AorBTestHelper getInstance() {
        return SingletonLoader.INSTANCE;
    }

    /**
     * Singleton LoaderHolder
     */
    private static class SingletonLoader{
        private static final AorBTestHelper INSTANCE = new AorBTestHelper();
    }

    /**
     * Each entry is built with an anonymous HashMap subclass whose instance initialiser runs the
     * puts, so every inner map already holds its labels when it is stored. A second put with the
     * same experiment name would replace the earlier map, so the names must stay distinct.
     */
    private AorBTestHelper() {

        // Example: getABTestVariations(kABTestHolidayCardPrice) finds this map and returns its
        // default label "DefaultHolidayCardPriceA"; the baseline and variation1 labels are stored
        // but not returned by that method.
        mVariations.put(kABTestHolidayCardPrice, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultHolidayCardPriceA");
                put(kABTestBaseline, "HolidayCardPriceA");
                put(kABTestVariation, "HolidayCardPriceB");
            }
        });

        mVariations.put(kABTestCanvasShipping, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultCanvasShipFree");
                put(kABTestBaseline, "CanvasShipFree");
                put(kABTestVariation, "CanvasShipPaid");
            }
        });

        mVariations.put(kABTestPhotoBookPCU, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultPhotoBookPCUBaseline");
                put(kABTestBaseline, "PhotoBookPCUBaseline");
                put(kABTestVariation, "PhotoBookPCUB");
            }
        });

        mVariations.put(kABTestTShirtPrice, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultTShirtPriceA");
                put(kABTestBaseline, "TShirtPriceA");
                put(kABTestVariation, "TShirtPriceB");
            }
        });

        mVariations.put(kABTestPillowPrice, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultPillowPriceA");
                put(kABTestBaseline, "PillowPriceA");
                put(kABTestVariation, "PillowPriceB");
            }
        });

        mVariations.put(kABTestPlatePrice, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultPlatePriceA");
                put(kABTestBaseline, "PlatePriceA");
                put(kABTestVariation, "PlatePriceB");
            }
        });

        mVariations.put(kABTestFreeOrderSubmitButton, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultSubmitPayment");
                put(kABTestBaseline, "SubmitPayment");
                put(kABTestVariation, "SubmitOrder");
            }
        });

        mVariations.put(kABTestWallFramePrice, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultWallframePriceA");
                put(kABTestBaseline, "WallframePriceA");
                put(kABTestVariation, "WallframePriceB");
            }
        });

        mVariations.put(kABTestPosterPrice, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultPosterPriceA");
                put(kABTestBaseline, "PosterPriceA");
                put(kABTestVariation, "PosterPriceB");
            }
        });

        mVariations.put(kABTestTotePrice, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultTotePriceA");
                put(kABTestBaseline, "TotePriceA");
                put(kABTestVariation, "TotePriceB");
            }
        });

        mVariations.put(kABTestRewards, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultShown");
                put(kABTestBaseline, "Shown");
                put(kABTestVariation, "Hidden");
            }
        });

            mVariations.put(kABTestNewUserELV, new HashMap<String, String>() {
                {
                    put(kABTestDefault, "DefaultShowELV");
                    put(kABTestBaseline, "ShowELV");
                    put(kABTestVariation, "HideELV");
                }
            });
            // The one experiment with a third arm: kABTestVariation2 maps to "RushServiceC"
            // alongside the baseline and variation1 labels.
            mVariations.put(kABTestRushService, new HashMap<String, String>() {
                {
                    put(kABTestDefault, "DefaultExpeditedShipping");
                    put(kABTestBaseline, "ExpeditedShipping");
                    put(kABTestVariation, "RushServiceB");
                    put(kABTestVariation2, "RushServiceC");
                }
            });
            mVariations.put(kABTestMugPrice, new HashMap<String, String>() {
                {
                    put(kABTestDefault, "DefaultMugPriceA");
                    put(kABTestBaseline, "MugPriceA");
                    put(kABTestVariation, "MugPriceB");
                }
            });
            mVariations.put(kABTestAcrylicPrice, new HashMap<String, String>() {
                {
                    put(kABTestDefault, "DefaultAcrylicPriceA");
                    put(kABTestBaseline, "AcrylicPriceA");
                    put(kABTestVariation, "AcrylicPriceB");
                }
            });
            mVariations.put(kABTestDuplicatePrintsSCU, new HashMap<String, String>() {
                {
                    put(kABTestDefault, "DefaultDuplicatePrintsSCUHidden");
                    put(kABTestBaseline, "DuplicatePrintsSCUHidden");
                    put(kABTestVariation, "DuplicatePrintsSCUShown");
                }
            });
            mVariations.put(kABTestOrnamentPrice, new HashMap<String, String>() {
                {
                    put(kABTestDefault, "DefaultOrnamentPriceA");
                    put(kABTestBaseline, "OrnamentPriceA");
                    put(kABTestVariation, "OrnamentPriceB");
                }
            });
            mVariations.put(kABTestJournalPrice, new HashMap<String, String>() {
                {
                    put(kABTestDefault, "DefaultJournalPriceA");
                    put(kABTestBaseline, "JournalPriceA");
                    put(kABTestVariation, "JournalPriceB");
                }
            });
            mVariations.put(kABTestGroceryPrice, new HashMap<String, String>() {
                {
                    put(kABTestDefault, "DefaultGroceryPriceA");
                    put(kABTestBaseline, "GroceryPriceA");
                    put(kABTestVariation, "GroceryPriceB");
                }
            });
            mVariations.put(kABTestPuzzlePrice, new HashMap<String, String>() {
                {
                    put(kABTestDefault, "DefaultPuzzlePriceA");
                    put(kABTestBaseline, "PuzzlePriceA");
                    put(kABTestVariation, "PuzzlePriceB");
                }
            });

        // Default and baseline are the hidden labels here and variation1 is "Show".
        // SelectSizeAlerts below spells it "Shown", so code comparing labels must match each
        // experiment's exact spelling.
        mVariations.put(kABTestMoneyBackGuarantee, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultHidden");
                put(kABTestBaseline, "Hidden");
                put(kABTestVariation, "Show");
            }
        });

        mVariations.put(kABTestSelectSizeAlerts, new HashMap<String, String>() {
            {
                put(kABTestDefault, "DefaultHidden");
                put(kABTestBaseline, "Hidden");
                put(kABTestVariation, "Shown");
            }
        });
    }

    /**
     * Does nothing with the Application; calling it at app start sets up nothing in this class.
     */
    public void startOnAppCreate(Application application) {
    }

    /**
     * Static setter for the shared isExperimentTimeout flag; it does not touch the singleton
     * instance.
     */
    public static void setIsExperimentTimeout(boolean isTimeout) {
        isExperimentTimeout = isTimeout;
    }

    public void checkRunningExperiments() {
    }

    /**
     * Returns the empty string whatever experiments are registered.
     */
    public String getABTestNames() {
        return "";
    }

    /**
     * Returns false unconditionally.
     */
    public boolean needWaitingLaunch() {
        return false;
    }


    public boolean isHomeUIABVeriationSet() {
        return isHomeUIABVeriationSet;
    }

    public void setHomeUIABVeriationSet(boolean isSet) {
        isHomeUIABVeriationSet = isSet;
    }

    /**
     * Returns false for any name, registered or not, including null; the argument is not read.
     */
    public boolean isVariationB(String abTestName) {
        return false;
    }

    /**
     * Like isVariationB, returns false for every argument.
     */
    public boolean isVariationC(String abTestName) {
        return false;
    }

    /**
     * Returns true for every argument, matching isVariationB and isVariationC both being false.
     */
    public boolean isVariationBaseline(String abTestName) {
        return true;
    }

    /**
     * Returns the kABTestDefault label of the named experiment, never its baseline or variation
     * labels. The name must be a registered key: for an unknown name, such as kABTestFCPCA or
     * null, mVariations.get returns null and the next get throws NullPointerException.
     */
    public String getABTestVariations(String abTestName) {
        HashMap<String, String> experiment = mVariations.get(abTestName);
        // Example: kABTestTShirtPrice selects the "TShirtPrice" map, and this returns
        // "DefaultTShirtPriceA".
        return experiment.get(kABTestDefault);
    }

    /**
     * Returns true for every argument; the argument is not read.
     */
    public boolean isDefaultVariationBaseline(String abTestName) {
        return true;
    }

    /**
     * Builds a fresh JSON object on each call. The json-simple JSONObject is a HashMap, so put is
     * raw-typed and key order is not kept. The frame, easel, gift box, holiday card UI and FC
     * entries are fixed literals; every other entry is the default label looked up in mVariations.
     */
    public JSONObject getUpsellTypeJsonObject() {

        // The lookups below go through getInstance() rather than this, which is the same object,
        // since the private constructor is only called by SingletonLoader.
        JSONObject jsonObj = new JSONObject();
        // The frame entries have no experiment in mVariations, so they are written as literal
        // labels instead of being looked up.
        jsonObj.put(AorBTestHelper.kABTypeFrameSize, "FrameSize5x7");
        jsonObj.put(AorBTestHelper.kABTypeFramePrice, "FramePriceB");
        jsonObj.put(AorBTestHelper.kABTypeEaselPrice, "EaselPriceB");
        jsonObj.put(AorBTestHelper.kABTypeGiftBoxPrice, "GiftBoxPriceB");
        jsonObj.put(AorBTestHelper.kABTypeGiftBoxShoppingCartPrice, "GiftBoxShoppingCartShown");
        jsonObj.put(AorBTestHelper.kABTypeFrameColors, "FrameColorsMulti");
        jsonObj.put(AorBTestHelper.kABTypeFrameUIStyle, "FrameUIFinalizeShown");

        //Easel UI
        jsonObj.put(AorBTestHelper.kABTypeEaselUIStyle, "EaselUIFinalizeShown");


        // HolidayCardPrice
        jsonObj.put(AorBTestHelper.kABTypeHolidayCardPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestHolidayCardPrice));

        // HolidayCardUI
        jsonObj.put(AorBTestHelper.kABTypeHolidayCardUI, "HolidayCardUIFinalizeShown");


        // CanvasShipping
        jsonObj.put(AorBTestHelper.kABTypeCanvasShipping,   AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestCanvasShipping));

        // PhotoBook PCU
        jsonObj.put(AorBTestHelper.kABTypePhotoBookPCU, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestPhotoBookPCU));

        // TShirt Price
        jsonObj.put(AorBTestHelper.kABTypeTShirtPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestTShirtPrice));

        // Pillow Price
        jsonObj.put(AorBTestHelper.kABTypePillowPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestPillowPrice));

        // Plate Price
        jsonObj.put(AorBTestHelper.kABTypePlatePrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestPlatePrice));

        // WallFrame Price
        jsonObj.put(AorBTestHelper.kABTypeWallFramePrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestWallFramePrice));

        // Poster Price
        jsonObj.put(AorBTestHelper.kABTypePosterPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestPosterPrice));

        // Tote Price
        jsonObj.put(AorBTestHelper.kABTypeTotePrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestTotePrice));

        // Mug Price
        jsonObj.put(AorBTestHelper.kABTypeMugPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestMugPrice));

        // Acrylic Price
        jsonObj.put(AorBTestHelper.kABTypeAcrylicPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestAcrylicPrice));

        // Ornament Price
        jsonObj.put(AorBTestHelper.kABTypeOrnamentPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestOrnamentPrice));

        // Journal Price
        jsonObj.put(AorBTestHelper.kABTypeJournalPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestJournalPrice));

        // Grocery Price
        jsonObj.put(AorBTestHelper.kABTypeGroceryPrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestGroceryPrice));

        // Puzzle Price
        jsonObj.put(AorBTestHelper.kABTypePuzzlePrice, AorBTestHelper.getInstance().getABTestVariations(AorBTestHelper.kABTestPuzzlePrice));

        // FC PCA
        jsonObj.put(AorBTestHelper.kABTypeFC, "DefaultFCPCUA");

        // Example entries: "canvas_ship" holds getABTestVariations("CanvasShipping"), i.e.
        // "DefaultCanvasShipFree". "fc_pca" holds the literal "DefaultFCPCUA" and is not looked
        // up; a lookup would throw, since kABTestFCPCA has no table entry.
        return jsonObj;
    }

    /**
     * Returns false unconditionally.
     */
    public static boolean ENABLED() {
        return false;
    }

    /**
     * From here to the end of the class, the user-attribute and tracking methods have empty
     * bodies: arguments, including null Number values, are ignored and nothing is recorded.
     */
    public static void setUserAttributes() {
    }

    public static void setUserReturningCustomer(boolean isReturningCustomer) {
    }

    public static void setUserToggleShown(boolean toggleShown) {
    }

    public static void trackNewUserSession() {
    }

    public static void trackSignPageDisplayed() {
    }

    public static void trackPurchaseFreeOrderForNewUser() {
    }

    public static void trackPurchasePaidOrderForNewUser(Number value) {
    }

    public static void trackNewUserELVPurchase(Number value) {
    }

    public static void trackEvent(String event) {
    }

    public static void trackEvent(String event, Number count) {
    }

    /**
     * Overloaded with trackPurchase(String, Number); neither overload reads its arguments.
     */
    public static void trackPurchase(Number amount) {

    }

    public static void trackPurchase(final String eventName, Number amount) {

    }

    public static void trackPurchaseForHomeAB(Number amount) {

    }

    public static void trackPurchaseFreeOrder() {

    }

    public static void trackPurchaseNOFreeOrder(Number amount) {

    }

    public static void trackFacebookSignUps() {
    }

    public static void trackGoogleSignUps() {
    }

    public static void track4x6PhotoCount() {

    }

    public static void track5x7PhotoCount() {

    }

    public static void track10PhotosPurchaseFree() {
    }

    public static void track10PhotosPurchasePaid(Number priceAmount) {
    }

    public static void track10PhotosPurchaseTotal(Number totalPriceAmount) {
    }

    public static void trackLess10PhotosPurchase(Number totalPriceAmount) {
    }

    public static void trackFrameUpsellPurchase(Number priceAmount) {
    }

    public static void trackGiftBoxUpsellPurchase(Number priceAmount) {
    }

    public static void trackGiftBoxUpsellShoppingCartPurchase(Number priceAmount) {
    }

    public static void trackHolidayCardPurchase(Number priceAmount) {
    }

    public static void trackHolidayCardPurchaseForScreen0(Number priceAmount) {
    }

    public static void trackCanvasPurchase(Number priceAmount) {
    }

    public static void trackMugPurchase(Number priceAmount) {
    }

    public static void trackPosterPurchase(Number priceAmount) {
    }

    public static void trackEaselUpsellPurchase(Number priceAmount) {
    }

    public static void trackTShirtPurchase(Number priceAmount) {
    }

    public static void trackWallFramePurchase(Number priceAmount) {
    }

    public static void trackTotePurchase(Number priceAmount) {
    }

    public static void trackPillowPurchase(Number priceAmount) {
    }

    public static void trackPlatePurchase(Number priceAmount) {
    }

    /**
     * The account, photo-selection and registration tracking methods below likewise have empty
     * bodies.
     */
    public static void trackAccountCreated() {

    }

    public static void trackPhotoSelected() {

    }

    public static void trackPhotoSelectedCount(Number count) {

    }

    public static void trackPhotoCountInCart(Number orderCount) {


    }

    /**
     * Neither the first-purchase flag nor the amount is read.
     */
    public static void trackPurchaseByUser(boolean firstPurchase, Number totalAmount) {
    }

    public static void trackUserRegisteredBySignUp() {

    }

    public static void trackUserRegisteredByFacebook() {

    }

    public static void trackUserRegisteredByGoogle() {

    }

    public static void trackUserRegisteredFromAll() {

    }
}
