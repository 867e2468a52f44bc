/*
 * Validates a shipping address by posting it to the app server and turning the returned result
 * array (delivery lines, components, DPV match code and footnotes) into a corrected address, a
 * VerifyMode and an Address2Mode. A single shared instance holds the Retrofit service, two
 * server-supplied lookup tables (footnote to correction action, and match code to DPV action) and
 * the state of the latest request: original address, corrected address, codes, footnotes, debug
 * text and loop flags. getMultipleAddresses stores the original address and enqueues the request.
 * The nested APICallBack parses the reply, reads and writes that shared state through
 * getsInstance(), copies it to the Cart when asked, and ends in onSuccess or onFailed.
 * loopValidateAddress wraps this with a progress dialog and either saves the corrected address or
 * opens VerifyAddressActivity.
 */
package com.alnoro.jallator.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.network.interceptor.AppContextInterceptor;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.Preference;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.alnoro.jallator.utilities.networking.PromoCodeController;
import com.alnoro.jallator.utilities.networking.PromoOverlayController;
import com.alnoro.jallator.workflow.pages.addressbook.VerifyAddressActivity;
import com.alnoro.jallator.workflow.pages.addressbook.VerifyAddressActivity.Address2Mode;
import com.alnoro.jallator.workflow.pages.addressbook.VerifyAddressActivity.VerifyMode;
import com.jallator.shippingaddress.data.CartAddressStore;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fptiles.ww.R;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * One instance serves every caller, so the original address, corrected address, codes and
 * footnotes always describe the most recent request; a second validation started before the first
 * returns replaces the state the first callback reads.
 */
public class SmartyStreetsAPIHelper {

    private final static String TAG = "SmartyStreetsAPIHelper";

    /**
     * Created eagerly, so the constructor runs when the class is first touched:
     * PurpleRainApp.getLastInstance() and Preference.urlServer(true) must already be usable then,
     * and the base URL is fixed for the life of the process.
     */
    private static SmartyStreetsAPIHelper sInstance = new SmartyStreetsAPIHelper();
    public static SmartyStreetsAPIHelper getsInstance() {
        return sInstance;
    }

    private ISmartyStreetsService mSmartyStreetsService;

    /**
     * Applied separately to connect, read and write, so one slow phase can take up to 30 seconds
     * before the callback's single retry starts.
     */
    private static final int DEFAULT_TIMEOUT = 30;	//Seconds
    /**
     * Sent as the candidates form field on every request; handleSuccess still loops over every
     * element it gets back and reports each one.
     */
    private static final int CANDIDATES = 1;

    // DPV Match Code
    public static final String DPV_MATCH_CODE_Y = "Y";
    /**
     * Compared against the stored match code by sendValidationTracking, the business-address swap
     * and needLoopValidate; "S" triggers the move of secondary unit parts into address2.
     */
    public static final String DPV_MATCH_CODE_D = "D";
    public static final String DPV_MATCH_CODE_S = "S";

    // Incomplete DPV Code
    public static final String DPV_FOOTNOTE_CODE_AAM3 = "AAM3";

    // Client DPV Match Code Action
    public enum DpvMatchCodeActionEnum {
        ACTION_INDEX_PASS(0),
        ACTION_INDEX_LOOP(1),
        ACTION_INDEX_JUDGE(2);

        /**
         * The numeric code the server sends in the DPV table's action fields; getAction maps it
         * back.
         */
        private int index;
        DpvMatchCodeActionEnum(int index) {
            this.index = index;
        }

        /**
         * Linear search over the three constants; any number without a constant, for example 3,
         * returns null.
         */
        public static DpvMatchCodeActionEnum getAction(int action) {
            for (DpvMatchCodeActionEnum e : values()) {
                if (action == e.index) {
                    return e;
                }
            }
            return null;
        }
    }

    // Loop count
    private static int LOOP_TOTAL = Integer.MAX_VALUE; // Loop count is infinite

    // AB test campaign for address validation
    private static final String ALLOCATE_AB_CAMPAIGN_ID = "77";

    /**
     * checkConditions fails as soon as the running 4x6 total across cart items goes above this;
     * ten items with one 4x6 each still pass, an eleventh fails.
     */
    private static final int MAX_4_6_PRINTS_COUNT = 10;

    /**
     * Assigned to addressValidationStr by attachAllocateAB when the cart or user does not meet
     * checkConditions.
     */
    public static final String ADDRESS_VALIDATION_DEFAULT = "default";
    public static final String ADDRESS_VALIDATION_A = "A";
    public static final String ADDRESS_VALIDATION_B = "B";

    /**
     * Values stored on the Cart through setCrrectionsMode: getMultipleAddresses writes 0 at
     * request start, handleCorrectionsMode maps the final VerifyMode to 0 to 3, and handleError
     * passes 4 for an empty or unparsable result and 5 for a transport or HTTP failure after the
     * retry.
     */
    private static final int CORRECTIONS_MODE_CORRECT = 0;
    private static final int CORRECTIONS_MODE_SILENTLY_AND_IGNORE = 1;
    private static final int CORRECTIONS_MODE_VERIFY = 2;
    private static final int CORRECTIONS_MODE_UPDATE = 3;
    private static final int CORRECTIONS_MODE_BLANK = 4;
    private static final int CORRECTIONS_MODE_FAILURE = 5;

    // Client DPV Match Code Data
    public class DpvField {
        /**
         * Footnote codes that must all be present in allFootNotesList for this option's action to
         * decide a JUDGE entry; an empty list matches every result.
         */
        public ArrayList<String> fields = new ArrayList<>();
        public DpvMatchCodeActionEnum action;

        public DpvField(ArrayList<String> fs, DpvMatchCodeActionEnum a) {
            fields = fs;
            action = a;
        }
    }
    /**
     * Value of addressValidationDpvMap, keyed by match code or "[blank]"; PASS or LOOP in action
     * decides directly, while JUDGE walks options in order.
     */
    public class DpvProcess {
        public DpvMatchCodeActionEnum action;
        public ArrayList<DpvField> options = new ArrayList<>();

        public DpvProcess(DpvMatchCodeActionEnum a, ArrayList<DpvField> fs) {
            action = a;
            options = fs;
        }
    }

    // Client Address Correction Action
    public enum AddressCorrectionActionEnum {
        CORRECT_SILENTLY(1),
        CORRECT_AND_NOTICE(2),
        CORRECT_ERROR_MESSAGE(3),
        CORRECT_IGNORE(4),
        CORRECT_ERROR_MESSAGE_LOOP(5);

        private int action;
        AddressCorrectionActionEnum(int action) {
            this.action = action;
        }

        /**
         * Numbers start at 1, so an entry whose "action" is missing (optInt gives 0) or unknown
         * yields null.
         */
        public static AddressCorrectionActionEnum getAction(int action) {
            for (AddressCorrectionActionEnum e : values()) {
                if (action == e.action) {
                    return e;
                }
            }
            return null;
        }
    }

