/*
 * Holds the cart's address-validation state in static fields and copies parts of it into
 * SecurePreferences so a log object can be rebuilt later. The two address setters and
 * setErrorFields, setFootNotes and setDpvFootNotes write strings under fixed keys.
 * getSmartStreetAddressLog reads those keys back into one JSONObject, along with several keys no
 * method here writes, and removeAddressLogs deletes the same nine keys. The two validation maps
 * are rebuilt from JSON by clearing and reparsing, while the option sets and the business toggle
 * live only in memory. All state is static, so every caller in the process shares one copy.
 */
package com.jallator.shippingaddress.data;

import com.jallator.shippingaddress.entity.AddressValidation;
import com.jallator.shippingaddress.entity.AddressValidation.AddressOption;
import com.jallator.shippingaddress.entity.AddressValidation.ValidationAction;
import com.jallator.shippingaddress.entity.DpvValidation;
import com.jallator.shippingaddress.entity.DpvValidation.DpvAction;
import com.jallator.shippingaddress.entity.DpvValidation.DpvFieldGroup;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartAddressStore {
  /**
   * Both option sets are handed out by their getters as the live instance, so a change made
   * through one caller is seen by every other. Reparsing the validation maps never touches them.
   */
  private static final HashSet<AddressValidation.AddressOption>
      noticeOptions = new HashSet<AddressValidation.AddressOption>();
  private static final HashSet<AddressValidation.AddressOption>
      errorOptions = new HashSet<AddressValidation.AddressOption>();
  /**
   * setOriginAddress also stores this as JSON, but removeAddressLogs deletes only the stored copy,
   * so this field keeps its last value until it is set to null.
   */
  private static ShippingAddress originAddress;
  private static ShippingAddress smartAddress;

  /**
   * Not persisted, so it starts false in each new process.
   */
  private static boolean toggleSsBusinessAddress = false;

  private static final HashMap<String, AddressValidation> addressValidationMap =
      new HashMap<String, AddressValidation>();

  private static final HashMap<String, DpvValidation> addressValidationDpvMap = new HashMap<String, DpvValidation>();

  public static void setIsToggleSsBusinessAddress(boolean status) {
    toggleSsBusinessAddress = status;
  }

  public static boolean isIsToggleSsBusinessAddress() {
    return toggleSsBusinessAddress;
  }

  public static ShippingAddress getOriginAddress() {
    return originAddress;
  }

  /**
   * Keeps the value in memory and stores its JSON (jsonExport) under "cart_orignal_address"; null
   * removes the stored copy. The log builder parses that string as a JSON object. The misspelled key appears in three methods and must stay identical in all of them.
   */
  public static void setOriginAddress(ShippingAddress originAddress) {
    CartAddressStore.originAddress = originAddress;
    if (originAddress != null) {
      SecurePreferences.instance().putString(
              "cart_orignal_address",
              CartAddressStore.originAddress.jsonExport().toString());
    } else {
      SecurePreferences.instance().remove(
              "cart_orignal_address");
    }
  }

  public static ShippingAddress getSmartAddress() {
    return smartAddress;
  }

  /**
   * Same pattern as setOriginAddress under "cart_corrected_address", which the log builder emits
   * as "corrected_address". Null deletes the stored copy.
   */
  public static void setSmartAddress(ShippingAddress smartAddress) {
    CartAddressStore.smartAddress = smartAddress;
    if (smartAddress != null) {
      SecurePreferences.instance().putString(
              "cart_corrected_address",
              CartAddressStore.smartAddress.jsonExport().toString());
    } else {
      SecurePreferences.instance().remove(
              "cart_corrected_address");
    }

  }

  public static HashSet<AddressValidation.AddressOption> getErrorOptionEnums() {
    return errorOptions;
  }

  public static HashSet<AddressValidation.AddressOption> getNoticeOptionEnums() {
    return noticeOptions;
  }

  public static HashMap<String, AddressValidation> getAddressValidationMap() {
    return addressValidationMap;
  }

  public static HashMap<String, DpvValidation> getAddressValidationDpvMap() {
    return addressValidationDpvMap;
  }

  /**
   * Clearing before the null check means a null argument leaves the map empty. For each key whose
   * value is an object, optInt("action") gives 0 when the field is absent, and each opt_idx
   * integer becomes one AddressOption in array order. For example,
   * {"K":{"action":2,"opt_idx":[0,3]}} stores K with getAction(2) and [getOption(0),
   * getOption(3)]. Non-object values are skipped.
   */
  public static void setAddressValidationMap(JSONObject json) {
    addressValidationMap.clear();
    if (json == null) {
      return;
    }

    try {
      Iterator<?> keys = json.keys();
      while (keys.hasNext()) {
        String key = (String) keys.next();
        JSONObject jsonObject = json.optJSONObject(key);
        if (jsonObject == null) {
          continue;
        }

        ValidationAction action =
            ValidationAction.getAction(jsonObject.optInt("action"));

        // optJSONArray returns null when "opt_idx" is missing, so length() throws. The catch below
        // then ends the whole loop, keeping only the keys already put.
        JSONArray optionIndexes = jsonObject.optJSONArray("opt_idx");
        ArrayList<AddressOption> addressOptions =
            new ArrayList<AddressValidation.AddressOption>();
        for (int i = 0; i < optionIndexes.length(); i++) {
          int optionIndex = optionIndexes.optInt(i);
          AddressOption option = AddressOption.getOption(optionIndex);
          addressOptions.add(option);
        }

        AddressValidation addressValidation =
            new AddressValidation(action, addressOptions);
        addressValidationMap.put(key, addressValidation);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same clear-then-parse flow, but each opt_idx element is an object with its own action and a
   * "field" string array, and each element becomes one DpvFieldGroup. For example,
   * {"K":{"action":1,"opt_idx":[{"action":2,"field":["city","zipCode"]}]}} yields K with
   * getAction(1) and one two-field group with getAction(2).
   */
  public static void setAddressValidationDpvMap(JSONObject json) {
    addressValidationDpvMap.clear();
    if (json == null) {
      return;
    }

    try {
      Iterator<?> keys = json.keys();
      while (keys.hasNext()) {
        String key = (String) keys.next();
        JSONObject jsonObject = json.optJSONObject(key);
        if (jsonObject == null) {
          continue;
        }

        DpvAction action =
            DpvAction.getAction(jsonObject.optInt("action"));

        JSONArray jsonArray = jsonObject.optJSONArray("opt_idx");
        ArrayList<DpvFieldGroup> dpvFieldGroupList =
            new ArrayList<DpvValidation.DpvFieldGroup>();
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject jsonObjectActionField = jsonArray.optJSONObject(i);
          DpvAction fieldsaction =
              DpvAction.getAction(jsonObjectActionField.optInt("action"));

          ArrayList<String> fields =
              new ArrayList<String>();
          JSONArray jsonArrayFields = jsonObjectActionField.optJSONArray("field");
          for (int j = 0; j < jsonArrayFields.length(); j++) {
            String field = jsonArrayFields.optString(j);
            fields.add(field);
          }

          DpvFieldGroup dpvFieldGroup = new DpvFieldGroup(fields, fieldsaction);
          dpvFieldGroupList.add(dpvFieldGroup);
        }

        DpvValidation DpvValidation =
            new DpvValidation(action, dpvFieldGroupList);
        addressValidationDpvMap.put(key, DpvValidation);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Turns options into field-name strings in set iteration order. The three address2 variants
   * share one name, so a set holding both OPTION_INDEX_ADDRESS2 and OPTION_INDEX_ADDRESS2_REQUIRED
   * writes "address2" twice. Options without a case add nothing.
   */
  public static void setErrorFields(HashSet<AddressOption> options) {
    JSONArray array = new JSONArray();
    Iterator<AddressOption> it = options.iterator();
    while (it.hasNext()) {
      AddressOption option = it.next();
      switch (option) {
        case OPTION_INDEX_ADDRESS1:
          array.put("address1");
          break;
        case OPTION_INDEX_ADDRESS2:
        case OPTION_INDEX_ADDRESS2_EXISTING:
        case OPTION_INDEX_ADDRESS2_REQUIRED:
          array.put("address2");
          break;
        case OPTION_INDEX_CITY:
          array.put("city");
          break;
        case OPTION_INDEX_STATE:
          array.put("state");
          break;
        case OPTION_INDEX_ZIPCODE:
          array.put("zipCode");
          break;
        case OPTION_INDEX_INUMTE:
          array.put("is_prison");
          break;
        default:
          break;
      }
    }

    // When no option mapped to a name, the key is deleted rather than storing "[]", so the log
    // then omits error_fields.
    if (array.length() > 0) {
      SecurePreferences.instance().putString(
              "cart_error_fields",
              array.toString());
    } else {
      SecurePreferences.instance().remove(
              "cart_error_fields");
    }
  }

  public static void setFootNotes(String footnotes) {
    SecurePreferences.instance().putString(
            "cart_footnotes",
            footnotes);
  }

  public static void setDpvFootNotes(String dpvFootnotes) {
    SecurePreferences.instance().putString(
            "cart_dpvfootnotes",
            dpvFootnotes);
  }

  /**
   * Builds the log only from stored strings, never from the in-memory fields. The address, error
   * and additional-log keys are added only when present. The footnote and match-code strings are
   * passed to put even when null, and org.json's put removes the name for a null value, so those
   * are omitted too. corrections_mode falls back to -1, and corrections_accepted is written as 1
   * or 0.
   */
  public static JSONObject getSmartStreetAddressLog() {
    JSONObject jsonObject = new JSONObject();

    // A JSONException while parsing any stored string skips every later step, so the returned
    // object holds only the fields added before it.
    try {
      String addressJson =
          SecurePreferences.instance().getString(
                  "cart_orignal_address", null);
      if (addressJson != null) {
        jsonObject.put("original_address", new JSONObject(addressJson));
      }

      addressJson =
          SecurePreferences.instance().getString(
                  "cart_corrected_address", null);
      if (addressJson != null) {
        jsonObject.put("corrected_address", new JSONObject(addressJson));
      }

      addressJson =
          SecurePreferences.instance().getString(
                  "cart_error_fields", null);
      if (addressJson != null) {
        jsonObject.put("error_fields", new JSONArray(addressJson));
      }
      addressJson =
              SecurePreferences.instance().getString(
                      "additional_logs", null);
      if (addressJson != null) {
        jsonObject.put("additional_logs", new JSONArray(addressJson));
      }
      addressJson =
          SecurePreferences.instance().getString(
                  "cart_footnotes", null);
      jsonObject.put("footnotes", addressJson);

      addressJson =
          SecurePreferences.instance().getString(
                  "cart_dpvfootnotes", null);
      jsonObject.put("dpvfootnotes", addressJson);

      int value =
          SecurePreferences.instance().getInt(
                  "cart_corrections_mode", -1);
      jsonObject.put("corrections_mode", value);

      // The stored key "cart_dev_match_mode" is emitted under the name "dpv_match_code".
      addressJson =
          SecurePreferences.instance().getString(
                  "cart_dev_match_mode", null);
      jsonObject.put("dpv_match_code", addressJson);

      value =
          SecurePreferences.instance().getBoolean(
              "cart_is_corrected_accepted", false)
          ? 1 : 0;
      jsonObject.put("corrections_accepted", value);

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObject;
  }

  /**
   * Deletes exactly the nine keys getSmartStreetAddressLog reads. It leaves originAddress,
   * smartAddress, both maps and both option sets unchanged.
   */
  public static void removeAddressLogs() {
    SecurePreferences.instance().remove(
            "cart_orignal_address");
    SecurePreferences.instance().remove(
            "cart_corrected_address");
    SecurePreferences.instance().remove(
            "cart_error_fields");
    SecurePreferences.instance().remove(
            "cart_is_corrected_accepted");
    SecurePreferences.instance().remove(
            "cart_footnotes");
    SecurePreferences.instance().remove(
            "cart_dpvfootnotes");
    SecurePreferences.instance().remove(
            "cart_dev_match_mode");
    SecurePreferences.instance().remove(
            "cart_corrections_mode");
    SecurePreferences.instance().remove(
            "additional_logs");
  }

  public interface AddressCallback {
    void onAddressError(String message);

    void onAddressResult(ShippingAddress shippingAddress, boolean isPrisonAddress,
                         boolean hasInmateNumber, boolean hasNotices,
                         boolean hasErrors);
  }
}
