package com.alnoro.jallator.workflow.pages.selectphoto.common;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fptiles.ww.R;

import java.lang.ref.WeakReference;

/**
 * A date row of the older picker's grid (layout_datetitle_cell): the day's title and a check mark
 * that selects or clears the whole day (the fragment handles the tap).
 */
public class DateTitleViewHolder extends RecyclerView.ViewHolder {
    private final WeakReference<SelectPhotoActivity> parentActivity;
    private int width;
    private int height;

    public DateTitleViewHolder(View itemView, boolean local, SelectPhotoActivity activity) {
        super(itemView);
        parentActivity = new WeakReference<>(activity);
    }

    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void BinderCustomViewHolder(Photo photo) {
        if (photo == null) {
            return;
        }
        TextView title = itemView.findViewById(R.id.date_title);
        ImageView status = itemView.findViewById(R.id.date_select_status);
        title.setText(photo.handleTitle != null ? photo.handleTitle : photo.dateTitle);
        SelectPhotoActivity activity = parentActivity.get();
        // Single choice picks one photo at a time, so a whole day cannot be picked.
        if (activity == null || activity.isSingleSelectMode()) {
            status.setVisibility(View.GONE);
            return;
        }
        status.setVisibility(View.VISIBLE);
        if (activity.isAllSameDateTileSelected(photo.dateTitle)) {
            status.setImageResource(R.drawable.ic_checkbox_marked_red);
        } else {
            status.setImageResource(R.drawable.ic_checkbox_circle_white);
            status.setImageDrawable(tintDrawable(status.getDrawable(), itemView.getResources().getColorStateList(R.color.clrGray)));
        }
    }

    /** The drawable (a mutable copy) drawn in the given colours. */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }
}