    // Client Address Correction Option
    public enum AddressOptionEnum {
        OPTION_INDEX_NAN(0),
        OPTION_INDEX_ADDRESS1(1),
        OPTION_INDEX_ADDRESS2(2),
        OPTION_INDEX_CITY(3),
        OPTION_INDEX_STATE(4),
        OPTION_INDEX_ZIPCODE(5),
        OPTION_INDEX_ADDRESS2_EXISTING(6),
        OPTION_INDEX_ADDRESS2_REQUIRED(7);

        private int index;
        AddressOptionEnum(int index) {
            this.index = index;
        }

        /**
         * Same lookup as the other enums; an unknown number yields null, and
         * updateAddressValidationMap stores that null in the option list as is.
         */
        public static AddressOptionEnum getOption(int option) {
            for (AddressOptionEnum e : values()) {
                if (option == e.index) {
                    return e;
                }
            }
            return null;
        }
    }

    // Client Address Correction Data
    public class AddressProcess {
        /**
         * Value of addressValidationMap, keyed by a footnote code exactly as handleSuccess cuts
         * it: two characters for DPV footnotes, or text ending in '#' for ordinary footnotes.
         */
        public AddressCorrectionActionEnum action;
        public ArrayList<AddressOptionEnum> options = new ArrayList<>();

        public AddressProcess(AddressCorrectionActionEnum a, ArrayList<AddressOptionEnum> fs) {
            action = a;
            options = fs;
        }
    }

    /**
     * Written only by attachAllocateAB, empty until its asynchronous reply arrives, and read
     * through getAddressValidationStr.
     */
    @Deprecated
    private String addressValidationStr = ""; // Client address validation str

    // Client address validation action-option map
    private HashMap<String, AddressProcess> addressValidationMap = new HashMap<>();

    // Client DPV Match Code Action-Result map
    private HashMap<String, DpvProcess> addressValidationDpvMap = new HashMap<>();

    // Origin address
    private ShippingAddress orgAddress = new ShippingAddress();

    // SmartyStreets validation address
    private ShippingAddress validationAddress = new ShippingAddress();;

    // Option map
    private HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> optionMap = new HashMap<>();

    // Verify activity debug dialog
    private String returnMessage = "";

    /**
     * Set by each getMultipleAddresses call; when false, the callback still parses and reports but
     * skips every Cart write.
     */
    private boolean needReportCartLog = true;



