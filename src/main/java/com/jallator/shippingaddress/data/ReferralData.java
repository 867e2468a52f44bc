/*
 * Keeps the "how did you hear about us" choices and the user's saved referral code.
 * getKnownFromListByJson parses entries of the form name=>value, or name=>value=>flag, and puts a
 * "999" other option first. The saved code is stored in secure preferences under a key that
 * includes the current user's email. shouldShowKnowFromUs combines the two: it needs more than one
 * option and no real saved choice.
 */
package com.jallator.shippingaddress.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.entity.NameValue;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;

/**
 * 推荐人
 */

public class ReferralData {

    /**
     * setKnownFromList stores the caller's list itself and may set it to null, which
     * shouldShowKnowFromUs checks for.
     */
    private static List<NameValue> knownFromEntries = new ArrayList<>();


    public static List<NameValue> getKnownFromList() {
        return knownFromEntries;
    }


    public static void setKnownFromList(List<NameValue> knownFromEntries) {
        ReferralData.knownFromEntries = knownFromEntries;
    }

    /**
     * Example: "a=>Friend" gives name "a" and value "Friend". "a=>Ads=>0" is kept and "a=>Ads=>1"
     * is dropped. Strings without "=>" are ignored. With more than two separators, the middle text
     * becomes the value, so "a=>b=>c=>0" gives value "b=>c".
     */
    public static List<NameValue> getKnownFromListByJson(JSONArray arrayRefer) {
        List<NameValue> list = new ArrayList<>();
        if (arrayRefer != null) {
            for(int i = 0; i < arrayRefer.length(); i++) {
                String strItem = arrayRefer.optString(i);
                int pos = strItem.indexOf("=>");
                int lastPos = strItem.lastIndexOf("=>");
                if (pos != -1) {
                    if (pos == lastPos) {
                        String value = strItem.substring(pos + 2);
                        String name = strItem.substring(0, pos);
                        NameValue item = new NameValue(name, value);
                        list.add(item);

                    } else {
                        String value = strItem.substring(pos + 2, lastPos);
                        String name = strItem.substring(0, pos);
                        String isPrint = strItem.substring(lastPos + 2);
                        if (isPrint.equalsIgnoreCase("0")) {
                            NameValue item = new NameValue(name, value);
                            list.add(item);
                        }
                    }
                }
            }
        }

        //在列表开头添加默认选项
        String otherOption = AppContext.getApplication().getString(ResourceIds.StringIds.other_option);
        // Inserted at index 0 after parsing, so the result always holds at least this one entry,
        // even for a null array.
        NameValue item = new NameValue("999", otherOption);

        list.add(0, item);

        return list;

    }

    /**
     * 保存引荐代码
     */
    public static void saveReferral(String refer) {
        // The key includes the user's email, so each user has a separate saved code. getReferral
        // must build the identical key.
        String key = "shippingAddress_reference_" + CurrentUser.getUserEmail();
        SecurePreferences.instance().putString(key, refer);
    }

    /**
     * 获得之前保存的reference code
     */
    public static String getReferral() {
        String key = "shippingAddress_reference_" + CurrentUser.getUserEmail();
        return SecurePreferences.instance().getString(key, null);

    }


    /**
     * 是否显示“从哪里知道我们”的选项
     */
    public static boolean shouldShowKnowFromUs() {
        boolean isShowKnow = false;
        //1.列表至少有两项
        if (knownFromEntries != null && knownFromEntries.size() > 1) {
            //2.之前没有保存有效的选择
            String refer = getReferral();
            // "-1", "0" and "999" count as no choice, and "999" is the code of the prepended other
            // option. With only that default item, size is 1 and the prompt stays hidden.
            if (TextUtils.isEmpty(refer) || refer.equals("-1") || refer.equals("0") || refer.equals("999")) {
                isShowKnow = true;
            }
        }

        return isShowKnow;

    }




}
