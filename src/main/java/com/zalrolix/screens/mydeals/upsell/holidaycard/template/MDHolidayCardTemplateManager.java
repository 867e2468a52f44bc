/*
 * A process-wide singleton that fetches holiday designs from the server. It keeps greeting card
 * and address label designs in insertion-ordered maps keyed by template id, and passes the stamp
 * array to InkStampTemplates. updateFromServer sends the stored holidayId; on a successful
 * response with "result" true it calls load and then notifies observers, and every failure path
 * notifies them with a message instead. cacheAllTemplateImage downloads the card images that a
 * load has already filled in.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplates;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The designs of the current holiday (padesign.get_templates_v2 on the holiday card server):
 * the greeting cards, the returning-address labels and the self-inking stamps. Observers hear
 * when a load ends.
 */
public class MDHolidayCardTemplateManager {

    public interface IHolidayCardTemplateObserver {
        void LayoutTemplateSucceeded();

        void LayoutTemplateFailed(String errMsg);
    }

    private static final MDHolidayCardTemplateManager instance = new MDHolidayCardTemplateManager();

    private final List<IHolidayCardTemplateObserver> observers = new ArrayList<>();
    /**
     * Keeps server order, so getTemplates lists designs as the "templates" array gave them; a
     * repeated id keeps its first position but holds the later object.
     */
    private final LinkedHashMap<String, MDHolidayCardTemplate> templates = new LinkedHashMap<>();
    private final LinkedHashMap<String, MDHolidayCardAddressDesignTemplate> addressDesigns = new LinkedHashMap<>();
    /**
     * Empty until a response supplies "holiday_id", so a first request sends an empty value.
     */
    private String holidayId = "";
    private boolean ready;

    public static MDHolidayCardTemplateManager getInstance() {
        return instance;
    }

    public static boolean isReady() {
        return instance.ready;
    }

    public static String getHolidayId() {
        return instance.holidayId;
    }

    public static MDHolidayCardTemplate getHolidayCardTemplate(String templateId) {
        return templateId == null ? null : instance.templates.get(templateId);
    }

    public List<MDHolidayCardTemplate> getTemplates() {
        // Copied under the same lock that load holds while rebuilding, so a caller never gets a
        // half-filled list.
        synchronized (templates) {
            return new ArrayList<>(templates.values());
        }
    }

    public MDHolidayCardAddressDesignTemplate getReturningAddressTemplate(String designId) {
        return designId == null ? null : addressDesigns.get(designId);
    }

    public List<MDHolidayCardAddressDesignTemplate> getReturningAddressTemplates() {
        return new ArrayList<>(addressDesigns.values());
    }

    public void addObserver(IHolidayCardTemplateObserver observer) {
        // Ignores null and duplicates, so a registered observer is called once per outcome.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(IHolidayCardTemplateObserver observer) {
        observers.remove(observer);
    }

    /**
     * Forgets the loaded designs, so the next screen asks the server again.
     */
    public void resetCachedData() {
        // Only the flag is cleared; the maps keep the old designs until the next load replaces
        // them.
        ready = false;
    }

    public void updateFromServer() {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("holiday_id", holidayId);
        try {
            RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_HolidayCard, FPApiStores.class)
                    .urlHCTemplate(fields).enqueue(new Callback<JSONObject>() {
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    JSONObject body = response.body();
                    // Requires HTTP success, a body and "result" true; otherwise the server's
                    // "message" goes to observers, or an empty string when there is no body.
                    if (response.isSuccessful() && body != null && body.optBoolean("result")) {
                        load(body);
                        // Iterates over a copy, so an observer may remove itself inside its
                        // callback without a ConcurrentModificationException.
                        for (IHolidayCardTemplateObserver observer : new ArrayList<>(observers)) {
                            observer.LayoutTemplateSucceeded();
                        }
                    } else {
                        notifyFailed(body == null ? "" : body.optString("message"));
                    }
                }

                @Override
                public void onFailure(Call<JSONObject> call, Throwable t) {
                    notifyFailed(t.getMessage());
                }
            });
        } catch (Exception e) {
            // Catches errors thrown while building or enqueueing the request; these never reach
            // onFailure.
            notifyFailed(e.getMessage());
        }
    }

    private void notifyFailed(String message) {
        for (IHolidayCardTemplateObserver observer : new ArrayList<>(observers)) {
            observer.LayoutTemplateFailed(message);
        }
    }

    void load(JSONObject body) {
        // Keeps the previous id when the response omits "holiday_id".
        holidayId = body.optString("holiday_id", holidayId);
        JSONArray cards = body.optJSONArray("templates");
        synchronized (templates) {
            // Cleared and refilled within one lock, so getTemplates sees either the old set or the
            // new one.
            templates.clear();
            for (int i = 0; cards != null && i < cards.length(); i++) {
                MDHolidayCardTemplate template = new MDHolidayCardTemplate(cards.optJSONObject(i));
                templates.put(template.getTemplateId(), template);
            }
        }
        addressDesigns.clear();
        JSONArray designs = body.optJSONArray("address_designs");
        for (int i = 0; designs != null && i < designs.length(); i++) {
            MDHolidayCardAddressDesignTemplate design = new MDHolidayCardAddressDesignTemplate(designs.optJSONObject(i));
            addressDesigns.put(design.getTemplateId(), design);
        }
        InkStampTemplates.getInstance().load(body.optJSONArray("stamps"));
        // Set last, so isReady turns true only after all three design sets have been replaced.
        ready = true;
    }

    /**
     * Keeps each design's image in the cache folder, so the card list shows at once. Runs off the
     * main thread.
     */
    public void cacheAllTemplateImage() {
        File folder = new File(AppContext.getApplication().getCacheDir(), "holiday_templates");
        folder.mkdirs();
        for (MDHolidayCardTemplate template : getTemplates()) {
            if (template.getImageUrl() == null || template.getImageUrl().isEmpty()) {
                continue;
            }
            // Files are named by template id, so an existing file counts as cached and is not
            // downloaded again, even if the image URL changed.
            File file = new File(folder, template.getTemplateId());
            if (file.exists()) {
                continue;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(template.getImageUrl()).openConnection();
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Removes a partly written file, so the next run retries this template instead of
                // treating it as cached.
                file.delete();
            }
        }
    }
}