    /**
     * Builds one OkHttp client with the User-Agent interceptor first and the app-context
     * interceptor second, equal 30-second timeouts and the TLS 1.2 setup from JallaTorAPI, then
     * creates the Retrofit service used by every request.
     */
    private SmartyStreetsAPIHelper() {
        Interceptor requestInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                // Every request from this client carries a User-Agent made of a fixed prefix and
                // the app version from HttpHelper.
                request = request.newBuilder().addHeader("User-Agent", "FREEPRINT Android/"+ HttpHelper.getVersionName()).build();
                return chain.proceed(request);
            }
        };

        // Interceptors run in the order added, so AppContextInterceptor already sees the request
        // with the User-Agent header attached.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(requestInterceptor)
                .addInterceptor(new AppContextInterceptor(PurpleRainApp.getLastInstance()))
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        mSmartyStreetsService = getSmartyStreetsService(JallaTorAPI.enableTls12OnPreLollipop(okHttpClientBuilder).build());
    }

    /**
     * JsonConvertFactory is the only converter registered, so every response body goes through its
     * JSONObject parsing.
     */
    private ISmartyStreetsService getSmartyStreetsService(OkHttpClient okHttpClient){
        return new Retrofit.Builder()
                .addConverterFactory(new JsonConvertFactory())
                .client(okHttpClient)
                .baseUrl(Preference.urlServer(true))
                .build().create(ISmartyStreetsService.class);
    }

    /**
     * Takes JallaTorAPI's common query parameters and sets _method to the validation value from
     * Preference; these travel in the URL query, while the address fields travel in the form body.
     */
    private HashMap<String, String> getQueryMap() {
        HashMap<String, String> map = JallaTorAPI.getQueryMap();
        map.put("_method", Preference.urlSmartStreetValidate());
        return map;
    }

    private interface ISmartyStreetsService {
        /**
         * Form-encoded POST to the fixed /api/ path, with the query map on the URL and the field
         * map as the body; getMultipleAddresses is its only caller here.
         */
        @FormUrlEncoded
        @POST("/api/")
        Call<JSONObject> postRequest(@QueryMap HashMap<String, String> queryMap, @FieldMap HashMap<String, String> fieldMap);

        @GET("{path}")
        Call<JSONArray> getRequest(@Path("path") String path, @QueryMap HashMap<String, String> queryMap);
    }

    private static final class JsonConvertFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Returned for every requested type; it reads the whole body as a string and parses it
            // as a JSONObject. On a JSONException it logs and returns null, so a non-JSON success
            // body reaches onResponse as a null body, throws there, and ends in handleError with
            // the blank mode.
            return new Converter<ResponseBody, JSONObject>() {
                @Override
                public JSONObject convert(ResponseBody value) throws IOException {
                    try {
                        return new JSONObject(value.string());
                    } catch (JSONException e) {
                        ErrorLog.error(e.getLocalizedMessage());
                    }
                    return null;
                }
            };
        }
    }

    /**
     * The retry counter lives in the callback object and survives re-enqueueing, which gives
     * exactly one automatic retry per object; a second request that reuses the same object starts
     * with retry at 1 and gets none.
     */
    public static abstract class APICallBack implements Callback<JSONObject> {
        private int retry = 0;
        public abstract void onSuccess(VerifyMode verifyMode, Address2Mode address2Mode);
        public abstract void onFailed(JSONObject result);

        @Override
        public void onResponse(Call<JSONObject> call, retrofit2.Response<JSONObject> response) {
            // A 2xx reply is accepted only when its "result" equals "true" ignoring case;
            // otherwise result stays an empty array and the reply is reported as "Invalid
            // Address".
            if (response.isSuccessful()) {
                try {
                    JSONObject jsonResult = response.body();
                    JSONArray result = new JSONArray();
                    if (jsonResult.optString("result") != null && jsonResult.optString("result").compareToIgnoreCase("true") == 0) {
                        result = jsonResult.optJSONArray("ss_result");
                    }
                    // Null covers a missing or non-array ss_result; an empty array means no match
                    // was returned; both end as CORRECTIONS_MODE_BLANK.
                    if (result == null || result.length() == 0) {
                        handleError("Invalid Address", CORRECTIONS_MODE_BLANK, retry);
                    } else {
                        handleSuccess(result, retry);
                    }
                } catch (Exception e) {
                    handleError(e.getMessage(), CORRECTIONS_MODE_BLANK, retry);
                }
            } else {
                // A Retrofit Call can run only once, so the retry enqueues a clone with this same
                // callback; the second non-2xx reply gives up with an empty message and
                // CORRECTIONS_MODE_FAILURE.
                if (retry == 0) {
                    retry++;
                    if (call != null) {
                        call.clone().enqueue(this);
                    }
                } else {
                    handleError("", CORRECTIONS_MODE_FAILURE, retry);
                }
            }
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            // Transport failures follow the same one-retry rule; after it, the throwable's message
            // becomes the failure message.
            if (retry == 0) {
                retry++;
                if (call != null) {
                    call.clone().enqueue(this);
                }
            }  else {
                handleError(t.getMessage(), CORRECTIONS_MODE_FAILURE, retry);
            }
        }

        /**
         * Builds the JSON passed to onFailed. When the device is offline, the localized network
         * error text replaces the given message; both branches set the network-error flag. If
         * building the JSON throws, an empty object is still passed on, so onFailed runs on every
         * error path.
         */
        private void handleError(String message, int correctionsMode, int retry) {
            JSONObject jsonResult = new JSONObject();
            try {
                if (! BrowserInfo.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                    // No network
                    JSONObject result = new JSONObject();
                    result.put(HttpHelper.KEY_RESULT, false);
                    result.put(HttpHelper.KEY_NETWORK_ERROR, true); // This means this error is network error
                    String networkError = AppResources.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                    result.put(HttpHelper.KEY_MESSAGE, networkError);
                    result.put(HttpHelper.KEY_REASON,networkError);

                    jsonResult = result;
                } else {
                    // Server error
                    JSONObject result = new JSONObject();
                    result.put(HttpHelper.KEY_RESULT, false);
                    result.put(HttpHelper.KEY_NETWORK_ERROR, true); // This means this error is network error
                    result.put(HttpHelper.KEY_MESSAGE, message);
                    result.put(HttpHelper.KEY_REASON,message);

                    jsonResult = result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Saved so showDebugDialog can show why validation failed; the corrections mode
            // reaches the Cart only when the request asked for Cart logging.
            getsInstance().setReturnMessage(jsonResult.optString(HttpHelper.KEY_MESSAGE));
            if (SmartyStreetsAPIHelper.getsInstance().needReportCartLog) {
                Cart.getInstance().setCrrectionsMode(correctionsMode);
            }
            onFailed(jsonResult);
        }

        /**
         * Runs once per element of the result array and calls onSuccess for each one. For every
         * element it rebuilds the corrected address, collects footnote actions, settles VerifyMode
         * and Address2Mode, applies the DPV table override, marks error fields, then records
         * everything on the shared instance and optionally on the Cart.
         */
        private void handleSuccess(JSONArray result, int retry) {
            ShippingAddress orgAddress = getsInstance().getOrgAddress();
            // The stored original address must be non-null with a non-null address2;
            // getMultipleAddresses only sends a request after storing a non-null address.
            boolean orgAddress2Filled = !orgAddress.address2.isEmpty();
            // The copy becomes the corrected address and is overwritten field by field below, so
            // the stored original is left as the user entered it.
            getsInstance().setValidationAddress(orgAddress.copy());
            ShippingAddress vAddress = getsInstance().getValidationAddress();

            // Sends the raw response and the user's address to the server before any parsing,
            // unless the developer preference turns logging off.
            writeLogToServer(result, orgAddress);

            for (int i = 0; i < result.length(); i ++) {
                JSONObject element = result.optJSONObject(i);
                JSONObject components = element.optJSONObject("components");
                JSONObject analysis = element.optJSONObject("analysis");

                // checkNullString turns blanks and literal "null" text into an empty string and
                // trims the rest, so later code never has to handle null fields.
                vAddress.address1 = checkNullString(element.optString("deliveryLine1"));
                vAddress.address2 = checkNullString(element.optString("deliveryLine2"));
                String dpvMatchCode = checkNullString(analysis.optString("dpvMatchCode"));
                // With the business toggle on, when the user's address1 came back as deliveryLine2
                // on a Commercial, "Y" result, the lines are swapped: typed "100 Main St",
                // returned line1 a company name and line2 "100 Main St", gives address1 "100 Main
                // St" and the company name in address2.
                if (CartAddressStore.isIsToggleSsBusinessAddress() && orgAddress.address1.equals(vAddress.address2)) {
                    JSONObject metadata = element.optJSONObject("metadata");
                    if (metadata != null
                            && dpvMatchCode != null
                            && metadata.optString("rdi") != null
                            && metadata.optString("rdi").equals("Commercial")
                            && DPV_MATCH_CODE_Y.equals(dpvMatchCode)) {
                        vAddress.address1 = checkNullString(element.optString("deliveryLine2")); // Street Address
                        vAddress.address2 = checkNullString(element.optString("deliveryLine1")); // Company
                    }
                }
                vAddress.state = checkNullString(components.optString("stateAbbreviation"));
                vAddress.city = checkNullString(components.optString("cityName"));
                String zipcode = checkNullString(components.optString("zipcode"));
                String plus4Code = checkNullString(components.optString("plus4Code"));
                // A zip of "12345" with plus4Code "6789" gives "12345-6789"; an empty plus4Code
                // leaves "12345".
                vAddress.zipCode = zipcode + (plus4Code.isEmpty() ? "" : "-" + plus4Code);

                HashMap<String, AddressProcess> addressValidationMap = getsInstance().getAddressValidationMap(); // Validation option-action dictionary
                // Rebuilt for each element from both footnote strings; getValidationType reads it
                // later when a DPV entry says JUDGE.
                getsInstance().allFootNotesList = new ArrayList<>();
                // Holds matching table entries in the order DPV footnotes then ordinary footnotes,
                // each in string order; that order matters because later error-message entries
                // replace address2Mode.
                ArrayList<AddressProcess> addrList = new ArrayList<>(); // Sorted validation process list
                // Sort element order by DPV Footnotes
                String dpvFootnotes = checkNullString(analysis.optString("dpvFootnotes"));
                getsInstance().setDpvFootnotes(dpvFootnotes);
                try {
                    // Takes two characters at each odd index: "XXYY" yields "XX" then "YY". An
                    // odd-length string such as "XXY" drops the trailing "Y"; an empty string adds
                    // nothing.
                    for (int m = 0; m < dpvFootnotes.length(); m ++) {
                        if (m % 2 == 1) {
                            // The length of each DPV footNote is always 2
                            String footnote = dpvFootnotes.substring(m - 1, m + 1); // Get previous 2 char
                            getsInstance().allFootNotesList.add(footnote);
                            AddressProcess process = addressValidationMap.get(footnote);
                            if (process != null) {
                                addrList.add(process);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sort element order by Footnotes
                String footNotes = checkNullString(analysis.optString("footnotes"));
                getsInstance().setFootNotes(footNotes);
                try {
                    // "P1#Q2#" splits into "P1" and "Q2", and the '#' is put back to form the keys
                    // "P1#" and "Q2#". An empty footnotes string splits into one empty piece, so
                    // the key "#" is still added to allFootNotesList.
                    String[] fNotesArray = footNotes.split("#");
                    for (String footnoteItem : fNotesArray) {
                        String footnote = footnoteItem + "#"; // Add '#' back
                        getsInstance().allFootNotesList.add(footnote);
                        AddressProcess process = addressValidationMap.get(footnote);
                        if (process != null) {
                            addrList.add(process);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sort element finished
                getsInstance().setDpvMatchCode(dpvMatchCode);

                // Default value
                VerifyMode vMode = VerifyMode.CORRECT_ADDRESS;
                Address2Mode address2Mode = Address2Mode.NORMAL_ADDRESS2;
                // This is the shared map, changed in place: the notice and error lists are
                // replaced for each element and later read by the UI through getOptionMap, while
                // the silent and ignore lists stay local and only feed handleCorrectionsMode.
                HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> optionMap = getsInstance().optionMap;
                ArrayList<AddressOptionEnum> silentlyArrayList = new ArrayList<>();
                ArrayList<AddressOptionEnum> ignoreArrayList = new ArrayList<>();
                ArrayList<AddressOptionEnum> correctArrayList = new ArrayList<>();
                ArrayList<AddressOptionEnum> errorArrayList = new ArrayList<>();
                optionMap.put(AddressCorrectionActionEnum.CORRECT_AND_NOTICE, correctArrayList);
                optionMap.put(AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE, errorArrayList);

                for (AddressProcess ap : addrList) {
                    // Check orgAddress2 filled first
                    if (! orgAddress2Filled && ap.options.contains(AddressOptionEnum.OPTION_INDEX_ADDRESS2_EXISTING)) {
                        if (ap.options.size() == 1) {
                            continue;
                        } else {
                            // Works on a copy because ap comes from addressValidationMap; removing
                            // from it directly would change the table for every later validation.
                            ap = getsInstance().new AddressProcess(ap.action, new ArrayList<>(ap.options));
                            ap.options.remove(AddressOptionEnum.OPTION_INDEX_ADDRESS2_EXISTING);
                        }
                    }
                    // Check action one by one order by DPV Footnotes and Footnotes
                    switch (ap.action) {
                        case CORRECT_AND_NOTICE:
                            handleOptions(correctArrayList, ap.options);
                            break;
                        case CORRECT_ERROR_MESSAGE:
                            // Any error-message entry moves the mode to UPDATE_ADDRESS, and its
                            // handleOptions result replaces address2Mode, so the last such entry
                            // wins: NEED_ADDRESS2 from an earlier entry is lost if a later one
                            // returns NORMAL_ADDRESS2.
                            vMode = VerifyMode.UPDATE_ADDRESS;
                            address2Mode = handleOptions(errorArrayList, ap.options);
                            break;
                        case CORRECT_SILENTLY:
                            handleOptions(silentlyArrayList, ap.options);
                            break;
                        case CORRECT_IGNORE:
                            handleOptions(ignoreArrayList, ap.options);
                            break;
                        case CORRECT_ERROR_MESSAGE_LOOP:
                            vMode = VerifyMode.UPDATE_ADDRESS;
                            address2Mode = handleOptions(errorArrayList, ap.options);
                            // Read by callers through isNeedLoopForNoChange; loopValidateAddress
                            // clears it before each new request.
                            SmartyStreetsAPIHelper.getsInstance().setNeedLoopForNoChange(true);
                            break;
                    }
                }
                // A field that is both noticed and in error counts only as noticed: notice [CITY]
                // with error [CITY, ZIPCODE] leaves error [ZIPCODE]. The lists read from optionMap
                // below are these same two lists.
                errorArrayList.removeAll(correctArrayList);
                switch (vMode) {
                    case CORRECT_ADDRESS:
                        // No error-message entry but at least one notice turns a plain correction
                        // into VERIFY_ADDRESS; with neither, the mode stays CORRECT_ADDRESS.
                        if (optionMap.get(AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE).size() == 0 && optionMap.get(AddressCorrectionActionEnum.CORRECT_AND_NOTICE).size() > 0) {
                            vMode = VerifyMode.VERIFY_ADDRESS;
                        }
                        break;
                    case UPDATE_ADDRESS:
                        // Errors together with notices become UPDATE_ADDRESS_MISSING.
                        if (optionMap.get(AddressCorrectionActionEnum.CORRECT_AND_NOTICE).size() > 0) {
                            vMode = VerifyMode.UPDATE_ADDRESS_MISSING;
                        }
                        // Set popup flag if Address2 doesn't pass and in other option
                        if (address2Mode == Address2Mode.NEED_ADDRESS2 && optionMap.get(AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE).size() == 1) {
                            address2Mode = Address2Mode.NEED_ADDRESS2_NO_OTHER_ERROR;
                        }
                        break;
                }
                // Get DPV result
                ValidationTypeEnum validationResult = getsInstance().getValidationType(dpvMatchCode);
                switch (validationResult) {
                    case TYPE_DPV_PASS:
                        vMode = VerifyMode.CORRECT_ADDRESS;
                        break;
                    case TYPE_DPV_LOOP:
                        break;
                    case TYPE_FOOT_NOTE:
                        break;
                }

                // Add error field if dpvMatchCode is empty
                if (TextUtils.isEmpty(dpvMatchCode)) {
                    addErrorFields(
                            errorArrayList,
                            TextUtils.isEmpty(orgAddress.address2) ?
                                    new AddressOptionEnum[]{
                                            AddressOptionEnum.OPTION_INDEX_ADDRESS1,
                                            AddressOptionEnum.OPTION_INDEX_CITY,
                                            AddressOptionEnum.OPTION_INDEX_STATE,
                                            AddressOptionEnum.OPTION_INDEX_ZIPCODE} :
                                    new AddressOptionEnum[]{
                                            AddressOptionEnum.OPTION_INDEX_ADDRESS1,
                                            AddressOptionEnum.OPTION_INDEX_ADDRESS2,
                                            AddressOptionEnum.OPTION_INDEX_CITY,
                                            AddressOptionEnum.OPTION_INDEX_STATE,
                                            AddressOptionEnum.OPTION_INDEX_ZIPCODE});
                }

                // Move secondaryDesignator or secondaryNumber to address2 when dpvMatchCode is "S" and address2 is empty
                if (DPV_MATCH_CODE_S.equals(dpvMatchCode) && TextUtils.isEmpty(vAddress.address2)) {
                    if ((!components.isNull("secondaryDesignator") && !TextUtils.isEmpty(components.optString("secondaryDesignator"))) || (!components.isNull("secondaryNumber") && !TextUtils.isEmpty(components.optString("secondaryNumber")))) {
                        if (TextUtils.isEmpty(components.optString("secondaryDesignator"))) {
                            vAddress.address2 = checkNullString(components.optString("secondaryNumber"));
                        } else if (TextUtils.isEmpty(components.optString("secondaryNumber"))) {
                            vAddress.address2 = checkNullString(components.optString("secondaryDesignator"));
                        } else {
                            String secondaryDesignator = components.optString("secondaryDesignator");
                            String secondaryNumber = components.optString("secondaryNumber");
                            // Both parts present joins them with a space, for example "Apt" and
                            // "4" give "Apt 4"; with one part present, that part alone is used.
                            vAddress.address2 = checkNullString(secondaryDesignator) + " " + checkNullString(secondaryNumber);
                        }
                    }
                    if (!TextUtils.isEmpty(vAddress.address2)) {
                        vAddress.address2 = vAddress.address2.trim();
                        // Removes every occurrence of the new address2 from address1 and trims:
                        // "100 Main St Apt 4" with address2 "Apt 4" becomes "100 Main St".
                        vAddress.address1 = vAddress.address1.replace(vAddress.address2, "");
                        vAddress.address1 = vAddress.address1.trim();
                    }
                    // Add address2 error field
                    addErrorFields(errorArrayList, new AddressOptionEnum[]{AddressOptionEnum.OPTION_INDEX_ADDRESS2});
                }

                // Sends one tracking call per element with the final mode, before the state below
                // is recorded.
                sendValidationTracking(vMode);

                getsInstance().setOptionMap(optionMap);
                // Debug text made of the three codes and the corrected address; showDebugDialog
                // shows it once and then clears it.
                String returnMessage = "dpvMatchCode : " + getsInstance().getDpvMatchCode() + "\n"
                        + "dpvFootnotes : " + getsInstance().getDpvFootnotes() + "\n"
                        + "footnotes : " + getsInstance().getFootNotes() + "\n"
                        + "\n" + getsInstance().getValidationAddress().toAddressString();
                getsInstance().setReturnMessage(returnMessage);

                // Records the error fields, both addresses, footnotes, match code and corrections
                // mode on the Cart only for requests that asked for it.
                if (getsInstance().needReportCartLog) {
                    Cart.getInstance().setErrorFields(handleErrorFields(errorArrayList));
                    Cart.getInstance().setOrignalAddress(getsInstance().getOrgAddress());
                    Cart.getInstance().setCorrectedAddress(getsInstance().getValidationAddress());
                    Cart.getInstance().setFootNotes(getsInstance().getFootNotes());
                    Cart.getInstance().setDpvFootNotes(getsInstance().getDpvFootnotes());
                    Cart.getInstance().setDevMatchMode(getsInstance().getDpvMatchCode());
                    Cart.getInstance().setCrrectionsMode(handleCorrectionsMode(vMode, silentlyArrayList, ignoreArrayList));
                }
                onSuccess(vMode, address2Mode);
            }
        }

        /**
         * Sends "0" only when the mode is an update mode and the stored match code is not "Y";
         * every other case sends "1". Replies are only logged.
         */
        private void sendValidationTracking(VerifyMode verifyMode) {
            switch (verifyMode) {
                case UPDATE_ADDRESS:
                case UPDATE_ADDRESS_MISSING: {
                    if (DPV_MATCH_CODE_Y.equals(getsInstance().getDpvMatchCode())) {
                        // Address accepted
                        JallaTorAPI.getsInstance().trackingAddressValidation("1", new JallaTorAPI.APICallBack() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                DebugLog.e("trackingAddressValidation", "Success");
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                DebugLog.e("trackingAddressValidation", "Failed");
                            }
                        });
                    } else {
                        // Address not accepted
                        JallaTorAPI.getsInstance().trackingAddressValidation("0", new JallaTorAPI.APICallBack() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                DebugLog.e("trackingAddressValidation", "Success");
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                DebugLog.e("trackingAddressValidation", "Failed");
                            }
                        });
                    }
                    break;
                }
                default: {
                    // Address accepted
                    JallaTorAPI.getsInstance().trackingAddressValidation("1", new JallaTorAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            DebugLog.e("trackingAddressValidation", "Success");
                        }

                        @Override
                        public void onFailed(JSONObject result) {
                            DebugLog.e("trackingAddressValidation", "Failed");
                        }
                    });
                    break;
                }
            }
        }

        /**
         * Appends each option not already present, keeping order and never adding duplicates.
         */
        private void addErrorFields(ArrayList<AddressOptionEnum> errorArrayList, AddressOptionEnum[] addressOptionEnumArray) {
            for (int i = 0; i < addressOptionEnumArray.length; i ++) {
                if (! errorArrayList.contains(addressOptionEnumArray[i])) {
                    errorArrayList.add(addressOptionEnumArray[i]);
                }
            }
        }

        /**
         * Turns error options into the field names the Cart log expects; all three address2
         * options map to "address2" and NAN adds nothing.
         */
        private JSONArray handleErrorFields(ArrayList<AddressOptionEnum> errorArrayList) {
            JSONArray jsonArray = new JSONArray();
            for (AddressOptionEnum option : errorArrayList) {
                switch (option) {
                    case OPTION_INDEX_ADDRESS1:
                        jsonArray.put("address1");
                        break;
                    case OPTION_INDEX_ADDRESS2:
                    case OPTION_INDEX_ADDRESS2_EXISTING:
                    case OPTION_INDEX_ADDRESS2_REQUIRED:
                        jsonArray.put("address2");
                        break;
                    case OPTION_INDEX_CITY:
                        jsonArray.put("city");
                        break;
                    case OPTION_INDEX_STATE:
                        jsonArray.put("state");
                        break;
                    case OPTION_INDEX_ZIPCODE:
                        jsonArray.put("zipCode");
                        break;
                    case OPTION_INDEX_NAN:
                        break;
                }
            }

            return jsonArray;
        }

        /**
         * CORRECT_ADDRESS gives 0, or 1 when any silent or ignore option was collected; both
         * update modes give 3; VERIFY_ADDRESS gives 2; any other mode gives -1.
         */
        private int handleCorrectionsMode(VerifyMode verifyMode, ArrayList<AddressOptionEnum> silentlyArrayList, ArrayList<AddressOptionEnum> ignoreArrayList) {
            int mode;
            switch (verifyMode) {
                case CORRECT_ADDRESS: {
                    if (silentlyArrayList.size() == 0 && ignoreArrayList.size() == 0) {
                        mode = CORRECTIONS_MODE_CORRECT;
                    } else {
                        mode = CORRECTIONS_MODE_SILENTLY_AND_IGNORE;
                    }
                    break;
                }
                case UPDATE_ADDRESS:
                case UPDATE_ADDRESS_MISSING: {
                    mode = CORRECTIONS_MODE_UPDATE;
                    break;
                }
                case VERIFY_ADDRESS:
                    mode = CORRECTIONS_MODE_VERIFY;
                    break;
                default:
                    mode = -1;
                    break;
            }

            return mode;
        }

        /**
         * Copies each source option into the destination without duplicates, converting both
         * address2 variants to plain ADDRESS2 and skipping NAN. Returns NEED_ADDRESS2 when any
         * source option was ADDRESS2_REQUIRED, otherwise NORMAL_ADDRESS2.
         */
        private Address2Mode handleOptions(ArrayList<AddressOptionEnum> dstOptionArrayList, ArrayList<AddressOptionEnum> srcOptionArrayList) {
            Address2Mode address2Mode = Address2Mode.NORMAL_ADDRESS2;
            for (AddressOptionEnum addressOption : srcOptionArrayList) {
                switch (addressOption) {
                    case OPTION_INDEX_ADDRESS2_EXISTING:
                        addressOption = AddressOptionEnum.OPTION_INDEX_ADDRESS2;
                        break;
                    case OPTION_INDEX_ADDRESS2_REQUIRED:
                        addressOption = AddressOptionEnum.OPTION_INDEX_ADDRESS2;
                        address2Mode = Address2Mode.NEED_ADDRESS2;
                        break;
                    case OPTION_INDEX_NAN:
                        continue;
                    default:
                        break;
                }
                if (! dstOptionArrayList.contains(addressOption)) {
                    dstOptionArrayList.add(addressOption);
                }
            }

            return address2Mode;
        }
    }

    /**
     * Null, empty, and "null" in any letter case all give ""; other text is trimmed, so " Apt 4 "
     * gives "Apt 4" and a string of only spaces gives "".
     */
    private static String checkNullString(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        } else if (str.equalsIgnoreCase("NULL")) {
            return "";
        }
        return str.trim();
    }

    /**
     * Enabled unless the developer preference is set to false; the user address is sent as
     * exported JSON, or as its toString text when export returns null.
     */
    private static void writeLogToServer(JSONArray ssJsonArray, ShippingAddress inputAddress) {
        if (!AppPreferences.instance().getBoolean(DeveloperPreferences.writeSmartyStreetsLog, true)) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        JSONObject value = inputAddress.jsonExport();
        params.put("user_address", (value == null) ? inputAddress.toString() : value.toString());
        params.put("ss_response", ssJsonArray.toString());

        JallaTorAPI.getsInstance().writeSmartystreetsLog(params, new JallaTorAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                DebugLog.d("writeSmartystreetsLog", "onSuccess: " + (result == null ? "" : result.toString()));
            }

            @Override
            public void onFailed(JSONObject result) {
                DebugLog.d("writeSmartystreetsLog", "onFailed: " + (result == null ? "" : result.toString()));
            }
        });
    }

    /**
     * A null address sends a tracking event, clears the stored original and returns without
     * calling the callback, so the caller gets neither onSuccess nor onFailed. Otherwise the given
     * object itself becomes the original address that handleSuccess reads.
     */
    public void getMultipleAddresses(ShippingAddress address, boolean needReportCartLog, APICallBack callBack) {
        if (address == null) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SmartyStreetsAPI", "addressData==null", Preference.getInstallID(), 1L);
            setOrgAddress(null);
            return;
        }

        // Init variable
        setOrgAddress(address);
        this.needReportCartLog = needReportCartLog;

        HashMap<String, String> params = getQueryMap();
        HashMap<String, String> fieldMaps = new HashMap<>();
        try {
            // An exception while filling the fields is printed and the request is still sent with
            // whatever fields were added.
            fieldMaps.put("address1", address.address1);
            fieldMaps.put("address2", address.address2);
            fieldMaps.put("city", address.city);
            fieldMaps.put("state", address.state);
            fieldMaps.put("zipcode", address.zipCode);
            fieldMaps.put("match", "invalid");
            fieldMaps.put("candidates", String.valueOf(CANDIDATES));
            // Adds the session key to the body when JallaTorAPI has one.
            JallaTorAPI.addSessionKeyIfHave(fieldMaps);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.needReportCartLog) {
                // Writes the original address and mode 0 to the Cart before sending, so a request
                // that later fails still leaves the address logged, with handleError replacing the
                // mode.
                Cart.getInstance().setOrignalAddress(SmartyStreetsAPIHelper.getsInstance().getOrgAddress());
                Cart.getInstance().setCrrectionsMode(0);
            }

            Call<JSONObject> call = mSmartyStreetsService.postRequest(params, fieldMaps);
            if (call != null) {
                call.enqueue(callBack);
            }
        } catch (Exception e) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SmartyStreetsAPI", "Exception", Preference.getInstallID() + "-" + e.getMessage(), 1L);
            e.printStackTrace();
        }
    }

    /**
     * Replaces the footnote table from a JSON object whose keys are footnote codes and whose
     * values carry "action" and an "opt_idx" number array. Entries that are not objects are
     * skipped; a missing opt_idx throws and stops the loop, keeping the entries already added;
     * null data leaves the table empty.
     */
    public void updateAddressValidationMap(JSONObject data) {
        if (addressValidationMap == null) {
            addressValidationMap = new HashMap<>();
        } else {
            addressValidationMap.clear();
        }
        try {
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject value = data.optJSONObject(key);
                if (value == null) {
                    continue;
                }
                AddressCorrectionActionEnum action = AddressCorrectionActionEnum.getAction(value.optInt("action"));
                JSONArray ss_options = value.optJSONArray("opt_idx");
                ArrayList<AddressOptionEnum> options = new ArrayList<>();
                for (int i = 0; i < ss_options.length(); i ++) {
                    options.add(AddressOptionEnum.getOption(ss_options.optInt(i)));
                }
                AddressProcess p = new AddressProcess(action, options);
                addressValidationMap.put(key, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the DPV table: each key is a match code or "[blank]", and each value has an
     * "action" and an "opt_idx" array of objects with their own "action" and a "field" array of
     * footnote codes. A parsing exception stops the loop and keeps what was added so far.
     */
    public void updateAddressValidationDpvMap(JSONObject data) {
        if (addressValidationDpvMap == null) {
            addressValidationDpvMap = new HashMap<>();
        } else {
            addressValidationDpvMap.clear();
        }
        try {
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject value = data.optJSONObject(key);
                if (value == null) {
                    continue;
                }
                DpvMatchCodeActionEnum action = DpvMatchCodeActionEnum.getAction(value.optInt("action"));
                JSONArray ss_options = value.optJSONArray("opt_idx");
                ArrayList<DpvField> options = new ArrayList<>();
                for (int i = 0; i < ss_options.length(); i ++) {
                    JSONObject ss_fields = ss_options.optJSONObject(i);
                    DpvMatchCodeActionEnum ac = DpvMatchCodeActionEnum.getAction(ss_fields.optInt("action"));
                    ArrayList<String> fields = new ArrayList<>();
                    JSONArray ss_field = ss_fields.optJSONArray("field");
                    for (int j = 0; j < ss_field.length(); j ++) {
                        fields.add(ss_field.optString(j));
                    }
                    DpvField f = new DpvField(fields, ac);
                    options.add(f);
                }
                DpvProcess p = new DpvProcess(action, options);
                addressValidationDpvMap.put(key, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows only when the ShowAddressDebugDialog preference is on, the activity exists and there
     * is a message; the message is cleared afterwards, so each result is shown at most once.
     */
    public void showDebugDialog(Activity activity) {
        if (!PreferenceStore.instance().getBoolean("ShowAddressDebugDialog", false) || activity == null || getReturnMessage().isEmpty()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Address Debug Value")
                .setMessage(getReturnMessage())
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true).create().show();
        setReturnMessage("");
    }

    /**
     * Sends the A/B tracking event and ignores the reply.
     */
    public void trackAddressVerificationAB(String campaignID, String eventID, String isOverlayed) {
        JallaTorAPI.getsInstance().trackAddressVerificationAB(campaignID, eventID, isOverlayed, new JallaTorAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onFailed(JSONObject result) {
            }
        });
    }

    /**
     * Sets addressValidationStr to "" first; it stays "" while the allocation request runs and
     * after a failed reply, becomes the server's "ab" value on success, and becomes "default"
     * straight away when checkConditions fails.
     */
    @Deprecated
    public void attachAllocateAB() {
        // Reset
        addressValidationStr = "";

        // Check
        if (checkConditions()) {
            JallaTorAPI.getsInstance().getAllocteAB(ALLOCATE_AB_CAMPAIGN_ID, new JallaTorAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject result) {
                    addressValidationStr = result.optString("ab");
                    DebugLog.d(TAG, "ADDRESS VALIDATION: " + addressValidationStr);
                }

                @Override
                public void onFailed(JSONObject result) {
                    DebugLog.d(TAG + " - getAllocteAB()", result.optString("message"));
                }
            });
        } else {
            addressValidationStr = ADDRESS_VALIDATION_DEFAULT;
        }
    }

    /**
     * Checks in order that the user is new, that the cart holds only single 4x6 prints with at
     * most ten in total, and that a promo overlay is pending; the first failed check is logged and
     * returns false.
     */
    @Deprecated
    private boolean checkConditions() {
        // 1. Is first order
        boolean isFirsrOrder = !Account.isReturningUser();
        if (!isFirsrOrder) {
            DebugLog.d(TAG, "Check fail - Not first order");
            return false;
        }
        // 2. Every item is consist of one 4x6 prints
        int fourXsixCount = 0;
        // Any size other than 4x6 with a count above zero fails, and any 4x6 count above one on
        // one item fails, so sizes with zero count do not matter.
        for (CartItem item: Cart.getInstance().getItems()) {
            for (String size: item.getSizeKeys()) {
                if (TextUtils.equals("4x6", size)) {
                    if (item.getSizeCount(size) > 1) {
                        DebugLog.d(TAG, "Check fail - Not only one 4x6 print for every item");
                        return false;
                    }
                    fourXsixCount += item.getSizeCount(size);
                    if (fourXsixCount > MAX_4_6_PRINTS_COUNT) {
                        DebugLog.d(TAG, "Check fail - " + fourXsixCount + "/" + MAX_4_6_PRINTS_COUNT);
                        return false;
                    }
                } else {
                    if (item.getSizeCount(size) > 0) {
                        DebugLog.d(TAG, "Check fail - Not only 4x6 prints");
                        return false;
                    }
                }
            }
        }
        // 3. PO Promo code is pending
        if (!isShowPromoOverlay()) {
            DebugLog.d(TAG, "Check fail - No first-launch PO promo code pending in client");
            return false;
        }

        return true;
    }

    public enum ValidationTypeEnum {
        TYPE_DPV_PASS, TYPE_DPV_LOOP, TYPE_FOOT_NOTE;
    }
    /**
     * An empty or missing DPV table and a match code with no entry both give TYPE_FOOT_NOTE, which
     * leaves the footnote-based mode in charge; entries with PASS or LOOP decide directly.
     */
    public ValidationTypeEnum getValidationType(String dpvMatchCode) {
        if (addressValidationDpvMap == null || addressValidationDpvMap.isEmpty()) {
            // Return Footnote type if Client DPV Match Code & Action is not available
            return ValidationTypeEnum.TYPE_FOOT_NOTE;
        }

        // An empty match code is looked up under "[blank]", so the server table can give blank
        // results their own action.
        if (TextUtils.isEmpty(dpvMatchCode)) {
            dpvMatchCode = "[blank]"; // Key used for a blank match code
        }

        DpvProcess process = addressValidationDpvMap.get(dpvMatchCode);
        if (process == null) {
            return ValidationTypeEnum.TYPE_FOOT_NOTE;
        }
        DpvMatchCodeActionEnum action = process.action;
        ArrayList<DpvField> options = process.options;

        switch (action) {
            case ACTION_INDEX_LOOP:
                return ValidationTypeEnum.TYPE_DPV_LOOP;
            case ACTION_INDEX_PASS:
                return ValidationTypeEnum.TYPE_DPV_PASS;
            // The first option whose footnote list is fully contained in allFootNotesList decides,
            // in configured order. An empty list always matches. Options whose own action is JUDGE
            // or null are passed over. If nothing decides, the footnotes decide.
            case ACTION_INDEX_JUDGE:
                // Judge by fields
                try {
                    for (DpvField field : options) {
                        if (allFootNotesList.containsAll(field.fields)) {
                            switch (field.action) {
                                case ACTION_INDEX_LOOP:
                                    return ValidationTypeEnum.TYPE_DPV_LOOP;
                                case ACTION_INDEX_PASS:
                                    return ValidationTypeEnum.TYPE_DPV_PASS;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ValidationTypeEnum.TYPE_FOOT_NOTE;
        }

        return ValidationTypeEnum.TYPE_DPV_PASS;
    }

    /**
     * Returns false when this launch's overlay was already shown and has not expired, or when a
     * promo code is active without a pending deep link; otherwise it is true only if the overlay
     * is active and has not been applied to this order or this launch.
     */
    @Deprecated
    public boolean isShowPromoOverlay() {
        // 1. Don't show it again, if it appears first-launch in this order
        if (DeepLinkManager.sharedController().isOverrideNewUser()) {
            boolean hasLaunchedOverlay = DeepLinkManager.sharedController().isLaunchedOverlayExisted(DeepLinkManager.sharedController().getOverlayUrl());
            boolean isOverlayUrlExpired = DeepLinkManager.sharedController().isOverlayExpired();
            if (!isOverlayUrlExpired && hasLaunchedOverlay) {
                return false;
            }
        }

        // 2. No active PO promo code has been found manually or by sessionKey or verified
        boolean hasActiveCampaign = DeepLinkManager.sharedController().hasPromoCode();
        boolean hasActivePOCampaign = PromoCodeController.sharedController().isAvailable();
        if (hasActiveCampaign || hasActivePOCampaign) {
            if (!DeepLinkManager.sharedController().isToDeepLink()) {
                return false;
            }
        }

        // 3. PO Promo code is pending
        return PromoOverlayController.getInstance().isActiveForApply()
                && !PromoOverlayController.getInstance().hasAppliedCurrentPromoOverlay()
                && !PromoOverlayController.getInstance().hasAppliedPromoOverlayOnCurrentLaunch();
    }

    /**
     * Called by leaveLoopValidation to let the caller go on once no further validation is needed
     * or the request failed.
     */
    public interface IAfterValidationOperation {
        void handleContinueOperation();
    }

    /**
     * Dismisses only a dialog that is still showing and swallows exceptions, so a closed activity
     * does not break the callbacks.
     */
    private void dismissProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores each non-empty field of the address in PreferenceStore; empty fields keep whatever
     * value was stored before. Exceptions are printed and reported through ErrorLog.
     */
    private void refreshAddress(ShippingAddress address) {
        if (address == null) {
            return;
        }
        try {
            if (! TextUtils.isEmpty(address.firstName)) {
                PreferenceStore.instance().putString("shippingaddress_first_name", address.firstName);
            }
            if (! TextUtils.isEmpty(address.lastName)) {
                PreferenceStore.instance().putString("shippingaddress_last_name", address.lastName);
            }
            if (! TextUtils.isEmpty(address.address1)) {
                PreferenceStore.instance().putString("shippingaddress_address_line1", address.address1);
            }
            if (! TextUtils.isEmpty(address.address2)) {
                PreferenceStore.instance().putString("shippingaddress_address_line2", address.address2);
            }
            if (! TextUtils.isEmpty(address.city)) {
                PreferenceStore.instance().putString("shippingaddress_city", address.city);
            }
            if (! TextUtils.isEmpty(address.county)) {
                PreferenceStore.instance().putString("shippingaddress_county", address.county);
            }
            if (! TextUtils.isEmpty(address.state)) {
                PreferenceStore.instance().putString("shippingaddress_state", address.state);
            }
            if (! TextUtils.isEmpty(address.zipCode)) {
                PreferenceStore.instance().putString("shippingaddress_zipcode", address.zipCode);
            }
            if (! TextUtils.isEmpty(address.phone)) {
                PreferenceStore.instance().putString("shippingaddress_phone", address.phone);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLog.sendExceptionToGA(e);
        }
    }

    @Deprecated
    public String getAddressValidationStr() {
        return addressValidationStr;
    }

    public HashMap<String, AddressProcess> getAddressValidationMap() {
        return addressValidationMap;
    }

    public ShippingAddress getOrgAddress() {
        return orgAddress;
    }

    public ShippingAddress getValidationAddress() {
        return validationAddress;
    }

    public HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> getOptionMap() {
        return optionMap;
    }

    /**
     * Stores the reference itself, so changes to the caller's object later also show in
     * getOrgAddress.
     */
    private void setOrgAddress(ShippingAddress inputData) {
        this.orgAddress = inputData;
    }

    private void setValidationAddress(ShippingAddress inputData) {
        this.validationAddress = inputData;
    }

    private void setOptionMap(HashMap<AddressCorrectionActionEnum, ArrayList<AddressOptionEnum>> inputData) {
        this.optionMap = inputData;
    }

    private String dpvFootnotes;
    public String getDpvFootnotes() {
        return dpvFootnotes;
    }
    private void setDpvFootnotes(String dpvFootnotes) {
        this.dpvFootnotes = dpvFootnotes;
    }

    private String footNotes;
    private String getFootNotes() {
        return footNotes;
    }
    private void setFootNotes(String footNotes) {
        this.footNotes = footNotes;
    }

    private String dpvMatchCode;
    public String getDpvMatchCode() {
        return dpvMatchCode;
    }
    private void setDpvMatchCode(String dpvMatchCode) {
        this.dpvMatchCode = dpvMatchCode;
    }

    /**
     * Every two-character DPV footnote and '#'-ended footnote of the current element; JUDGE
     * entries in getValidationType test their field lists against it.
     */
    private ArrayList<String> allFootNotesList = new ArrayList<>();

    public String getReturnMessage() {
        return returnMessage;
    }
    private void setReturnMessage(String message) {
        returnMessage = message;
    }

    public boolean isNeedLoopForNoChange() {
        return needLoopForNoChange;
    }
    private void setNeedLoopForNoChange(boolean needLoopForNoChange) {
        this.needLoopForNoChange = needLoopForNoChange;
    }
    private void resetNeedLoopForNoChange() {
        setNeedLoopForNoChange(false);
    }

    private ProgressDialog mProgressDialog = null;
    /**
     * Counts successful validations in a row and is reset to 0 by leaveLoopValidation; it only
     * feeds the debug log.
     */
    private int loopCount = 0;
    private boolean needLoopForNoChange = false;
    /**
     * Decides from the match code of the last finished validation: true unless it is "Y",
     * including before any validation when the stored code is null.
     */
    public boolean needLoopValidate(ShippingAddress fbyShippingAddress) {
        return !DPV_MATCH_CODE_Y.equals(getDpvMatchCode());
    }
    /**
     * Returns quietly when any argument is null. When the last match code is already "Y" it
     * continues at once through iOperation; otherwise it clears the no-change flag, shows a
     * progress dialog and validates the address with Cart logging on.
     */
    public void loopValidateAddress(final Activity activity, final IAfterValidationOperation iOperation, final ShippingAddress fbyShippingAddress) {
        if (null == activity || null == iOperation || null == fbyShippingAddress) {
            DebugLog.d(TAG, "Activity: " + activity);
            DebugLog.d(TAG, "IAfterValidationOperation: " + iOperation);
            DebugLog.d(TAG, "FBYShippingAddress: " + fbyShippingAddress);
            return;
        }

        boolean needLoopValidate = needLoopValidate(fbyShippingAddress);
        if (!needLoopValidate) {
            leaveLoopValidation(iOperation);
            return;
        }

        // Reset the no-change loop flag
        resetNeedLoopForNoChange();

        try {
            // Show progress dialog
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setMessage(AppResources.getString(R.string.TXT_PAYMENT_PROCESSING));
            // The dialog can't be dismissed by the user. Both callbacks close it through
            // dismissProgressDialog.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Start loop
        SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(fbyShippingAddress, true, new APICallBack() {
            @Override
            public void onSuccess(VerifyMode mode, Address2Mode address2Mode) {
                dismissProgressDialog();
                switch (mode) {
                    // A clean correction is saved to preferences and the Cart and marked accepted;
                    // only a VerifyAddressActivity is moved on, and iOperation is not called on
                    // this path.
                    case CORRECT_ADDRESS:
                        refreshAddress(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
                        Cart.getInstance().putShippingAddress(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
                        Cart.getInstance().setCorrectedAccepted(true);
                        if (activity instanceof VerifyAddressActivity) {
                            ((VerifyAddressActivity)activity).gotoNext(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
                        }
                        break;
                    case UPDATE_ADDRESS:
                    case UPDATE_ADDRESS_MISSING:
                    case VERIFY_ADDRESS:
                    default:
                        // Every other mode opens VerifyAddressActivity for a result with request
                        // code 111, passing both modes and any jumpParam bundle from the current
                        // activity's intent.
                        final Intent intent =   new Intent();
                        Bundle bundle = activity.getIntent().getBundleExtra("jumpParam");
                        if(null != bundle) {
                            intent.putExtra("jumpParam", bundle);
                        }

                        intent.setClass(activity, VerifyAddressActivity.class);
                        intent.putExtra("VerifyAddressMode", mode);
                        intent.putExtra("Address2Mode", address2Mode);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivityForResult(intent, 111);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        break;
                }

                loopCount ++;
                DebugLog.d(TAG, "Loops: " + loopCount + "/" + LOOP_TOTAL);

            }

            @Override
            public void onFailed(JSONObject result) {
                // A failed request does not block the flow: the Cart gets a log note and the
                // caller continues through iOperation.
                dismissProgressDialog();
                Cart.getInstance().addAdditionaAddressLog("normalGoNext-onFailed");
                leaveLoopValidation(iOperation);
            }
        });
    }

    /**
     * Runs the continuation first, then resets loopCount so the next validation starts counting
     * from zero.
     */
    private void leaveLoopValidation(IAfterValidationOperation iOperation) {
        if (null != iOperation) {
            iOperation.handleContinueOperation();
        }
        loopCount = 0;
        DebugLog.d(TAG, "leave loop validation");
    }

}
