// Backend stand-in: customer address methods of the app's backend stand-in (address book, address validation, street and postcode lookup).
package com.alnoro.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The address book of each account (kept on the account), and the address checks the app asks
 * for. The validation reads only its input: a US address passes when its street starts with a
 * house number, its state is a US state (code or name) and its ZIP code has five digits; street suffixes are
 * abbreviated and names capitalised the way a postal service writes them. Street suggestions and
 * UK postcode lookups are answered from the addresses the backend has stored.
 */
final class AddressMethods {
    private static final Set<String> US_STATES = new HashSet<>(Arrays.asList(
            "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS",
            "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM", "NY", "NC",
            "ND", "OH", "OK", "OR", "PA", "PR", "PW", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA", "WV",
            "WI", "WY", "AA", "AE", "AP"));
    /** Full state names, which the address validation takes as well as the two-letter codes. */
    private static final String STATE_NAMES = "Alabama:AL,Alaska:AK,Arizona:AZ,Arkansas:AR,California:CA,Colorado:CO,"
            + "Connecticut:CT,Delaware:DE,District of Columbia:DC,Florida:FL,Georgia:GA,Hawaii:HI,Idaho:ID,Illinois:IL,"
            + "Indiana:IN,Iowa:IA,Kansas:KS,Kentucky:KY,Louisiana:LA,Maine:ME,Maryland:MD,Massachusetts:MA,Michigan:MI,"
            + "Minnesota:MN,Mississippi:MS,Missouri:MO,Montana:MT,Nebraska:NE,Nevada:NV,New Hampshire:NH,New Jersey:NJ,"
            + "New Mexico:NM,New York:NY,North Carolina:NC,North Dakota:ND,Ohio:OH,Oklahoma:OK,Oregon:OR,Pennsylvania:PA,"
            + "Puerto Rico:PR,Rhode Island:RI,South Carolina:SC,South Dakota:SD,Tennessee:TN,Texas:TX,Utah:UT,Vermont:VT,"
            + "Virginia:VA,Washington:WA,West Virginia:WV,Wisconsin:WI,Wyoming:WY";
    private static final String[][] SUFFIXES = {{"street", "St"}, {"avenue", "Ave"}, {"road", "Rd"},
            {"boulevard", "Blvd"}, {"drive", "Dr"}, {"lane", "Ln"}, {"court", "Ct"}, {"place", "Pl"},
            {"highway", "Hwy"}, {"parkway", "Pkwy"}, {"terrace", "Ter"}, {"circle", "Cir"}};
    private static final Pattern STREET = Pattern.compile("^\\d+[A-Za-z]?\\s+\\S.*");
    private static final Pattern ZIP = Pattern.compile("^(\\d{5})(?:-?(\\d{4}))?$");
    private static final Pattern FACILITY = Pattern.compile("(?i)\\b(correctional|prison|penitentiary|jail|detention)\\b");

    private AddressMethods() {
    }

    static void register() {
        BackendStandIn.on("customer.get_all_addresses", r -> {
            Store.Account a = r.account();
            return a == null ? ApiRequest.error(3, "session expired") : withAddresses(a);
        });
        BackendStandIn.on("customer.update_address", AddressMethods::update);
        BackendStandIn.on("customer.delete_address", r -> {
            Store.Account a = r.account();
            if (a == null) {
                return ApiRequest.error(3, "session expired");
            }
            JSONObject address = find(a, r.param("id"));
            if (address == null) {
                return ApiRequest.error(1, "address not found");
            }
            a.addresses.remove(address);
            return withAddresses(a);
        });
        BackendStandIn.on("customer.set_referred_from", r -> {
            Store.Account a = r.account();
            if (a == null) {
                return ApiRequest.error(3, "session expired");
            }
            a.referredBy = r.param("referred_from_id");
            r.store().keep("referred_from", new JSONObject().put("email", a.email)
                    .put("referred_from_id", r.param("referred_from_id", "")).put("other", r.param("other", "")));
            return ApiRequest.ok();
        });
        BackendStandIn.on("customer.smartystreets_addr_validate", AddressMethods::validate);
        BackendStandIn.on("customer.smartystreets_address_auto_complete", AddressMethods::autoComplete);
        BackendStandIn.on("customer.crafty_clicks_lookup", AddressMethods::postcodeLookup);
    }

    private static JSONObject withAddresses(Store.Account a) throws Exception {
        return ApiRequest.ok().put("addresses", new JSONArray(a.addresses));
    }

    private static JSONObject find(Store.Account a, String id) {
        for (JSONObject address : a.addresses) {
            if (address.optString("id").equals(id)) {
                return address;
            }
        }
        return null;
    }

    /** Creates (no or unknown id) or replaces an address; the saved one becomes the last used. */
    private static JSONObject update(ApiRequest r) throws Exception {
        Store.Account a = r.account();
        if (a == null) {
            return ApiRequest.error(3, "session expired");
        }
        String street = r.param("addr1", "");
        if (street.isEmpty() && !r.param("via", "").isEmpty() && !r.param("numero_civico", "").isEmpty()) {
            street = r.param("via") + " " + r.param("numero_civico");
        }
        for (String required : new String[]{"first_name", "last_name", "city", "zip"}) {
            if (r.param(required, "").trim().isEmpty()) {
                return ApiRequest.error(2, required + " is required");
            }
        }
        if (street.trim().isEmpty()) {
            return ApiRequest.error(2, "addr1 is required");
        }
        JSONObject old = find(a, r.param("id", ""));
        String id = old != null ? old.optString("id") : String.valueOf(a.customerId * 1000 + nextNumber(a));
        JSONObject address = new JSONObject().put("id", id);
        for (String key : new String[]{"first_name", "last_name", "addr2", "addr3", "via", "numero_civico", "city",
                "county", "state", "zip", "phone", "inmate"}) {
            address.put(key, r.param(key, ""));
        }
        address.put("addr1", street);
        address.put("country", r.param("country", "US").toUpperCase(Locale.US));
        address.put("is_prison", "1".equals(r.param("is_prison")) ? "1" : "0");
        address.put("hidden", "N");
        address.put("is_default", a.addresses.isEmpty() || (old != null && "1".equals(old.optString("is_default"))) ? "1" : "0");
        for (JSONObject other : a.addresses) {
            other.put("last_used", 0);
        }
        address.put("last_used", 1);
        if (old != null) {
            a.addresses.set(a.addresses.indexOf(old), address);
        } else {
            a.addresses.add(address);
        }
        return withAddresses(a).put("updatedID", id);
    }

