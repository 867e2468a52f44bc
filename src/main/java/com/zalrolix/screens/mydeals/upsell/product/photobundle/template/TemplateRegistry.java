/*
 * Maps group ids to PhotoBundleTemplate objects in a lazily created shared instance. The
 * constructor registers one default template under "default_template_id", the same id
 * PhotoBundleFactory uses for its item lookup.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TemplateRegistry {
    private static final String TAG = "d";

    private static TemplateRegistry sharedInstance = null;
    private static List<FontStyle> templateList;

    private HashMap<String, PhotoBundleTemplate> templates;

    static {
        templateList = new ArrayList<FontStyle>();
    }

    private TemplateRegistry() {
        templates = new HashMap<String, PhotoBundleTemplate>();
        templates.put("default_template_id", new PhotoBundleTemplate());
    }

    public static TemplateRegistry getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TemplateRegistry();
        }
        return sharedInstance;
    }

    public PhotoBundleTemplate getTemplate(String groupId) {
        // An empty id or an empty map returns null, as does an unknown id through HashMap.get.
        if (TextUtils.isEmpty(groupId) || (templates == null || templates.isEmpty())) {
            return null;
        }

        return templates.get(groupId);
    }
}
