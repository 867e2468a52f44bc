package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.app.Activity;

/**
 * The offer overlay of the card flow (returning-address labels, self-inking stamp): the offer's
 * picture with a yes and a no area; the listener gives the picture and hears the choice.
 */
public class OverlayDialog extends HolidayCardPreviewDialog {

    public interface OverlayListener {
        String getOverlayUrl();

        void onResult(boolean success);
    }

    public OverlayDialog(Activity activity, final OverlayListener listener) {
        super(activity, new PreviewCallback() {
            @Override
            public void onChoice(boolean isChosen) {
                listener.onResult(isChosen);
            }

            @Override
            public String getImageUrl() {
                String url = listener.getOverlayUrl();
                return url == null ? "" : url;
            }
        });
    }
}
