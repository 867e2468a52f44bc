/*
 * Shows the visible fonts as a vertical list, with each row drawn in its own font at a preview
 * size that is measured once and then cached on the FontStyle. The fonts array is shared by the
 * adapter, which reads it for item count and binding, and by the click handler, which reads it to
 * pick the tapped font. A tap highlights the tapped row and passes the tapped font and the stored
 * current font to the listener. The highlight that survives a rebind comes only from currentFont,
 * which changes only through setCurrentFont.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.alnoro.jallator.model.FontManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout;
import com.zalrolix.views.MDTextView;

public class WDTextFontMenuSubView extends WDBaseCaptionMenuSubView {

    private RecyclerView recyclerView;
    private FontAdapter adapter;
    /**
     * Rows are indexed straight into this array, so the item count and every click position follow
     * its length; setFonts replaces it as a whole.
     */
    private FontStyle[] fonts = FontManager.getInstance().getVisibleFonts();
    private FontStyle currentFont;

    public WDTextFontMenuSubView(Context context) {
        super(context);
        inflater.inflate(AppResources.LayoutIds.caption_menu_list, this, true);

        recyclerView = (RecyclerView) findViewById(AppResources.Ids.menu_recycler_view);
        adapter = new FontAdapter();
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setBackgroundResource(AppResources.Colors.menu_item_background);

        // Backgrounds are set on the attached child views by child index, and then the whole list
        // is rebound. The rebind resets every row's background from currentFont.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    if (position == i)
                        recyclerView.getChildAt(i).setBackgroundResource(AppResources.Colors.menu_item_selected);
                    else
                        recyclerView.getChildAt(i).setBackgroundResource(android.R.color.transparent);
                }

                // A position of -1 means the tap has no adapter position, so the listener is
                // skipped. currentFont is not updated here, so the listener receives the font that
                // was current before the tap.
                if (listener != null && position > -1) {
                    listener.onFontSelected(fonts[position], currentFont);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebinds every row so that the highlight moves to the new font.
     */
    public void setCurrentFont(FontStyle font) {
        currentFont = font;
        adapter.notifyDataSetChanged();
    }

    public FontStyle getCurrentFont() {
        return currentFont;
    }

    /**
     * Rebinds the whole list because both the item count and the row contents come from this
     * array.
     */
    public void setFonts(FontStyle[] fonts) {
        this.fonts = fonts;
        adapter.notifyDataSetChanged();
    }

    private static class FontViewHolder extends RecyclerView.ViewHolder {

        public MDTextView textView;

        public FontViewHolder(@NonNull MDTextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    private class FontAdapter extends RecyclerView.Adapter<FontViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull FontViewHolder holder, int position) {
            bindItemView(holder, position);
        }

        @Override
        public int getItemCount() {
            return fonts.length;
        }

        @NonNull
        @Override
        public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        /**
         * Builds the row in code rather than inflating it: white text, a left padding of 20dp, and
         * a row height equal to the 28dp line height.
         */
        public FontViewHolder createItemView(@NonNull ViewGroup parent, int viewType) {
            MDTextView textView = new MDTextView(getContext());
            textView.setLineHeight((float) StorageUtils.dipToPixels(28));
            textView.setTextAlign(257);
            textView.setTextSlotPadding(0);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(DeviceUtils.dipToPixels(AppContext.getApplication(), 20), 0, 0, 0);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StorageUtils.dipToPixels(28)));
            return new FontViewHolder(textView);
        }

        /**
         * Binding applies the font and its display name, fills in the preview size if it is still
         * unset, sets that size, and then chooses the background.
         */
        public void bindItemView(@NonNull FontViewHolder holder, int position) {
            holder.textView.setWdFont(fonts[position]);
            holder.textView.setText(fonts[position].getDisplayName());
            // if the measured size is zero, we need to do the measurement to reflect the size change to the text view
            if (fonts[position].getPreviewTextSize() <= 0) {
                CaptionLayout captionLayout = new CaptionLayout();
                // Measures the font's reference text against a 20dp target. The result is stored
                // on the FontStyle, so later binds of the same font skip the measurement.
                float size = captionLayout.measureTextSize(fonts[position] != null ? fonts[position].getTypeface() : null,
                    CaptionLayout.getRefText(fonts[position]),
                    StorageUtils.dipToPixels(20));
                fonts[position].setPreviewTextSize(size);
            }
            holder.textView.setTextSize(fonts[position].getPreviewTextSize());

            FontStyle fs = getCurrentFont();
            // Compares by identity, so only the very same FontStyle instance passed to
            // setCurrentFont is highlighted.
            if (fs != null && fs == fonts[position]) {
                holder.textView.setBackgroundResource(AppResources.Colors.menu_item_selected);
            } else
                holder.textView.setBackgroundResource(AppResources.Colors.menu_item_background);
        }
    }
}
