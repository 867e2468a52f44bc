package com.jallator.shippingaddress.validation;

import android.text.TextUtils;

import com.jallator.shippingaddress.data.CartAddressStore;
import com.jallator.shippingaddress.entity.AddressValidation;
import com.jallator.shippingaddress.entity.AddressValidation.AddressOption;
import com.jallator.shippingaddress.entity.DpvValidation;
import com.jallator.shippingaddress.entity.ShippingAddress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the answer of the address validation (customer.smartystreets_addr_validate): builds the
 * corrected address, sorts the reported footnotes into notices and errors by the validation
 * actions that came with the launch data, and stores all of it in CartAddressStore for the
 * address screens and the cart log.
 * <p>
 * The callback gets the corrected address and, in order: the address is a correctional facility;
 * an inmate number was given; the validation changed a field the user should notice; the user
 * must edit the address.
 */
public class ValidationResultParser {
    private static final String DPV_MATCH_CODE_Y = "Y";
    private static final String DPV_MATCH_CODE_S = "S";

    public static void handleJsonResult(ShippingAddress origin, JSONObject json, CartAddressStore.AddressCallback cb) {
        JSONArray result = null;
        if (json != null && "true".equalsIgnoreCase(json.optString("result"))) {
            result = json.optJSONArray("ss_result");
        }
        if (result == null || result.length() == 0) {
            cb.onAddressError(json == null ? "" : json.optString("message", "Invalid Address"));
            return;
        }
        JSONObject element = result.optJSONObject(0);
        JSONObject components = element.optJSONObject("components");
        JSONObject analysis = element.optJSONObject("analysis");
        if (components == null) {
            components = new JSONObject();
        }
        if (analysis == null) {
            analysis = new JSONObject();
        }

        // Fields the answer does not set keep the user's values.
        ShippingAddress corrected = origin.copy();
        corrected.address1 = optString(element, "deliveryLine1");
        corrected.address2 = optString(element, "deliveryLine2");
        String dpvMatchCode = optString(analysis, "dpvMatchCode");
        // A business address may come back as company + street; keep the street first when the
        // user typed the street as address1.
        JSONObject metadata = element.optJSONObject("metadata");
        if (CartAddressStore.isIsToggleSsBusinessAddress() && origin.address1 != null
                && origin.address1.equals(corrected.address2) && metadata != null
                && "Commercial".equals(metadata.optString("rdi")) && DPV_MATCH_CODE_Y.equals(dpvMatchCode)) {
            corrected.address1 = optString(element, "deliveryLine2");
            corrected.address2 = optString(element, "deliveryLine1");
        }
        corrected.state = optString(components, "stateAbbreviation");
        corrected.city = optString(components, "cityName");
        String plus4Code = optString(components, "plus4Code");
        corrected.zipCode = optString(components, "zipcode") + (plus4Code.isEmpty() ? "" : "-" + plus4Code);
        corrected.isPrisonAddress = origin.isPrisonAddress || "1".equals(json.optString("is_prison"));

        // DPV footnotes are two-character codes, plain footnotes are '#'-terminated.
        List<String> footnotes = new ArrayList<>();
        String dpvFootnotes = optString(analysis, "dpvFootnotes");
        for (int i = 0; i + 1 < dpvFootnotes.length(); i += 2) {
            footnotes.add(dpvFootnotes.substring(i, i + 2));
        }
        String plainFootnotes = optString(analysis, "footnotes");
        for (String note : plainFootnotes.split("#")) {
            if (!note.isEmpty()) {
                footnotes.add(note + "#");
            }
        }

        boolean address2Given = !TextUtils.isEmpty(origin.address2);
        HashSet<AddressOption> notices = new HashSet<>();
        HashSet<AddressOption> errors = new HashSet<>();
        for (String footnote : footnotes) {
            AddressValidation validation = CartAddressStore.getAddressValidationMap().get(footnote);
            if (validation == null || validation.action == null) {
                continue;
            }
            ArrayList<AddressOption> options = new ArrayList<>(validation.options);
            // An option that only concerns an address2 the user gave is dropped when there is none.
            if (!address2Given && options.remove(AddressOption.OPTION_INDEX_ADDRESS2_EXISTING) && options.isEmpty()) {
                continue;
            }
            switch (validation.action) {
                case CORRECT_AND_NOTICE:
                    notices.addAll(options);
                    break;
                case CORRECT_ERROR_MESSAGE:
                case CORRECT_ERROR_MESSAGE_LOOP:
                    errors.addAll(options);
                    break;
                default:
                    break;
            }
        }
        // A field that was corrected with a notice is no error.
        errors.removeAll(notices);

        if (TextUtils.isEmpty(dpvMatchCode)) {
            // Nothing matched: every line of the address is in doubt.
            errors.add(AddressOption.OPTION_INDEX_ADDRESS1);
            if (address2Given) {
                errors.add(AddressOption.OPTION_INDEX_ADDRESS2);
            }
            errors.add(AddressOption.OPTION_INDEX_CITY);
            errors.add(AddressOption.OPTION_INDEX_STATE);
            errors.add(AddressOption.OPTION_INDEX_ZIPCODE);
        } else if (DPV_MATCH_CODE_S.equals(dpvMatchCode) && TextUtils.isEmpty(corrected.address2)) {
            // The building matched but its apartment/suite did not: move what was recognised to
            // address2 and ask for it.
            String secondary = (optString(components, "secondaryDesignator") + " "
                    + optString(components, "secondaryNumber")).trim();
            if (!secondary.isEmpty()) {
                corrected.address2 = secondary;
                corrected.address1 = corrected.address1.replace(secondary, "").trim();
            }
            errors.add(AddressOption.OPTION_INDEX_ADDRESS2);
        }
        if (isDpvPass(dpvMatchCode, footnotes)) {
            errors.clear();
        }

        CartAddressStore.setOriginAddress(origin);
        CartAddressStore.setSmartAddress(corrected);
        CartAddressStore.getNoticeOptionEnums().clear();
        CartAddressStore.getNoticeOptionEnums().addAll(notices);
        CartAddressStore.getErrorOptionEnums().clear();
        CartAddressStore.getErrorOptionEnums().addAll(errors);
        CartAddressStore.setErrorFields(errors);
        CartAddressStore.setFootNotes(plainFootnotes);
        CartAddressStore.setDpvFootNotes(dpvFootnotes);

        cb.onAddressResult(corrected, corrected.isPrisonAddress, !TextUtils.isEmpty(origin.inmate),
                !notices.isEmpty(), !errors.isEmpty());
    }

    /**
     * The DPV rules that came with the launch data may accept a match code outright, or accept it
     * when all footnotes of one of its groups were reported. Without a rule the footnotes decide.
     */
    private static boolean isDpvPass(String dpvMatchCode, List<String> footnotes) {
        DpvValidation validation = CartAddressStore.getAddressValidationDpvMap()
                .get(TextUtils.isEmpty(dpvMatchCode) ? "[blank]" : dpvMatchCode);
        if (validation == null || validation.action == null) {
            return false;
        }
        switch (validation.action) {
            case ACTION_INDEX_PASS:
                return true;
            case ACTION_INDEX_JUDGE:
                for (DpvValidation.DpvFieldGroup group : validation.groups) {
                    if (footnotes.containsAll(group.fields) && group.action == DpvValidation.DpvAction.ACTION_INDEX_LOOP) {
                        return false;
                    } else if (footnotes.containsAll(group.fields) && group.action == DpvValidation.DpvAction.ACTION_INDEX_PASS) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }
}
