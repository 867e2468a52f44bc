/*
 * Lists the text-size labels from a string array and maps row positions 0, 1 and 2 to SMALL,
 * MEDIUM and BIG. Each label is drawn at the size it stands for. A tap stores the chosen size's
 * value under "last_size" in SecurePreferences, tells the listener, and rebinds the list. The
 * highlighted row comes only from currentSize, which changes only through setCurrentSize.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption.TextSize;

public class WDTextSizeMenuSubView extends WDBaseCaptionMenuSubView {

    private RecyclerView recyclerView;
    private SizeAdapter adapter;
    private TextSize currentSize;
    /**
     * Loaded once when the class loads, then reloaded in each constructor so that every new
     * instance reads the current resources. The item count equals the number of labels.
     */
    private static String[] sizeLabels = AppContext.getApplication().getResources().getStringArray(AppResources.StringArrays.text_size_labels);

    /**
     * Rebinds so that the highlight follows the new size.
     */
    public void setCurrentSize(TextSize currentSize) {
        this.currentSize = currentSize;
        adapter.notifyDataSetChanged();
    }

    public TextSize getCurrentSize() {
        return currentSize;
    }

    public WDTextSizeMenuSubView(Context context) {
        super(context);
        inflater.inflate(AppResources.LayoutIds.caption_menu_list, this, true);

        recyclerView = (RecyclerView) findViewById(AppResources.Ids.menu_recycler_view);
        sizeLabels = AppContext.getApplication().getResources().getStringArray(AppResources.StringArrays.text_size_labels);
        adapter = new SizeAdapter();
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Any position other than 1 or 2, including -1 or a fourth label, falls back to
                // SMALL. For example, a tap on row 1 yields MEDIUM.
                TextSize size = TextSize.SMALL;
                if (position == 2) {
                    size = TextSize.BIG;
                } else if (position == 1)
                    size = TextSize.MEDIUM;
                else if (position == 0)
                    size = TextSize.SMALL;

                // The size is saved before the listener runs, so the saved value is written even
                // when no listener is set.
                SecurePreferences.instance().putString("last_size", size.getValue());

                if (listener != null)
                    listener.onSizeSelected(size);

                // currentSize is left unchanged here, so the rebind keeps the highlight where
                // setCurrentSize last put it.
                adapter.notifyDataSetChanged();
            }
        });

    }

    private static class SizeViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        public SizeViewHolder(@NonNull TextView textView) {
            super(textView);
            label = textView;
        }
    }

    private class SizeAdapter extends RecyclerView.Adapter<SizeViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull SizeViewHolder holder, int position) {
            bindItemView(holder, position);
        }

        @Override
        public int getItemCount() {
            return sizeLabels.length;
        }

        @NonNull
        @Override
        public SizeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        /**
         * Row view: white text, vertically centred and left aligned, with 20dp of left padding and
         * 5dp above and below, and a height that wraps its content.
         */
        public SizeViewHolder createItemView(@NonNull ViewGroup parent, int viewType) {
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(DeviceUtils.dipToPixels(AppContext.getApplication(), 20), DeviceUtils.dipToPixels(AppContext.getApplication(), 5), 0, DeviceUtils.dipToPixels(AppContext.getApplication(), 5));
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new SizeViewHolder(textView);
        }

        /**
         * A row is highlighted only when its position matches currentSize under the same 0, 1, 2
         * mapping; every other row, and every row when currentSize is null, gets a transparent
         * background.
         */
        public void bindItemView(@NonNull SizeViewHolder holder, int position) {
            holder.label.setText(sizeLabels[position]);
            holder.label.setTextSize(textSizeFor(position));

            TextSize size = getCurrentSize();
            if (size != null && position == 2 && size == TextSize.BIG) {
                holder.label.setBackgroundResource(AppResources.Colors.menu_item_selected);
            } else if (size != null && position == 1 && size == TextSize.MEDIUM) {
                holder.label.setBackgroundResource(AppResources.Colors.menu_item_selected);
            } else if (size != null && position == 0 && size == TextSize.SMALL) {
                holder.label.setBackgroundResource(AppResources.Colors.menu_item_selected);
            } else {
                holder.label.setBackgroundResource(android.R.color.transparent);
            }
        }

        /**
         * Returns 12, 15.130436 or 18.26087 for positions 0, 1 and 2, and 12 for any other
         * position. TextView.setTextSize(float) treats these values as sp.
         */
        private float textSizeFor(int position) {
            float textSize = 12;
            if (position == 2) {
                textSize = 18.26087f;
            } else if (position == 1) {
                textSize = 15.130436f;
            } else if (position == 0) {
                textSize = 12;
            }
            return textSize;
        }
    }

}
