/*
 * Builds a region-dependent catalog of print sizes and answers lookups about it; each size is a
 * SizeDescription holding display labels, dimensions, resolution and free-offer data.
 * sharedController returns the one shared instance and fills its list through getAllSizes when the
 * list is empty; name lookups such as findSize then scan that list in insertion order, ignoring
 * case. RegionHelper checks pick one of three region groups, and the same groups are tested again
 * in createSizeDescription, getPageSizes and getPageIndex, so those checks must stay in step.
 * getPageSizes builds fresh descriptions for one page into a second shared list that each call
 * overwrites. Static helpers classify size codes, and two of them write or remove a stored size
 * name in AppPreferences.
 */
package com.alnoro.jallator;

import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor is private, so callers reach the catalog only through sharedController, and all
 * of them share one sizes list and one pageSizes list.
 */
public class SizeCatalog {

    /**
     * A plain mutable holder. createSizeDescription fills every field. getSizeDescription's
     * fallback for an unknown name sets only name and spacedLabel and leaves the rest at their
     * defaults (null, 0 or false).
     */
    public static class SizeDescription {
        /**
         * Starts as spacedLabel. Easel and wallet sizes then get the label text plus a suffix, and
         * easels use a different string resource here than in label. compactName is derived from
         * this field.
         */
        public String cartLabel;
        /**
         * cartLabel with every space removed. For example, "4 × 6" becomes "4×6".
         */
        public String compactName;
        /**
         * US and UK groups store the heightMm argument as given; the FR group stores it divided by
         * 2.5.
         */
        public float height;
        /**
         * "W×H" with no spaces, or "H×W" in the UK group, plus a suffix for easel and wallet
         * sizes.
         */
        public String label;
        /**
         * Like spacedLabel, but a side whose mm argument is below 10 gets an extra space on its
         * outer edge, so short and long labels line up.
         */
        public String detailLabel;
        /**
         * Equals label, except for easel and wallet sizes, where the first space (the one before
         * the suffix) becomes a line break.
         */
        public String multilineLabel;
        /**
         * The text returned by getDisplayName, getSizeTitle and the title lists, for example "4 ×
         * 6" in the US group.
         */
        public String spacedLabel;
        /**
         * The bare dimension text, built like label but never given the easel or wallet suffix.
         */
        public String plainLabel;
        /**
         * The lookup key; findSize and findSizeByName match it ignoring case, while getPageIndex
         * and getSizeWeight compare it exactly.
         */
        public String name;
        /**
         * Copied unchanged from the caller's argument.
         */
        public int resolution;
        public float width;
        public int area;
        /**
         * Set to true for every entry built by createSizeDescription; false on fallback entries
         * from getSizeDescription.
         */
        public boolean available;
        public boolean orderable;
        /**
         * True only when the name is "4x6" and the region is in one of the three groups. The offer
         * limit is then 85 in the US group and 45 in the other two.
         */
        public boolean freeEligible;
        public String freeOfferCode;
        public int freeOfferLimit;
    }


    /**
     * Filled once, in a fixed per-region order, by getAllSizes. Its order decides which entry wins
     * in every first-match scan below.
     */
    private final List<SizeDescription> sizes = new ArrayList<>();
    /**
     * Created when the class loads, but its list stays empty until sharedController or getAllSizes
     * fills it.
     */
    private static final SizeCatalog instance = new SizeCatalog();
    /**
     * Cleared and refilled on every getPageSizes call, so a list returned by an earlier call
     * changes under its holder.
     */
    private final List<SizeDescription> pageSizes = new ArrayList<>();

    private SizeCatalog() {}

    /**
     * Fills the catalog on first access. If getAllSizes added nothing because the region is
     * outside the groups, the next call tries again.
     */
    public static SizeCatalog sharedController() {
        if (instance.sizes.isEmpty()) {
            instance.getAllSizes();
        }
        return instance;
    }

    /**
     * Requires a free-eligible size in the catalog. If there is none, getFreeSize returns null
     * and the field access throws.
     */
    public String getFreeSizeName() {
        return getFreeSize().name;
    }

    /**
     * Scans in insertion order. Every region list puts 4x6 first, so a filled catalog yields 4x6.
     * An empty catalog yields null.
     */
    public SizeDescription getFreeSize() {
        for (int i = 0; i < this.sizes.size(); i++) {
            SizeDescription s = this.sizes.get(i);
            if (s.freeEligible) {
                return s;
            }
        }
        return null;
    }

    // Returns the name of the first size whose width equals its height, or null if there is none.
    public String getNonSquareSizeName() {
        int i = 0;
        SizeDescription s = null;
        // When the index runs past the end, s is set back to null so the check below can tell "no
        // match" apart from "last element inspected".
        while (true) {
            if (i >= this.sizes.size()) {
                s = null;
                break;
            }
            s = this.sizes.get(i);
            // Exact float equality. In the US list 5x5 (5.0 by 5.0) is the first match, so the
            // method returns "5x5". In the FR group 13/2.5 gives 5.2 for both sides, so 5x5 also
            // matches there.
            if (s.width == s.height) {
                break;
            }
            i++;
        }
        if (s != null) {
            return s.name;
        }
        return null;
    }

    /**
     * Returns hard-coded names, not the catalog contents: five names for the US group, seven for
     * the other two groups combined, and an empty list for any other region. Each call returns a
     * new list.
     */
    public List<String> getSupportedSizeNames() {
        List<String> names = new ArrayList();
        if (RegionHelper.isUS()) {
            names.add("2x3");
            names.add("4x6");
            names.add("5x5");
            names.add("5x7");
            names.add("8x10");
        } else if (RegionHelper.isFR() || RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isBE() || RegionHelper.isFI() || RegionHelper.isNL() || RegionHelper.isDE() || RegionHelper.isIT() || RegionHelper.isES() || RegionHelper.isAT() || RegionHelper.isPL()) {
            names.add("2x3");
            names.add("4x6");
            names.add("5x5");
            names.add("5x7");
            names.add("6x8");
            names.add("8x10");
            names.add("8x12");
        }
        return names;
    }

