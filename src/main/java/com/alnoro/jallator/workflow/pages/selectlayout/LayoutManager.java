/*
 * Builds the layout templates for the select layout screen. It uses a developer-supplied list when
 * that list is non-empty, and otherwise a JSON string stored in AppPreferences under
 * layout_template_default. initDefaultTemplate seeds that string once from a region-specific
 * asset, and setDefaultTemplate replaces it and broadcasts a refresh. getTemplates parses the
 * string again on each call. Id lookups, the maximum tile count and the default and placeholder
 * choices all go through getTemplates. The placeholder choice also reads FPABTest variations and
 * account state, and it writes a flag onto the current project.
 */
package com.alnoro.jallator.workflow.pages.selectlayout;

import android.content.Intent;
import android.content.res.AssetManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesActivity;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutManager {
    private static LayoutManager instance;


    /**
     * Creates the instance lazily on the first call, and every later call returns that same
     * object; the constructor is private, so no other instance is made.
     */
    public static LayoutManager getInstance() {
        if (instance == null) {
            instance = new LayoutManager();
        }
        return instance;
    }

    private LayoutManager() {
    }

    /**
     * Seeds the stored JSON only when the key is missing or holds an empty string, so a non-empty
     * stored value is never overwritten here. If the asset cannot be read, the loader returns
     * null, which TextUtils.isEmpty treats as empty, so nothing is stored and the next call tries
     * again.
     */
    public void initDefaultTemplate() {
        if ((!AppPreferences.instance().contains("layout_template_default")) ||
                (TextUtils.isEmpty(AppPreferences.instance().getString("layout_template_default", "")))) {
            String defaultTemplateJson = loadDefaultTemplateJson();
            if (!TextUtils.isEmpty(defaultTemplateJson)) {
                AppPreferences.instance().putString("layout_template_default", defaultTemplateJson);
            }
        }
    }

    /**
     * Null or empty input is ignored. The comparison ignores case, so a string that differs from
     * the stored one only in letter case is neither stored nor broadcast.
     */
    public void setDefaultTemplate(String templateJson) {
        if (TextUtils.isEmpty(templateJson)) {
            return;
        }

        String oldTemplate = AppPreferences.instance().getString("layout_template_default", "");

        // If the template is empty or the template is not the same as original one, update it.
        if ((TextUtils.isEmpty(oldTemplate)) || (!templateJson.equalsIgnoreCase(oldTemplate))) {
            AppPreferences.instance().putString("layout_template_default", templateJson);

            // Post notification to refresh the templates.
            Intent intent = new Intent();
            intent.setAction("refresh_select_layout_templates");
            // The broadcast stays inside the app process and reaches only receivers registered
            // with LocalBroadcastManager for refresh_select_layout_templates.
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        }
    }

    // Get the filtered templates according to whether should include the place holder and the minimum tile points count.
    public ArrayList<LayoutTemplate> getFilteredTemplates(boolean includePlaceHolder, int minimumTileCount) {

        // Developer templates take priority; when this list is null or empty, the code falls
        // through to the stored JSON below.
        ArrayList<LayoutTemplate> templates = DeveloperPreferences.getSelectLayoutTemplates();

        // In the multi-tiles workflow, the templates are returned unfiltered.
        if (PTSelectMultiActivity.enterMultiTilesWorkflow()){
            return templates;
        }

        ArrayList<LayoutTemplate> templateResults = new ArrayList<>();

        if ((templates != null) && (templates.size() > 0)) {
            // A non-hidden template must hold at least as many tiles as the current project
            // already has, and with no project the threshold is 0. Example: a project with 3 tiles
            // keeps a 4-tile template and drops a 2-tile one.
            int tileCount = 0;
            if (TileProjectManager.getInstance().getCurrentProject() != null) {
                tileCount = TileProjectManager.getInstance().getCurrentProject().getTileCount();
            }
            for (int i = 0; i < templates.size(); i++) {
                LayoutTemplate template = templates.get(i);

                // Never display deleted template.
                if (template.isDeleted()) {
                    continue;
                }

                // A hidden template is only included on request, and only when its tile count matches exactly.
                if (template.isHidden()) {
                    if (!includePlaceHolder) {
                        continue;
                    } else {
                        // Example: with includePlaceHolder true and minimumTileCount 4, a hidden
                        // 4-tile template is kept and a hidden 6-tile one is dropped, even though
                        // a visible 6-tile template would pass.
                        if ((template.getTilePoints().size() == minimumTileCount) &&
                                (template.getTilePoints().size() >= minimumTileCount)) {
                            templateResults.add(template);
                        }
                    }
                } else {
                    if (template.getTilePoints().size() >= tileCount) {
                        templateResults.add(template);
                    }
                }
            }
            return templateResults;
        }

        // Cannot load from developer mode, load the template from built-in file.
        try {
            // This path parses the stored string without convertStandardJSONString and reads the
            // fixed key template_list, unlike getTemplates, which uses a workflow-dependent key;
            // the filtering below repeats the rules above.
            initDefaultTemplate();
            String sTemplates = AppPreferences.instance().getString("layout_template_default", "");
            JSONObject jsonObj = new JSONObject(sTemplates);
            
            if (jsonObj.has("template_list")) {
                JSONArray tempArray = jsonObj.getJSONArray("template_list");
                if (tempArray != null) {
                    for (int i = 0; i < tempArray.length(); i++) {
                        LayoutTemplate template = LayoutTemplate.fromJson((JSONObject) tempArray.get(i));
                        templates.add(template);
                    }
                }
            }
            if ((templates != null) && (templates.size() > 0)) {
                int tileCount = 0;
                if (TileProjectManager.getInstance().getCurrentProject() != null) {
                    tileCount = TileProjectManager.getInstance().getCurrentProject().getTileCount();
                }
                for (int i = 0; i < templates.size(); i++) {
                    LayoutTemplate template = templates.get(i);

                    // Never display deleted template.
                    if (template.isDeleted()) {
                        continue;
                    }

                    // A hidden template is only included on request, and only when its tile count matches exactly.
                    if (template.isHidden()) {
                        if (!includePlaceHolder) {
                            continue;
                        } else {
                            if ((template.getTilePoints().size() == minimumTileCount) &&
                                    (template.getTilePoints().size() >= minimumTileCount)) {
                                templateResults.add(template);
                            }
                        }
                    } else {
                        if (template.getTilePoints().size() >= tileCount) {
                            templateResults.add(template);
                        }
                    }
                }
                return templateResults;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Null when the stored JSON yields no templates or any step throws, while an empty list
        // means templates loaded but none passed the filters; callers must handle both.
        return null;
    }

    /**
     * Returns the developer list as it is, deleted entries included, when that list is non-empty;
     * otherwise returns the non-deleted templates from the stored JSON. The key read depends on
     * whether the multi-tiles workflow is active, so one stored string yields different lists in
     * the two workflows. Returns null when nothing is parsed or any step throws.
     */
    public ArrayList<LayoutTemplate> getTemplates() {
        ArrayList<LayoutTemplate> templates = DeveloperPreferences.getSelectLayoutTemplates();
        if ((templates != null) && (templates.size() > 0)) {
            return templates;
        }

        // Cannot load from developer mode, load the template from built-in file.
        try {
            initDefaultTemplate();
            // Cleaned first so that nested objects stored as quoted strings parse as objects.
            String sTemplates = convertStandardJSONString(AppPreferences.instance().getString("layout_template_default", ""));
            JSONObject jsonObj = new JSONObject(sTemplates);
            String key = PTSelectMultiActivity.enterMultiTilesWorkflow() ?
                    DeveloperPreferences.tileSetLayoutListKey: DeveloperPreferences.templateListKey;
            if (jsonObj.has(key)) {
                JSONArray tempArray = jsonObj.getJSONArray(key);
                if (tempArray != null) {
                    for (int i = 0; i < tempArray.length(); i++) {
                        LayoutTemplate template = LayoutTemplate.fromJson((JSONObject) tempArray.get(i));
                        // Do not add the deleted template.
                        if (!template.isDeleted()) {
                            templates.add(template);
                        }

                    }
                }
            }
            if ((templates != null) && (templates.size() > 0)) {
                return templates;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Strips escaped line breaks and unquotes nested JSON objects.
    public static String convertStandardJSONString(String data_json) {
        data_json = data_json.replaceAll("\\\\r\\\\n","");
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }

    /**
     * Matches the id ignoring case and returns the first match in getTemplates order. Returns null
     * for a null or empty id or when no templates load; since getTemplates depends on the
     * workflow, an id found in one workflow can be missing in the other.
     */
    public LayoutTemplate getTemplateById(String templateId) {
        if (TextUtils.isEmpty(templateId)) {
            return null;
        }
        ArrayList<LayoutTemplate> templates = getTemplates();
        if (templates == null) {
            return null;
        }
        for (LayoutTemplate template : templates) {
            if (template.getTemplateId().equalsIgnoreCase(templateId)) {
                return template;
            }
        }
        return null;
    }

    public LayoutTemplate getTemplate(String templateId) {
        return getTemplateById(templateId);
    }

    public LayoutTemplate findTemplate(String templateId) {
        return getTemplateById(templateId);
    }

    // The layout the user confirmed last on the select layout screen.
    public LayoutTemplate getRecordedTemplate() {
        // A null stored id makes getTemplateById return null, so this stays null until a layout
        // has been recorded.
        return getTemplateById(AppPreferences.instance().getString("last_selected_layout", null));
    }

    public LayoutTemplate getAutoSelectedTemplate() {
        // Carries the same side effects as getPlaceholderTemplate: FPABTest tracking and writing
        // the pure-add-four-tiles flag on the current project.
        return getPlaceholderTemplate();
    }

    // More photos than the largest layout holds skip the select layout screen.
    public int getSelectLayoutLimit() {
        return getMaxTileCount();
    }

    public int getMaxLayoutTileCount() {
        return getMaxTileCount();
    }

    public void saveLayoutList(String templateJson) {
        setDefaultTemplate(templateJson);
    }

    // Seeds the templates again from the region's asset once the cached ones were dropped.
    public void reset() {
        // Has no effect while a non-empty template string is stored, since initDefaultTemplate
        // never overwrites one.
        initDefaultTemplate();
    }

    /**
     * Takes the largest tile point count over all templates from getTemplates, never below 1.
     * Example: templates with 1, 4 and 6 tiles give 6, and a null list gives 1.
     */
    public int getMaxTileCount() {
        int maxTileCount = 1;  // At least one tile.
        ArrayList<LayoutTemplate> templates = getTemplates();
        if (templates != null) {
            for (LayoutTemplate template : templates) {
                if (template.getTilePoints().size() >= maxTileCount) {
                    maxTileCount = template.getTilePoints().size();
                }
            }
        }
        return maxTileCount;
    }

    /**
     * When photo selection is skipped, picks template_3 and falls back to the third loaded
     * template; otherwise picks template_1 and falls back to the first. The fallbacks index the
     * getTemplates list directly, so they need that list non-null and long enough.
     */
    public LayoutTemplate getDefaultTemplate() {
        LayoutTemplate defTemplate;
        if (PTPreviewTilesActivity.needSkipSelectPhotos()) {
            defTemplate = getTemplateById("template_3");
            ArrayList<LayoutTemplate> templates = getTemplates();
            if (defTemplate == null) {
                defTemplate = templates.get(2);
            }
        } else {
            defTemplate = getTemplateById("template_1");
            ArrayList<LayoutTemplate> templates = getTemplates();
            if (defTemplate == null) {
                defTemplate = templates.get(0);
            }
        }

        return defTemplate;
    }

    /**
     * Reads the region-specific asset as UTF-8 text. Regions are checked in order and the first
     * match picks the suffix: UK and IE share the _uk file, and any unlisted region reads the file
     * with no suffix. Returns null on IOException, such as a missing asset.
     */
    private String loadDefaultTemplateJson() {
        String data = "";

        // load from assets
        AssetManager assetManager = PurpleRainApp.getLastInstance().getAssets();

        try {
            String filePath = "layouttemplate/defaultlayouttemplate";
            if (RegionHelper.isUK() || RegionHelper.isIE()) {
                filePath = TextUtils.concat(filePath, "_uk").toString();
            } else if (RegionHelper.isFR()) {
                filePath = TextUtils.concat(filePath, "_fr").toString();
            } else if (RegionHelper.isDE()) {
                filePath = TextUtils.concat(filePath, "_de").toString();
            } else if (RegionHelper.isNL()) {
                filePath = TextUtils.concat(filePath, "_nl").toString();
            } else if (RegionHelper.isPL()) {
                filePath = TextUtils.concat(filePath, "_pl").toString();
            } else if (RegionHelper.isBE()) {
                filePath = TextUtils.concat(filePath, "_be").toString();
            } else if (RegionHelper.isAT()) {
                filePath = TextUtils.concat(filePath, "_at").toString();
            }

            InputStream inputStream = assetManager.open(filePath);

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            data = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }

    // Return null if we do not have the empty place holders.
    public LayoutTemplate getPlaceholderTemplate() {
        LayoutTemplate placeholderTemplate = null;
        PTProject project = TileProjectManager.getInstance().getCurrentProject();

        if (project != null && project.hasSelectedPhotos()) {
            // Exposure is tracked only when photos are selected, and it is tracked before the
            // placeholder-allowed check, so it is recorded even when null is returned.
            FPABTest.trackABValue("empty_placeholder");
            FPABTest.trackABValue("return_empty_placeholder");
        }
        if (project != null && !project.isPlaceholderAllowed()) {
            return null;
        }
        // First time user empty placeholder
        if (!FPABTest.isVariationBaseline("empty_placeholder")) {
            // A logged-in user who is returning or has no free count left gets no template from
            // this block and has the flag cleared; the second block can still set a template.
            if (Account.hasLogin() && (Account.isReturningUser() ||
                    Account.getFreeCount() < 1)) {
                if (project != null) {
                    project.setPureAddFourTiles(false);
                }
            } else if (project != null && project.hasSelectedPhotos()) {
                // Example: types 1 and 2 pick template_4, type 3 picks template_4_hidden_a, and
                // type 4 reuses the project's own template id. Any other type leaves the choice
                // and the flag untouched.
                if (project.getAddTileResponseType() == 1 ||
                        project.getAddTileResponseType() == 2) {
                    placeholderTemplate = getInstance().getTemplateById("template_4");
                    project.setPureAddFourTiles(true);
                } else if (project.getAddTileResponseType() == 3) {
                    placeholderTemplate = getInstance().getTemplateById("template_4_hidden_a");
                    project.setPureAddFourTiles(true);
                } else if (project.getAddTileResponseType() == 4) {
                    placeholderTemplate = getInstance().getTemplateById(project.getTemplateId());
                    project.setPureAddFourTiles(true);
                }
            } else {
                // Without selected photos, always show the four tiles placeholder.
                placeholderTemplate = getInstance().getTemplateById("template_4");
                if (project != null) {
                    project.setPureAddFourTiles(true);
                }
            }
        }
        // Returned user empty placeholder
        if (!FPABTest.isVariationBaseline("return_empty_placeholder")) {
            // Only response type 1 changes the choice here, so with photos selected and type 3,
            // the template_4_hidden_a chosen by the first block survives.
            if (project != null && project.hasSelectedPhotos()) {
                if (project.getAddTileResponseType() == 1) {
                    placeholderTemplate = getInstance().getTemplateById("template_4");
                    project.setPureAddFourTiles(true);
                }
            } else {
                // Without selected photos, always show the four tiles placeholder.
                placeholderTemplate = getInstance().getTemplateById("template_4");
                if (project != null) {
                    project.setPureAddFourTiles(true);
                }
            }
        }

        return placeholderTemplate;
    }

}
