/*
 * Holds one process-wide list of country options, built from a JSON object keyed by country code.
 * setCountryList replaces the list's contents on every call. getCountryEntryList hands out the
 * same list instance, so callers see later refills. When no JSON is given, a single entry named
 * from the current region is added, except for US and UK, where the list stays empty.
 */
package com.jallator.shippingaddress.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jallator.shippingaddress.entity.AddressOption;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

/**
 * 国家列表的数据模型
 */

public class CountryData {

    /**
     * Static and shared. It is the same instance for the life of the process and is cleared and
     * refilled in place, never reassigned.
     */
    private static final List<AddressOption> countryEntries = new ArrayList<>();

    // 以国家代码为键，每项包含 displayName 和 blockZips
    public static void setCountryList(JSONObject countryList) {
        // Clearing first makes each call replace the list rather than append to it, including when
        // countryList is null.
        countryEntries.clear();
        if (countryList != null) {
            Iterator<String> it = countryList.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Entries with an empty key, or whose value is not a JSON object, are skipped
                // silently.
                if (!TextUtils.isEmpty(key)) {
                    JSONObject objItem = countryList.optJSONObject(key);
                    if (objItem != null) {
                        // optString gives an empty string when displayName is absent, so a missing
                        // name yields an option with an empty name rather than an error.
                        String displayName = objItem.optString("displayName");
                        ArrayList<String> blockZips = new ArrayList<>();
                        JSONArray arBlockZip = objItem.optJSONArray("blockZips");
                        if (arBlockZip != null) {
                            for(int i = 0; i < arBlockZip.length(); i++) {
                                // Each zip entry is read with optString, so non-string values are
                                // stored as their string form.
                                blockZips.add(arBlockZip.optString(i));
                            }
                        }
                        countryEntries.add(new AddressOption(key, displayName, blockZips));
                    }
                }
            }
        } else {
            //没有数据时，添加默认的国家名称

            if (!RegionUtils.isUS() && !RegionUtils.isUK()) {
                // The fallback entry has an empty code and null blockZips, unlike parsed entries,
                // which always have a non-null list.
                AddressOption country = new AddressOption("", getCountryName(), null);
                countryEntries.add(country);
            }
        }
    }

    /**
     * Returns the live list, so a caller's edits change what every other caller sees.
     */
    public static List<AddressOption> getCountryEntryList() {
        return countryEntries;
    }

    /**
     * 对应的国家名
     */
    public static String getCountryName() {

        // The checks run in order and the first match wins. Any region not listed falls through to
        // "United States". For Belgium, the French-language setting selects "Belgique", otherwise
        // "België".
        if (RegionUtils.isFR()) {
            return "France";
        } else if (RegionUtils.isUK()) {
            return "United Kingdom";
        } else if (RegionUtils.isDE()) {
            return "Deutschland";
        }else if (RegionUtils.isIT()){
            return "Italia";
        }else if (RegionUtils.isES()){
            return "España";
        }else if (RegionUtils.isIE()){
            return "Ireland";
        }else if (RegionUtils.isNL()){
            return "Nederland";
        }else if (RegionUtils.isBE()){
            if(RegionUtils.isLaunguageFR()) {
                return "Belgique";

            }
            return "België";
        }else if (RegionUtils.isPL()){
            return "Polska";
        }else if(RegionUtils.isAT()){
            return "Österreich";
        } else {
            return "United States";
        }

    }


}