    private static int nextNumber(Store.Account a) {
        int max = 0;
        for (JSONObject address : a.addresses) {
            max = Math.max(max, address.optInt("id") % 1000);
        }
        return max + 1;
    }

    /** One candidate, also for an address that does not match (its match code is then blank). */
    private static JSONObject validate(ApiRequest r) throws Exception {
        String street = r.param("address1", "").trim();
        String secondary = r.param("address2", "").trim();
        String city = r.param("city", "").trim();
        String state = r.param("state", "").trim();
        for (String pair : STATE_NAMES.split(",")) {
            if (pair.substring(0, pair.indexOf(':')).equalsIgnoreCase(state)) {
                state = pair.substring(pair.indexOf(':') + 1);
            }
        }
        state = state.toUpperCase(Locale.US);
        Matcher zip = ZIP.matcher(r.param("zipcode", "").trim());
        boolean zipOk = zip.matches();
        boolean match = STREET.matcher(street).matches() && !city.isEmpty() && US_STATES.contains(state) && zipOk;

        String line1 = postal(street);
        StringBuilder footnotes = new StringBuilder();
        if (!line1.equals(street)) {
            footnotes.append("N#");
        }
        if (!capitalise(city).equals(city)) {
            footnotes.append("B#");
        }
        JSONObject components = new JSONObject()
                .put("cityName", capitalise(city))
                .put("stateAbbreviation", state)
                .put("zipcode", zipOk ? zip.group(1) : r.param("zipcode", "").trim())
                .put("plus4Code", zipOk && zip.group(2) != null ? zip.group(2) : "");
        JSONObject analysis = new JSONObject()
                .put("dpvMatchCode", match ? "Y" : "")
                .put("dpvFootnotes", match ? "AABB" : "A1")
                .put("footnotes", footnotes.toString());
        JSONObject candidate = new JSONObject()
                .put("deliveryLine1", line1)
                .put("deliveryLine2", postal(secondary))
                .put("components", components)
                .put("analysis", analysis)
                .put("metadata", new JSONObject().put("rdi", "Residential"));
        boolean facility = FACILITY.matcher(street + " " + secondary).find();
        return ApiRequest.ok().put("ss_result", new JSONArray().put(candidate)).put("is_prison", facility ? "1" : "0");
    }

    private static String postal(String line) {
        List<String> words = new ArrayList<>();
        for (String word : line.trim().split("\\s+")) {
            String out = capitalise(word);
            for (String[] suffix : SUFFIXES) {
                if (suffix[0].equalsIgnoreCase(word)) {
                    out = suffix[1];
                }
            }
            words.add(out);
        }
        return String.join(" ", words).trim();
    }

    private static String capitalise(String text) {
        StringBuilder out = new StringBuilder();
        for (String word : text.split(" ")) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(word.isEmpty() ? "" : word.substring(0, 1).toUpperCase(Locale.US) + word.substring(1).toLowerCase(Locale.US));
        }
        return out.toString();
    }

    /** Street suggestions from the US addresses stored by any account. */
    private static JSONObject autoComplete(ApiRequest r) throws Exception {
        String prefix = r.param("address1", "").trim().toLowerCase(Locale.US);
        JSONArray suggestions = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONObject address : r.store().allAddresses()) {
            String street = address.optString("addr1");
            if (!prefix.isEmpty() && "US".equals(address.optString("country"))
                    && street.toLowerCase(Locale.US).startsWith(prefix) && seen.add(street + address.optString("zip"))) {
                suggestions.put(new JSONObject().put("street_line", street).put("secondary", address.optString("addr2"))
                        .put("city", address.optString("city")).put("state", address.optString("state"))
                        .put("zipcode", address.optString("zip")));
            }
        }
        return ApiRequest.ok().put("suggestions", suggestions);
    }

    /** The delivery points of a UK postcode among the stored addresses. */
    private static JSONObject postcodeLookup(ApiRequest r) throws Exception {
        String postcode = r.param("postcode", "").replace(" ", "").toUpperCase(Locale.US);
        JSONArray points = new JSONArray();
        String town = "";
        for (JSONObject address : r.store().allAddresses()) {
            if ("UK".equals(address.optString("country"))
                    && address.optString("zip").replace(" ", "").equalsIgnoreCase(postcode) && !postcode.isEmpty()) {
                town = address.optString("city");
                points.put(new JSONObject().put("organisation_name", "").put("department_name", "")
                        .put("line_1", address.optString("addr1")).put("line_2", address.optString("addr2"))
                        .put("line_3", address.optString("addr3")));
            }
        }
        if (points.length() == 0) {
            return ApiRequest.error(1, "postcode not found");
        }
        return ApiRequest.ok().put("info", new JSONObject().put("postcode", r.param("postcode").toUpperCase(Locale.US))
                .put("town", town).put("delivery_point_count", points.length()).put("delivery_points", points));
    }
}