    /**
     * String overload, used where a side is not a whole number, as in the FR 2x3 entry with sides
     * "5" and "7.5". The region branch picks the label order and how the mm values are stored. The
     * region must be in one of the three groups, because the final compactName step reads
     * cartLabel, which only those branches set.
     */
    public static SizeDescription createSizeDescription(String name, int area, String widthInches, String heightInches, float widthMm, float heightMm, int resolution) {
        SizeDescription key = new SizeDescription();
        key.name = name;
        key.area = area;
        // US group: width comes first in every label, and the mm arguments are stored unscaled.
        if (RegionHelper.isUS()) {
            key.label = String.format("%s×%s", new Object[]{widthInches, heightInches});
            key.spacedLabel = String.format("%s × %s", new Object[]{widthInches, heightInches});
            key.cartLabel = key.spacedLabel;
            // Padding example from the FR 2x3 entry: 4.9335 and 7.4355 are both below 10, so
            // wFormat is " 5", hFormat is "7.5 ", and detailLabel is " 5 × 7.5 ".
            String wFormat = widthMm < 10.0f ? String.format(" %s", new Object[]{widthInches}) : String.format("%s", new Object[]{widthInches});
            String hFormat = heightMm < 10.0f ? String.format("%s ", new Object[]{heightInches}) : String.format("%s", new Object[]{heightInches});
            key.detailLabel = String.format("%s × %s", new Object[]{wFormat, hFormat});
            key.plainLabel = String.format("%s×%s", new Object[]{widthInches, heightInches});
            key.width = widthMm;
            key.height = heightMm;
            if (name.equals("4x6")) {
                key.freeEligible = true;
                key.freeOfferCode = "Free4x6";
                key.freeOfferLimit = 85;
            } else {
                key.freeEligible = false;
            }
        } else if (RegionHelper.isFR() || RegionHelper.isDE() || RegionHelper.isIT() || RegionHelper.isES() || RegionHelper.isAT()) {
            key.label = String.format("%s×%s", new Object[]{widthInches, heightInches});
            key.spacedLabel = String.format("%s × %s", new Object[]{widthInches, heightInches});
            key.cartLabel = key.spacedLabel;
            String wFormat = widthMm < 10.0f ? String.format(" %s", new Object[]{widthInches}) : String.format("%s", new Object[]{widthInches});
            String hFormat = heightMm < 10.0f ? String.format("%s ", new Object[]{heightInches}) : String.format("%s", new Object[]{heightInches});
            key.detailLabel = String.format("%s × %s", new Object[]{wFormat, hFormat});
            key.plainLabel = String.format("%s×%s", new Object[]{widthInches, heightInches});
            key.width = widthMm / 2.5f;
            key.height = heightMm / 2.5f;
            if (name.equals("4x6")) {
                key.freeEligible = true;
                key.freeOfferCode = "Free4x6";
                key.freeOfferLimit = 45;
            } else {
                key.freeEligible = false;
            }
        } else if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isBE() || RegionHelper.isFI() || RegionHelper.isNL() || RegionHelper.isPL()) {
            key.label = String.format("%s×%s", new Object[]{heightInches, widthInches});
            key.spacedLabel = String.format("%s × %s", new Object[]{heightInches, widthInches});
            key.cartLabel = key.spacedLabel;
            String wFormat = widthMm < 10.0f ? String.format("%s ", new Object[]{widthInches}) : String.format("%s", new Object[]{widthInches});
            String hFormat = heightMm < 10.0f ? String.format(" %s", new Object[]{heightInches}) : String.format("%s", new Object[]{heightInches});
            key.detailLabel = String.format("%s × %s", new Object[]{hFormat, wFormat});
            key.plainLabel = String.format("%s×%s", new Object[]{heightInches, widthInches});
            key.width = widthMm;
            key.height = heightMm;
            if (name.equals("4x6")) {
                key.freeEligible = true;
                key.freeOfferCode = "Free4x6";
                key.freeOfferLimit = 45;
            } else {
                key.freeEligible = false;
            }
        }
        // These three fields are set the same way whatever the region.
        key.resolution = resolution;
        key.available = true;
        key.orderable = true;
        // cartLabel is built from label before label is overwritten. Reversing these two lines
        // would give cartLabel both the short and the mini suffix.
        if (isEaselType(name)) {
            key.cartLabel = String.format("%s %s", new Object[]{key.label, RegionHelper.getString(R.string.TXT_EASEL_SIZE_MINI_NAME)});
            key.label = String.format("%s %s", new Object[]{key.label, RegionHelper.getString(R.string.TXT_EASEL_SIZE_SHORT_NAME)});
            key.spacedLabel = String.format("%s %s", new Object[]{key.spacedLabel, RegionHelper.getString(R.string.TXT_EASEL_SIZE_STD_NAME)});
            key.detailLabel = String.format("%s %s", new Object[]{key.detailLabel, RegionHelper.getString(R.string.TXT_EASEL_SIZE_STD_NAME)});
            // Before the suffix, label holds no spaces, so the first space is the one in front of
            // the suffix. Breaking the line there puts the suffix on a second line.
            key.multilineLabel = key.label.replaceFirst(" ", "\n");
            key.area = area;
        } else if (isWalletType(name)) {
            key.cartLabel = String.format("%s %s", new Object[]{key.label, RegionHelper.getString(R.string.TXT_SIZETYPE_WALLET)});
            key.label = String.format("%s %s", new Object[]{key.label, RegionHelper.getString(R.string.TXT_SIZETYPE_WALLET)});
            key.spacedLabel = String.format("%s %s", new Object[]{key.spacedLabel, RegionHelper.getString(R.string.TXT_SIZETYPE_WALLET)});
            key.detailLabel = String.format("%s %s", new Object[]{key.detailLabel, RegionHelper.getString(R.string.TXT_SIZETYPE_WALLET)});
            key.multilineLabel = key.label.replaceFirst(" ", "\n");
            key.area = area;
        } else {
            // For sizes that are neither easel nor wallet, multilineLabel stays on one line,
            // identical to label.
            key.multilineLabel = key.label;
        }
        // Removes every space, including any inside the suffix. For example, a plain US 5x7 gives
        // "5×7".
        key.compactName = key.cartLabel.replace(" ", "");
        return key;
    }

    /**
     * Integer overload, used for every catalog entry except the FR 2x3. It mirrors the String
     * overload step for step with %d formatting, so a change to labels, padding or free-offer data
     * must be made in both.
     */
    public static SizeDescription createSizeDescription(String name, int area, int widthInches, int heightInches, float widthMm, float heightMm, int resolution) {
        SizeDescription key = new SizeDescription();
        key.name = name;
        key.area = area;
        if (RegionHelper.isUS()) {
            key.label = String.format("%d×%d", new Object[]{Integer.valueOf(widthInches), Integer.valueOf(heightInches)});
            key.spacedLabel = String.format("%d × %d", new Object[]{Integer.valueOf(widthInches), Integer.valueOf(heightInches)});
            key.cartLabel = key.spacedLabel;
            // Example, US 4x6: 4.0 and 6.0 are below 10, so the parts are " 4" and "6 ", and
            // detailLabel is " 4 × 6 ". For 11x14 neither side is padded, giving "11 × 14".
            String wFormat = widthMm < 10.0f ? String.format(" %d", new Object[]{Integer.valueOf(widthInches)}) : String.format("%d", new Object[]{Integer.valueOf(widthInches)});
            String hFormat = heightMm < 10.0f ? String.format("%d ", new Object[]{Integer.valueOf(heightInches)}) : String.format("%d", new Object[]{Integer.valueOf(heightInches)});
            key.detailLabel = String.format("%s × %s", new Object[]{wFormat, hFormat});
            key.plainLabel = String.format("%d×%d", new Object[]{Integer.valueOf(widthInches), Integer.valueOf(heightInches)});
            key.width = widthMm;
            key.height = heightMm;
            if (name.equals("4x6")) {
                key.freeEligible = true;
                key.freeOfferCode = "Free4x6";
                key.freeOfferLimit = 85;
            } else {
                key.freeEligible = false;
            }
        } else if (RegionHelper.isFR() || RegionHelper.isDE() || RegionHelper.isIT() || RegionHelper.isES() || RegionHelper.isAT()) {
            key.label = String.format("%d×%d", new Object[]{Integer.valueOf(widthInches), Integer.valueOf(heightInches)});
            key.spacedLabel = String.format("%d × %d", new Object[]{Integer.valueOf(widthInches), Integer.valueOf(heightInches)});
            key.cartLabel = key.spacedLabel;
            String wFormat = widthMm < 10.0f ? String.format(" %d", new Object[]{Integer.valueOf(widthInches)}) : String.format("%d", new Object[]{Integer.valueOf(widthInches)});
            String hFormat = heightMm < 10.0f ? String.format("%d ", new Object[]{Integer.valueOf(heightInches)}) : String.format("%d", new Object[]{Integer.valueOf(heightInches)});
            key.detailLabel = String.format("%s × %s", new Object[]{wFormat, hFormat});
            key.plainLabel = String.format("%d×%d", new Object[]{Integer.valueOf(widthInches), Integer.valueOf(heightInches)});
            // Example, FR 5x5: 13.0/2.5 gives 5.2 for both width and height, while the labels keep
            // the integers, as "13×13".
            key.width = widthMm / 2.5f;
            key.height = heightMm / 2.5f;
            if (name.equals("4x6")) {
                key.freeEligible = true;
                key.freeOfferCode = "Free4x6";
                key.freeOfferLimit = 45;
            } else {
                key.freeEligible = false;
            }
        } else if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isBE() || RegionHelper.isFI() || RegionHelper.isNL() || RegionHelper.isPL()) {
            // Example, UK 5x7: label "7×5", spacedLabel and cartLabel "7 × 5".
            key.label = String.format("%d×%d", new Object[]{Integer.valueOf(heightInches), Integer.valueOf(widthInches)});
            key.spacedLabel = String.format("%d × %d", new Object[]{Integer.valueOf(heightInches), Integer.valueOf(widthInches)});
            key.cartLabel = key.spacedLabel;
            String wFormat = widthMm < 10.0f ? String.format("%d ", new Object[]{Integer.valueOf(widthInches)}) : String.format("%d", new Object[]{Integer.valueOf(widthInches)});
            String hFormat = heightMm < 10.0f ? String.format(" %d", new Object[]{Integer.valueOf(heightInches)}) : String.format("%d", new Object[]{Integer.valueOf(heightInches)});
            key.detailLabel = String.format("%s × %s", new Object[]{hFormat, wFormat});
            key.plainLabel = String.format("%d×%d", new Object[]{Integer.valueOf(heightInches), Integer.valueOf(widthInches)});
            key.width = widthMm;
            key.height = heightMm;
            if (name.equals("4x6")) {
                key.freeEligible = true;
                key.freeOfferCode = "Free4x6";
                key.freeOfferLimit = 45;
            } else {
                key.freeEligible = false;
            }
        }
        key.resolution = resolution;
        key.available = true;
        key.orderable = true;
        if (isEaselType(name)) {
            key.cartLabel = String.format("%s %s", new Object[]{key.label, RegionHelper.getString(R.string.TXT_EASEL_SIZE_MINI_NAME)});
            key.label = String.format("%s %s", new Object[]{key.label, RegionHelper.getString(R.string.TXT_EASEL_SIZE_SHORT_NAME)});
            key.spacedLabel = String.format("%s %s", new Object[]{key.spacedLabel, RegionHelper.getString(R.string.TXT_EASEL_SIZE_STD_NAME)});
            key.detailLabel = String.format("%s %s", new Object[]{key.detailLabel, RegionHelper.getString(R.string.TXT_EASEL_SIZE_STD_NAME)});
            key.multilineLabel = key.label.replaceFirst(" ", "\n");
            key.area = area;
        } else if (isWalletType(name)) {
            key.cartLabel = String.format("%s %s", new Object[]{key.label, RegionHelper.getString(R.string.TXT_SIZETYPE_WALLET)});
            key.label = String.format("%s %s", new Object[]{key.label, RegionHelper.getString(R.string.TXT_SIZETYPE_WALLET)});
            key.spacedLabel = String.format("%s %s", new Object[]{key.spacedLabel, RegionHelper.getString(R.string.TXT_SIZETYPE_WALLET)});
            key.detailLabel = String.format("%s %s", new Object[]{key.detailLabel, RegionHelper.getString(R.string.TXT_SIZETYPE_WALLET)});
            key.multilineLabel = key.label.replaceFirst(" ", "\n");
            key.area = area;
        } else {
            key.multilineLabel = key.label;
        }
        key.compactName = key.cartLabel.replace(" ", "");
        return key;
    }

    /**
     * Builds the list only while it is empty. A region outside the three groups leaves it empty,
     * so the check repeats on every call. Insertion order decides the first-match result of
     * getFreeSize, findSize and getNonSquareSizeName. The returned list is the internal one.
     */
    public List<SizeDescription> getAllSizes() {
        if (this.sizes.isEmpty()) {
            // In every branch 4x6 is added first, so getFreeSize and getFreePrintSize return it
            // whenever the list is filled.
            if (RegionHelper.isUS()) {
                SizeDescription key_4x6 = createSizeDescription("4x6", 24, 4, 6, 4.0f, 6.0f, 120);
                this.sizes.add(key_4x6);
                SizeDescription key_5x5 = createSizeDescription("5x5", 25, 5, 5, 5.0f, 5.0f, 120);
                this.sizes.add(key_5x5);
                SizeDescription key_5x7 = createSizeDescription("5x7", 35, 5, 7, 5.0f, 7.0f, 120);
                this.sizes.add(key_5x7);
                SizeDescription key_8x10 = createSizeDescription("8x10", 80, 8, 10, 8.0f, 10.0f, 120);
                this.sizes.add(key_8x10);
                SizeDescription key_11x14 = createSizeDescription("11x14", 154, 11, 14, 11.0f, 14.0f, 120);
                this.sizes.add(key_11x14);
                SizeDescription key_12x18 = createSizeDescription("12x18", 216, 12, 18, 12.0f, 18.0f, 105);
                this.sizes.add(key_12x18);
                SizeDescription key_16x20 = createSizeDescription("16x20", 320, 16, 20, 16.0f, 20.0f, 105);
                this.sizes.add(key_16x20);
                SizeDescription key_20x30 = createSizeDescription("20x30", 600, 20, 30, 20.0f, 30.0f, 100);
                this.sizes.add(key_20x30);
                // 2x3 is a wallet size, so its labels gain the wallet suffix. Both mm values are
                // below 10, so its detailLabel is padded on both sides.
                SizeDescription key_2x3 = createSizeDescription("2x3", 6, 2, 3, 1.9734f, 2.9734f, 120);
                this.sizes.add(key_2x3);
                // The easel names pass isEaselType, so these entries get easel suffixes. They are
                // also the only entries that filterSizesBySquare tests for squareness.
                SizeDescription key_easel_5x5 = createSizeDescription("easel_5x5", 25, 5, 5, 5.25f, 5.25f, 120);
                this.sizes.add(key_easel_5x5);
                SizeDescription key_easel_5x7 = createSizeDescription("easel_5x7", 35, 5, 7, 5.25f, 7.25f, 120);
                this.sizes.add(key_easel_5x7);
                SizeDescription key_easel_8x10 = createSizeDescription("easel_8x10", 80, 8, 10, 8.25f, 10.25f, 120);
                this.sizes.add(key_easel_8x10);
            } else if (RegionHelper.isFR() || RegionHelper.isDE() || RegionHelper.isIT() || RegionHelper.isES() || RegionHelper.isAT()) {
                // The integers passed here become the label text, so this entry shows "10×15"
                // while its name stays "4x6" for lookups and the free offer.
                SizeDescription key_4x6 = createSizeDescription("4x6", 24, 10, 15, 10.0f, 15.0f, 120);
                this.sizes.add(key_4x6);
                SizeDescription key_5x5 = createSizeDescription("5x5", 25, 13, 13, 13.0f, 13.0f, 120);
                this.sizes.add(key_5x5);
                SizeDescription key_5x7 = createSizeDescription("5x7", 35, 13, 18, 13.0f, 18.0f, 120);
                this.sizes.add(key_5x7);
                SizeDescription key_6x8 = createSizeDescription("6x8", 48, 15, 20, 15.0f, 20.0f, 120);
                this.sizes.add(key_6x8);
                SizeDescription key_8x10 = createSizeDescription("8x10", 80, 20, 25, 20.0f, 25.0f, 120);
                this.sizes.add(key_8x10);
                SizeDescription key_8x12 = createSizeDescription("8x12", 96, 20, 30, 20.0f, 30.0f, 120);
                this.sizes.add(key_8x12);
                SizeDescription key_10x15 = createSizeDescription("10x15", 150, 25, 38, 25.0f, 38.0f, 120);
                this.sizes.add(key_10x15);
                SizeDescription key_12x18 = createSizeDescription("12x18", 216, 30, 45, 30.0f, 45.0f, 105);
                this.sizes.add(key_12x18);
                SizeDescription key_24x36 = createSizeDescription("24x36", 864, 60, 90, 60.0f, 90.0f, 90);
                this.sizes.add(key_24x36);
                SizeDescription key_30x40 = createSizeDescription("30x40", 1200, 76, 100, 76.0f, 100.0f, 80);
                this.sizes.add(key_30x40);
                // Uses the String overload because one side, 7.5, is not an integer.
                SizeDescription key_2x3 = createSizeDescription("2x3", 6, "5", "7.5", 4.9335f, 7.4355f, 120);
                this.sizes.add(key_2x3);
                // This group's catalog has no easel_8x10, but its page 2 in getPageSizes builds
                // one, so findSize("easel_8x10") returns null while getPageIndex maps it to 2.
                SizeDescription key_easel_6x6 = createSizeDescription("easel_6x6", 36, 15, 15, 15.0f, 15.0f, 120);
                this.sizes.add(key_easel_6x6);
                SizeDescription key_easel_5x7 = createSizeDescription("easel_5x7", 35, 13, 18, 13.0f, 18.0f, 120);
                this.sizes.add(key_easel_5x7);
            } else if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isBE() || RegionHelper.isFI() || RegionHelper.isNL() || RegionHelper.isPL()) {
                // Same integers as the US group, but createSizeDescription puts height first in
                // this group's labels, so 4x6 is shown as "6×4".
                SizeDescription key_4x6 = createSizeDescription("4x6", 24, 4, 6, 4.0f, 6.0f, 120);
                this.sizes.add(key_4x6);
                SizeDescription key_5x5 = createSizeDescription("5x5", 25, 5, 5, 5.0f, 5.0f, 120);
                this.sizes.add(key_5x5);
                SizeDescription key_5x7 = createSizeDescription("5x7", 35, 5, 7, 5.0f, 7.0f, 120);
                this.sizes.add(key_5x7);
                SizeDescription key_6x8 = createSizeDescription("6x8", 48, 6, 8, 6.0f, 8.0f, 120);
                this.sizes.add(key_6x8);
                SizeDescription key_8x10 = createSizeDescription("8x10", 80, 8, 10, 8.0f, 10.0f, 120);
                this.sizes.add(key_8x10);
                SizeDescription key_8x12 = createSizeDescription("8x12", 96, 8, 12, 8.0f, 12.0f, 120);
                this.sizes.add(key_8x12);
                SizeDescription key_10x15 = createSizeDescription("10x15", 150, 10, 15, 10.0f, 15.0f, 120);
                this.sizes.add(key_10x15);
                SizeDescription key_12x18 = createSizeDescription("12x18", 216, 12, 18, 12.0f, 18.0f, 105);
                this.sizes.add(key_12x18);
                SizeDescription key_24x36 = createSizeDescription("24x36", 864, 24, 36, 24.0f, 36.0f, 90);
                this.sizes.add(key_24x36);
                SizeDescription key_30x40 = createSizeDescription("30x40", 1200, 30, 40, 30.0f, 40.0f, 80);
                this.sizes.add(key_30x40);
                SizeDescription key_2x3 = createSizeDescription("2x3", 6, 2, 3, 1.9734f, 2.9734f, 120);
                this.sizes.add(key_2x3);
                SizeDescription key_easel_6x6 = createSizeDescription("easel_6x6", 36, 6, 6, 6.236f, 6.236f, 120);
                this.sizes.add(key_easel_6x6);
                SizeDescription key_easel_5x7 = createSizeDescription("easel_5x7", 35, 5, 7, 5.236f, 7.236f, 120);
                this.sizes.add(key_easel_5x7);
            }
        }
        return this.sizes;
    }

    /**
     * True only for easel_5x5, easel_5x7, easel_6x6 and easel_8x10, ignoring case; null gives
     * false.
     */
    public static boolean isEaselType(String sizeName) {
        if (sizeName == null) {
            return false;
        }
        return sizeName.equalsIgnoreCase("easel_5x5") || sizeName.equalsIgnoreCase("easel_5x7") || sizeName.equalsIgnoreCase("easel_6x6") || sizeName.equalsIgnoreCase("easel_8x10") || sizeName.equalsIgnoreCase("easel_5x5") || sizeName.equalsIgnoreCase("easel_5x7") || sizeName.equalsIgnoreCase("easel_6x6") || sizeName.equalsIgnoreCase("easel_8x10");
    }

    /**
     * Only "2x3", ignoring case, counts as a wallet size; null gives false.
     */
    public static boolean isWalletType(String sizeName) {
        if (sizeName == null) {
            return false;
        }
        if (sizeName.equalsIgnoreCase("2x3")) {
            return true;
        }
        return false;
    }

    /**
     * This predicate and each one below it pass the code to the UpsellProductRegistry singleton
     * and return its answer unchanged.
     */
    public static boolean isFrameUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isFrame(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isEaselUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isEasel(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isGiftBoxUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isGiftBox(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isCanvasUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isCanvas(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isTShirtUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isTshirt(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isPillowUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isPillow(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isPlateUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isPlate(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isWallFrameUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isWallFrame(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isPosterUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isPoster(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isToteUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isTote(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isMugUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isMug(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isAcrylicUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isAcrylic(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isOrnamentUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isOrnament(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isJournalUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isJournal(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isGroceryUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isGrocery(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isTileSetUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isTileSet(sizeName)) {
            return true;
        }
        return false;
    }

    public static boolean isPuzzleUpsellType(String sizeName) {
        if (UpsellProductRegistry.getInstance().isPuzzle(sizeName)) {
            return true;
        }
        return false;
    }

    /**
     * A code that any predicate above recognizes is returned whole. Easel and wallet codes are
     * tested first, so "easel_5x7" stays intact instead of being cut at its underscore.
     */
    public static String convertFromResponseSizeKey(String sizeCode) {
        if (isEaselType(sizeCode)) {
            return sizeCode;
        }
        if (isWalletType(sizeCode)) {
            return sizeCode;
        }
        if (isFrameUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isEaselUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isGiftBoxUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isCanvasUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isTShirtUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isPillowUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isPlateUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isWallFrameUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isPosterUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isToteUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isMugUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isAcrylicUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isOrnamentUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isJournalUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isGroceryUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isTileSetUpsellType(sizeCode)) {
            return sizeCode;
        }
        if (isPuzzleUpsellType(sizeCode)) {
            return sizeCode;
        }
        // Drops everything up to and including the first underscore, so "abc_4x6" becomes "4x6".
        // With no underscore, indexOf returns -1, the start index is 0, and the whole code comes
        // back.
        return sizeCode.substring(sizeCode.indexOf("_") + 1);
    }

    /**
     * Non-easel sizes are always kept. Easel sizes are kept only if their squareness matches
     * isSquare. For example, in the US group isSquare true keeps the nine non-easel sizes plus
     * easel_5x5.
     */
    public List<SizeDescription> filterSizesBySquare(boolean isSquare) {
        List<SizeDescription> filteredSizes = new ArrayList<>();
        List<SizeDescription> sizes = getAllSizes();
        for (int i = 0; i < sizes.size(); i++) {
            // The local sizes and this.sizes are the same list, because getAllSizes returns the
            // internal one.
            SizeDescription sd = this.sizes.get(i);
            if (sd.name == "4x6" || !isEaselType(sd.name)) {
                filteredSizes.add(sd);
            } else {
                // Scaling by 100 and truncating compares sides to two decimals, so US easel_5x5
                // gives 525 and 525 (square) and easel_5x7 gives 525 and 725 (not square).
                int w = (int) (sd.width * 100.0f);
                int h = (int) (sd.height * 100.0f);
                if ((isSquare && w == h) || (!isSquare && w != h)) {
                    filteredSizes.add(sd);
                }
            }
        }
        return filteredSizes;
    }

    /**
     * Reads the list as it stands without calling getAllSizes, so an unfilled catalog yields an
     * empty list.
     */
    public List<String> getAllSizeNames() {
        List<String> names = new ArrayList();
        for (int i = 0; i < this.sizes.size(); i++) {
            names.add(this.sizes.get(i).name);
        }
        return names;
    }

    /**
     * Prints come glossy; matte is the cart's upgrade_matte_finish upselling.
     */
    public List<String> getGlossySizes() {
        return getAllSizeNames();
    }

    /**
     * The catalog entry of a size; a size the catalog does not list (a tile type) gets an entry with
     * just its name.
     */
    public SizeDescription getSizeDescription(String sizeName) {
        // The fallback entry is new on each call and is never added to the catalog. Its label and
        // cartLabel stay null.
        SizeDescription sd = findSize(sizeName);
        if (sd == null) {
            sd = new SizeDescription();
            sd.name = sizeName;
            sd.spacedLabel = sizeName;
        }
        return sd;
    }

    public String getDisplayName(String sizeName) {
        // An unknown name falls back to itself, so getDisplayName("tile_x") returns "tile_x".
        return getSizeDescription(sizeName).spacedLabel;
    }

    /**
     * The size free prints are given in: the first free-eligible size, or null.
     */
    public String getFreePrintSize() {
        // Same match as getFreeSizeName, but it returns null instead of throwing when no size is
        // free-eligible.
        for (int i = 0; i < this.sizes.size(); i++) {
            if (this.sizes.get(i).freeEligible) {
                return this.sizes.get(i).name;
            }
        }
        return null;
    }

    /**
     * First case-insensitive match in insertion order. A null sizeName matches nothing, because
     * equalsIgnoreCase(null) is false, so the result is null.
     */
    public SizeDescription findSize(String sizeName) {
        for (int i = 0; i < this.sizes.size(); i++) {
            SizeDescription sd = this.sizes.get(i);
            if (sd.name.equalsIgnoreCase(sizeName)) {
                return sd;
            }
        }
        return null;
    }

    /**
     * Names come out in catalog order, after filterSizesBySquare has dropped easel sizes of the
     * other shape.
     */
    public List<String> getFilteredSizeNames(boolean isSquare) {
        List<SizeDescription> filteredSizes = filterSizesBySquare(isSquare);
        List<String> names = new ArrayList();
        for (int i = 0; i < filteredSizes.size(); i++) {
            names.add(filteredSizes.get(i).name);
        }
        return names;
    }

    public List<String> getFilteredSizeTitles(boolean isSquare) {
        List<SizeDescription> filteredSizes = filterSizesBySquare(isSquare);
        List<String> titles = new ArrayList();
        for (int i = 0; i < filteredSizes.size(); i++) {
            titles.add(filteredSizes.get(i).spacedLabel);
        }
        return titles;
    }

    /**
     * There is no fallback here, unlike getDisplayName, so the name must be in the catalog.
     */
    public String getSizeTitle(String sizeName) {
        SizeDescription sd = findSize(sizeName);
        return sd.spacedLabel;
    }

    /**
     * Returns null for an unknown name instead of throwing.
     */
    public String getSizeLabel(String sizeName) {
        SizeDescription sd = findSize(sizeName);
        if (sd != null) {
            return sd.label;
        }
        return null;
    }

    /**
     * Requires a catalogued name, since the result of findSize is used directly.
     */
    public String getSizeCompactName(String sizeName) {
        return findSize(sizeName).compactName;
    }

    /**
     * Same scan and case-insensitive match as findSize.
     */
    public SizeDescription findSizeByName(String name) {
        for (int i = 0; i < this.sizes.size(); i++) {
            SizeDescription sd = this.sizes.get(i);
            if (sd.name.equalsIgnoreCase(name)) {
                return sd;
            }
        }
        return null;
    }

    public String getSizeTitleFromName(String sizeName) {
        // Requires a catalogued name, like getSizeTitle.
        return findSizeByName(sizeName).spacedLabel;
    }

    /**
     * The list is cleared first, so the emptiness check always passes and the page is rebuilt on
     * every call. The entries are new objects, separate from those in getAllSizes. Only pages 0, 1
     * and 2 in the three region groups produce entries; any other index or region returns an empty
     * list.
     */
    public List<SizeDescription> getPageSizes(int pageIdx) {
        this.pageSizes.clear();
        if (this.pageSizes.isEmpty()) {
            if (RegionHelper.isUS()) {
                SizeDescription key;
                if (pageIdx == 0) {
                    key = createSizeDescription("4x6", 24, 4, 6, 4.0f, 6.0f, 120);
                    this.pageSizes.add(key);
                    key = createSizeDescription("5x5", 25, 5, 5, 5.0f, 5.0f, 120);
                    this.pageSizes.add(key);
                    key = createSizeDescription("5x7", 35, 5, 7, 5.0f, 7.0f, 120);
                    this.pageSizes.add(key);
                    key = createSizeDescription("8x10", 80, 8, 10, 8.0f, 10.0f, 120);
                    this.pageSizes.add(key);
                } else if (pageIdx == 1) {
                    key = createSizeDescription("11x14", 154, 11, 14, 11.0f, 14.0f, 120);
                    this.pageSizes.add(key);
                    key = createSizeDescription("12x18", 216, 12, 18, 12.0f, 18.0f, 105);
                    this.pageSizes.add(key);
                    key = createSizeDescription("16x20", 320, 16, 20, 16.0f, 20.0f, 105);
                    this.pageSizes.add(key);
                    key = createSizeDescription("20x30", 600, 20, 30, 20.0f, 30.0f, 100);
                    this.pageSizes.add(key);
                } else if (pageIdx == 2) {
                    // US page 2 holds two easels, matching getPageIndex, which returns 2 in the US
                    // group only for easel_5x5 and easel_5x7.
                    key = createSizeDescription("easel_5x5", 25, 5, 5, 5.25f, 5.25f, 120);
                    this.pageSizes.add(key);
                    key = createSizeDescription("easel_5x7", 35, 5, 7, 5.25f, 7.25f, 120);
                    this.pageSizes.add(key);
                }
            } else if (RegionHelper.isFR() || RegionHelper.isDE() || RegionHelper.isIT() || RegionHelper.isES() || RegionHelper.isAT()) {
                SizeDescription key2;
                if (pageIdx == 0) {
                    key2 = createSizeDescription("4x6", 24, 10, 15, 10.0f, 15.0f, 120);
                    this.pageSizes.add(key2);
                    key2 = createSizeDescription("5x5", 25, 13, 13, 13.0f, 13.0f, 120);
                    this.pageSizes.add(key2);
                    key2 = createSizeDescription("5x7", 35, 13, 18, 13.0f, 18.0f, 120);
                    this.pageSizes.add(key2);
                    key2 = createSizeDescription("6x8", 48, 15, 20, 15.0f, 20.0f, 120);
                    this.pageSizes.add(key2);
                    key2 = createSizeDescription("8x10", 80, 20, 25, 20.0f, 25.0f, 120);
                    this.pageSizes.add(key2);
                } else if (pageIdx == 1) {
                    key2 = createSizeDescription("8x12", 96, 20, 30, 20.0f, 30.0f, 120);
                    this.pageSizes.add(key2);
                    key2 = createSizeDescription("10x15", 150, 25, 38, 25.0f, 38.0f, 120);
                    this.pageSizes.add(key2);
                    key2 = createSizeDescription("12x18", 216, 30, 45, 30.0f, 45.0f, 105);
                    this.pageSizes.add(key2);
                    key2 = createSizeDescription("24x36", 864, 60, 90, 60.0f, 90.0f, 90);
                    this.pageSizes.add(key2);
                    key2 = createSizeDescription("30x40", 1200, 76, 100, 76.0f, 100.0f, 80);
                    this.pageSizes.add(key2);
                } else if (pageIdx == 2) {
                    key2 = createSizeDescription("easel_6x6", 36, 15, 15, 15.0f, 15.0f, 120);
                    this.pageSizes.add(key2);
                    key2 = createSizeDescription("easel_5x7", 35, 13, 18, 13.0f, 18.0f, 120);
                    this.pageSizes.add(key2);
                    // FR-group easel_8x10 is passed 20 and 25, so it is stored as 8.0 by 10.0
                    // after the division by 2.5.
                    key2 = createSizeDescription("easel_8x10", 80, 20, 25, 20.0f, 25.0f, 120);
                    this.pageSizes.add(key2);
                }
            } else if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isBE() || RegionHelper.isFI() || RegionHelper.isNL() || RegionHelper.isPL()) {
                SizeDescription key3;
                if (pageIdx == 0) {
                    key3 = createSizeDescription("4x6", 24, 4, 6, 4.0f, 6.0f, 120);
                    this.pageSizes.add(key3);
                    key3 = createSizeDescription("5x5", 25, 5, 5, 5.0f, 5.0f, 120);
                    this.pageSizes.add(key3);
                    key3 = createSizeDescription("5x7", 35, 5, 7, 5.0f, 7.0f, 120);
                    this.pageSizes.add(key3);
                    key3 = createSizeDescription("6x8", 48, 6, 8, 6.0f, 8.0f, 120);
                    this.pageSizes.add(key3);
                    key3 = createSizeDescription("8x10", 80, 8, 10, 8.0f, 10.0f, 120);
                    this.pageSizes.add(key3);
                } else if (pageIdx == 1) {
                    key3 = createSizeDescription("8x12", 96, 8, 12, 8.0f, 12.0f, 120);
                    this.pageSizes.add(key3);
                    key3 = createSizeDescription("10x15", 150, 10, 15, 10.0f, 15.0f, 120);
                    this.pageSizes.add(key3);
                    key3 = createSizeDescription("12x18", 216, 12, 18, 12.0f, 18.0f, 105);
                    this.pageSizes.add(key3);
                    key3 = createSizeDescription("24x36", 864, 24, 36, 24.0f, 36.0f, 90);
                    this.pageSizes.add(key3);
                    key3 = createSizeDescription("30x40", 1200, 30, 40, 30.0f, 40.0f, 80);
                    this.pageSizes.add(key3);
                } else if (pageIdx == 2) {
                    // UK-group page 2 has three easels, and easel_8x10 is built only here, not in
                    // this group's catalog list.
                    key3 = createSizeDescription("easel_6x6", 36, 6, 6, 6.236f, 6.236f, 120);
                    this.pageSizes.add(key3);
                    key3 = createSizeDescription("easel_5x7", 35, 5, 7, 5.236f, 7.236f, 120);
                    this.pageSizes.add(key3);
                    key3 = createSizeDescription("easel_8x10", 80, 8, 10, 8.236f, 10.236f, 120);
                    this.pageSizes.add(key3);
                }
            }
        }
        return this.pageSizes;
    }

    /**
     * Both branches add the entry, so the result is every page entry in order whatever isSquare
     * is.
     */
    public List<SizeDescription> getPageSizesFiltered(int pageIdx, boolean isSquare) {
        List<SizeDescription> filteredSizes = new ArrayList<>();
        // The loop copies into a new list, so the result keeps its contents when a later
        // getPageSizes call clears the shared pageSizes list.
        List<SizeDescription> pageSizes = getPageSizes(pageIdx);
        for (int i = 0; i < pageSizes.size(); i++) {
            SizeDescription sd = this.pageSizes.get(i);
            if (sd.name == "4x6" || !isEaselType(sd.name)) {
                filteredSizes.add(sd);
            } else {
                filteredSizes.add(sd);
            }
        }
        return filteredSizes;
    }

    /**
     * Names in page order, taken from the copied list.
     */
    public List<String> getPageSizeNames(int pageIdx, boolean isSquare) {
        List<SizeDescription> filteredSizes = getPageSizesFiltered(pageIdx, isSquare);
        List<String> names = new ArrayList();
        for (int i = 0; i < filteredSizes.size(); i++) {
            names.add(filteredSizes.get(i).name);
        }
        return names;
    }

    /**
     * Titles are each entry's spacedLabel, so UK-group titles read height first, for example "6 ×
     * 4".
     */
    public List<String> getPageSizeTitles(int pageIdx, boolean isSquare) {
        List<SizeDescription> filteredSizes = getPageSizesFiltered(pageIdx, isSquare);
        List<String> titles = new ArrayList();
        for (int i = 0; i < filteredSizes.size(); i++) {
            titles.add(filteredSizes.get(i).spacedLabel);
        }
        return titles;
    }

    /**
     * Maps a name back to the getPageSizes page that builds it, using exact case-sensitive
     * comparison. Null, empty or unknown names give 0. For example, "24x36" gives 1 in the FR and
     * UK groups, and "easel_8x10" gives 2 there but 0 in the US group.
     */
    public int getPageIndex(String sizeName) {
        if (sizeName == null || sizeName.length() <= 0) {
            return 0;
        }
        if (RegionHelper.isUS()) {
            if (sizeName.equals("4x6") || sizeName.equals("5x5") || sizeName.equals("5x7") || sizeName.equals("8x10")) {
                return 0;
            }
            return sizeName.equals("11x14") || sizeName.equals("12x18") || sizeName.equals("16x20") || sizeName.equals("20x30") ? 1 : (sizeName.equals("easel_5x5") || sizeName.equals("easel_5x7")) ? 2 : 0;
        } else if (RegionHelper.isFR() || RegionHelper.isDE() || RegionHelper.isIT() || RegionHelper.isES() || RegionHelper.isAT()) {
            if (sizeName.equals("4x6") || sizeName.equals("5x5") || sizeName.equals("5x7") || sizeName.equals("6x8") || sizeName.equals("8x10")) {
                return 0;
            }
            if (sizeName.equals("8x12") || sizeName.equals("10x15") || sizeName.equals("12x18") || sizeName.equals("24x36") || sizeName.equals("30x40")) {
                return 1;
            }
            return (sizeName.equals("easel_6x6") || sizeName.equals("easel_5x7") || sizeName.equals("easel_8x10")) ? 2 : 0;
        } else if (!RegionHelper.isUK() && !RegionHelper.isIE() && !RegionHelper.isBE() && !RegionHelper.isFI() && !RegionHelper.isNL() && !RegionHelper.isPL()) {
            return 0;
        } else {
            if (sizeName.equals("4x6") || sizeName.equals("5x5") || sizeName.equals("5x7") || sizeName.equals("6x8") || sizeName.equals("8x10")) {
                return 0;
            }
            if (sizeName.equals("8x12") || sizeName.equals("10x15") || sizeName.equals("12x18") || sizeName.equals("24x36") || sizeName.equals("30x40")) {
                return 1;
            }
            return (sizeName.equals("easel_6x6") || sizeName.equals("easel_5x7") || sizeName.equals("easel_8x10")) ? 2 : 0;
        }
    }

    /**
     * Picks a base value and divides it by 300. For example, "4x6" gives 90/300 = 0.3, "30x40"
     * gives 600/300 = 2.0, and an unlisted name gives 0.3. The name must be non-null, because
     * equals is called on it.
     */
    public float getSizeWeight(String sizeName) {
        float weight = 120.0f;
        if (sizeName.equals("4x6") || sizeName.equals("5x5") || sizeName.equals("5x7") || sizeName.equals("6x8")) {
            weight = 90.0f;
        } else if (sizeName.equals("8x10") || sizeName.equals("8x12")) {
            weight = 120.0f;
        } else if (sizeName.equals("10x15")) {
            weight = 200.0f;
        } else if (sizeName.equals("11x14")) {
            weight = 220.0f;
        } else if (sizeName.equals("12x18")) {
            weight = 240.0f;
        } else if (sizeName.equals("16x20")) {
            weight = 320.0f;
        } else if (sizeName.equals("20x30")) {
            weight = 400.0f;
        } else if (sizeName.equals("24x36")) {
            weight = 480.0f;
        } else if (sizeName.equals("30x40")) {
            weight = 600.0f;
        } else {
            weight = 90.0f;
        }
        return weight / 300.0f;
    }

    /**
     * Stores the name under "sizeHistoryMainKey" only for 4x6 with w=1 and h=2, or 5x7 with w=0
     * and h=1, ignoring case. The name is stored exactly as passed. Any other combination removes
     * the stored value.
     */
    public static void saveSizeHistory(String sizeName, int w, int h) {
        boolean valid = false;
        if ("4x6".equalsIgnoreCase(sizeName)) {
            if (w == 1 && h == 2) {
                valid = true;
            } else {
                valid = false;
            }
        } else if ("5x7".equalsIgnoreCase(sizeName) && w == 0 && h == 1) {
            valid = true;
        }
        if (valid) {
            AppPreferences.instance().putString("sizeHistoryMainKey", sizeName);
        } else {
            clearSizeHistory();
        }
    }

    /**
     * Removes the same key that saveSizeHistory writes.
     */
    public static void clearSizeHistory() {
        AppPreferences.instance().remove("sizeHistoryMainKey");
    }
}
