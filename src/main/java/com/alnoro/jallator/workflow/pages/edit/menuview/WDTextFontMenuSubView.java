/*
 * Shows the visible fonts from FontManager as a vertical list whose rows are drawn in the font
 * they name. Taps are reported to the inherited changeListener. The font array is read once per
 * instance, and the adapter indexes it both for the row count and for binding. Highlighting on a
 * rebind depends only on currentFont, which setCurrentFont sets and a tap leaves unchanged. So a
 * tapped row keeps its highlight after rebinding only once setCurrentFont is called with that
 * font.
 */
package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.model.FontManager;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.RecycleView.ItemClickSupport2;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout;
import com.zalrolix.views.MDTextView;

public class WDTextFontMenuSubView
        extends WDBaseCaptionMenuSubView {
    // List of fonts
    private FontStyle[] fonts = FontManager.getInstance().getVisibleFonts();

    private RecyclerView fontList;
    private FontAdapter adapter;

    public WDTextFontMenuSubView(Context context) {
        super(context);
        // Inflates into this view itself, so list_font is looked up inside menu_caption_font.
        inflater.inflate(R.layout.menu_caption_font, this, true);

        fontList = this.findViewById(R.id.list_font);
        adapter = new FontAdapter();
        fontList.setAdapter(adapter);
        fontList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        fontList.setBackgroundResource(R.color.clrBottomTabMenuBackground);
        ItemClickSupport2.addTo(fontList)
                .setOnItemClickListener(
                        new ItemClickSupport2.OnItemClickListener() {
                            @Override
                            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                                // Recolors the attached children at once by matching child index
                                // to the tapped position. The rebind triggered below then recolors
                                // the rows from currentFont, using the background color instead of
                                // transparent for unselected rows.
                                for (int i = 0; i < recyclerView.getChildCount(); ++i) {
                                    if (position == i) {
                                        recyclerView.getChildAt(i).setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
                                    } else {
                                        recyclerView.getChildAt(i).setBackgroundResource(android.R.color.transparent);
                                    }
                                }

                                // A negative position would index outside fonts, so it is skipped.
                                // The listener gets the tapped font and the unchanged current
                                // font.
                                if (changeListener != null && position > -1) {

                                    changeListener.onFontChanged(fonts[position], currentFont);
                                }

                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onItemLongClick(RecyclerView recyclerView, int position, View v) {

                            }
                        }
                );
    }

    ////////////////// Fonts ///////////////////
    private FontStyle currentFont;

    /**
     * Rebinds every row so the highlight follows the new font. Matching is by object identity, not
     * equality.
     */
    public void setCurrentFont(FontStyle font) {
        currentFont = font;
        adapter.notifyDataSetChanged();
    }

    public FontStyle getCurrentFont() {
        return currentFont;
    }

    private class FontAdapter
            extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFontViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFontViewHolder((FontViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return fonts.length;
        }

        /**
         * Each row is a full-width, 28dp-tall text view with white text and 20dp left padding.
         */
        public FontViewHolder createFontViewHolder(ViewGroup parent, int viewType) {
            MDTextView textView = new MDTextView(getContext());
            textView.setLineHeight((float) LegacyUtils.dipToPixels(28));
            textView.setTextAlign(257);
            textView.setTextSlotPadding(0.0f);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(DeviceUtils.dipToPixels(PurpleRainApp
                    .getLastInstance(), 20.0f), 0, 0, 0);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LegacyUtils.dipToPixels(28)));
            return new FontViewHolder(textView);
        }

        public void bindFontViewHolder(FontViewHolder menu, int position) {
            FontStyle font = fonts[position];
            menu.textView.setWdFont(font);
            menu.textView.setText(font.getDisplayName());

            // Measure the preview size once and cache it on the font
            if (font.getPreviewTextSize() <= 0.0f) {
                CaptionLayout cl = new CaptionLayout();
                // CaptionLayout sizes the font's reference text against a 20dp value, and the
                // result is stored on the font object itself.
                font.setPreviewTextSize(cl.measureTextSize(font != null ? font.getFontSource() : null, CaptionLayout
                        .getRefText(font), LegacyUtils.dipToPixels(20)));
            }
            menu.textView.setTextSize(font.getPreviewTextSize());

            FontStyle currentFont = getCurrentFont();
            if (currentFont != null && currentFont == fonts[position]) {
                menu.textView.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
            } else {
                menu.textView.setBackgroundResource(R.color.clrBottomTabMenuBackground);
            }
        }
    }

    /**
     * Keeps the row typed as MDTextView, so binding needs no cast.
     */
    private static class FontViewHolder
            extends RecyclerView.ViewHolder {
        public MDTextView textView;

        public FontViewHolder(MDTextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }
}
