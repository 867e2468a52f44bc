/*
 * Builds, in code, a vertical scrolling list with one preview image per journal design in
 * TemplateCache, in the order the map gives its entries. Each preview is full width and 240 dp
 * tall, loads the design's preview URL and, when tapped, asks the activity to show the design page
 * for that template id.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.screens.MDBaseTemplateFragment;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCache;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalTemplate;

import java.util.Map;

/**
 * The journal designs of the catalogue, one preview each; a tap opens the design page of that design.
 */
public class JournalViewPagerFragment extends MDBaseTemplateFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Converted from dp to pixels once and shared by every preview.
        int height = DeviceUtils.dipToPixels(getActivity(), 240);
        for (Map.Entry<String, JournalTemplate> entry : TemplateCache.getJournalTemplates().entrySet()) {
            // Kept in a final local so that the click lambda captures this entry's id.
            final String id = entry.getKey();
            ImageView preview = new ImageView(getActivity());
            // Fit center shows the whole preview inside the fixed height.
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The view carries its template id as its tag.
            preview.setTag(id);
            ImageLoader.getInstance().displayIntoView(entry.getValue().getPreviewUrl(), preview, new ImageOptions.Builder().build());
            preview.setOnClickListener(v -> ((MDUpsellTemplateActivity) getActivity()).showDesignFragment(id));
            list.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        return scroll;
    }

    @Override
    protected void releaseResources() {
    }
}
