package com.alnoro.jallator.workflow.pages.holidaycard.editor;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

/**
 * The photo of one card (by template id) in HoliayCardEditorActivity: shown in an ImageTouchView with the card's
 * saved crop, reporting each change to the activity (its ImageTouchView.OnImageChangeListener).
 */
public class HolidayCardEditFragment extends Fragment {
    private String templateId;
    private ImageTouchView imageTouchView;
    private MDHolidayCardCart.PhotoItem openedPhoto;

    public void setTemplateID(String templateId) {
        this.templateId = templateId;
    }

    public ImageTouchView getImageTouchView() {
        return imageTouchView;
    }

    /** True when the card holds another photo than when the editor opened. */
    public boolean isPhotoReplaced() {
        MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);
        return item != null && item.getPhotoItem() != openedPhoto;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_holiday_card_edit, container, false);
        imageTouchView = root.findViewById(R.id.image);
        if (getActivity() instanceof ImageTouchView.OnImageChangeListener) {
            imageTouchView.setImageChangeListener((ImageTouchView.OnImageChangeListener) getActivity());
        }
        final MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);
        openedPhoto = item == null ? null : item.getPhotoItem();
        if (openedPhoto != null) {
            root.post(() -> loadPhoto(root, item));
        }
        return root;
    }

    private void loadPhoto(final View root, final MDHolidayCardCart.CardItem item) {
        String uri = TextUtils.isEmpty(openedPhoto.preview) ? openedPhoto.uri : openedPhoto.preview;
        ImageLoader.getInstance().loadBitmap(uri, new ImageSize(root.getWidth(), root.getHeight()),
                new ImageOptions.Builder().build(), new ImageLoadingListener2() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        if (bitmap == null || imageTouchView == null) {
                            return;
                        }
                        PhotoEditHelper helper = new PhotoEditHelper();
                        helper.setContainerSize(new SizeF(root.getWidth(), root.getHeight()));
                        helper.setPadding(new RectF(0, 0, 0, 0));
                        helper.setViewSize(new SizeF(bitmap.getWidth(), bitmap.getHeight()));
                        helper.setBitmapSize(new PhotoEditHelper.ImageSize(bitmap.getWidth(), bitmap.getHeight()));
                        if (item.getEditInfo() != null) {
                            helper.applyRelativeMeta(item.getEditInfo());
                        } else {
                            helper.resetMeta();
                        }
                        imageTouchView.setImageBitmap(bitmap);
                        imageTouchView.setInitialMaskHelper(helper);
                    }
                });
    }
}
