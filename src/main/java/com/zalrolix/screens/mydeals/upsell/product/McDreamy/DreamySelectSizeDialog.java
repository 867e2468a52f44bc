/*
 * A dialog lists size options in a RecyclerView and marks one as selected. createAdapter wraps the
 * options list in a SizeAdapter, whose selectedPosition decides which row shows the selected icon.
 * Tapping a row moves that position, rebinds every row and stores the option in the base dialog's
 * selectedOption. onStart hides the dialog's action area.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.views.dialog.BaseRecyclerAdapter;
import com.zalrolix.views.dialog.BaseSelectOptionsDialog;
import com.zalrolix.views.dialog.model.DialogOption;

import java.util.ArrayList;
import java.util.List;

public class DreamySelectSizeDialog extends BaseSelectOptionsDialog<DialogOption> {
    private String title;
    private DreamySelectSizeDialog.SizeAdapter adapter;
    private List<DialogOption> options = new ArrayList<>();
    /**
     * The initial selection handed to the adapter, so the first row starts selected.
     */
    private int selectedPosition = 0;

    public DreamySelectSizeDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() == null) {
            return;
        }
        // Falls back to the localized select-size title when key_title is missing. With no
        // arguments at all, the title stays null.
        this.title = this.getArguments().getString("key_title", this.getString(AppResources.StringIds.select_size_title));
    }

    @Override
    public void onStart() {
        super.onStart();
        // 8 == View.GONE
        this.setActionVisibility(8);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter is built once and reused. Each call resets its selection to this dialog's
        // selectedPosition, not to the last tapped row.
        if (this.adapter == null) {
            this.adapter = new DreamySelectSizeDialog.SizeAdapter(this.getContext(), this.options);
        }

        this.adapter.setSelectedPosition(this.selectedPosition);
        return this.adapter;
    }

    @Override
    protected String getTitle() {
        return this.title;
    }

    public class SizeViewHolder extends BaseRecyclerAdapter.BaseViewHolder<DialogOption> {
        private TextView nameText;
        private TextView descText;
        private ImageView selectionIcon;
        private ImageView swatchView;
        private TextView badgeText;

        public SizeViewHolder(View view) {
            super(view);
            this.nameText = (TextView)view.findViewById(AppResources.Ids.tv_option_label);
            this.descText = (TextView)view.findViewById(AppResources.Ids.tv_option_description);
            this.selectionIcon = (ImageView)view.findViewById(AppResources.Ids.iv_option_check);
            this.swatchView = (ImageView)view.findViewById(AppResources.Ids.iv_option_swatch);
            this.badgeText = (TextView)view.findViewById(AppResources.Ids.tv_option_badge);
        }

        @Override
        public void bind(int position, DialogOption item) {
            // The listener is set again on every bind because a recycled view still carries the
            // previous row's position and item.
            this.itemView.setOnClickListener((v) -> {
                this.onItemClicked(position, item, v);
            });
            this.bindSelection(position, item);
        }

        private void onItemClicked(int position, DialogOption item, View v) {
            // setSelectedPosition rebinds all rows, so the old row loses its selected icon.
            DreamySelectSizeDialog.this.adapter.setSelectedPosition(position);
            DreamySelectSizeDialog.this.selectedOption = item;
        }

        private void bindSelection(int position, DialogOption item) {
            int res;
            if (position == DreamySelectSizeDialog.this.adapter.getSelectedPosition()) {
                res = AppResources.DrawableIds.ic_option_selected;
            } else {
                res = AppResources.DrawableIds.ic_option_unselected;
            }

            this.selectionIcon.setBackgroundResource(res);
            this.bindText(item);
            this.descText.setText(item.getSubtitle());
            // The option's badge resource becomes the swatch background.
            this.swatchView.setBackgroundResource(item.getBadgeRes());
        }

        private void bindText(DialogOption item) {
            this.nameText.setText(item.getTitle());
            int color;
            // Only a label equal to the localized "free" string gets the free colour and bold
            // style.
            if (TextUtils.equals(item.getTitle(), DreamySelectSizeDialog.this.getString(AppResources.StringIds.free))) {
                color = ContextCompat.getColor(this.nameText.getContext(), AppResources.ColorIds.free_text);
            } else {
                color = ContextCompat.getColor(this.nameText.getContext(), AppResources.ColorIds.default_text);
            }

            this.nameText.setTextColor(color);
            int style;
            if (TextUtils.equals(item.getTitle(), DreamySelectSizeDialog.this.getString(AppResources.StringIds.free))) {
                style = Typeface.BOLD;
            } else {
                style = Typeface.NORMAL;
            }

            // Passing the current typeface keeps the font family and changes only the style.
            this.nameText.setTypeface(this.nameText.getTypeface(), style);
        }
    }

    /**
     * createDialogHolder and onCreateViewHolder both build the same holder, so the base adapter's
     * path and RecyclerView's own call give identical rows.
     */
    class SizeAdapter extends BaseRecyclerAdapter {
        private int selectedPosition;

        SizeAdapter(Context context, List<DialogOption> data) {
            super(context, data);
        }

        @Override
        public BaseRecyclerAdapter.BaseViewHolder createDialogHolder(ViewGroup parent, int type) {
            return this.createSizeViewHolder(parent, type);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return this.createSizeViewHolder(parent, type);
        }

        public DreamySelectSizeDialog.SizeViewHolder createSizeViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflate(AppResources.LayoutIds.item_select_size, parent, false);
            return DreamySelectSizeDialog.this.new SizeViewHolder(view);
        }

        int getSelectedPosition() {
            return this.selectedPosition;
        }

        /**
         * notifyDataSetChanged rebinds every row, not just the two whose icon changes.
         */
        void setSelectedPosition(int position) {
            this.selectedPosition = position;
            this.notifyDataSetChanged();
        }
    }
}
