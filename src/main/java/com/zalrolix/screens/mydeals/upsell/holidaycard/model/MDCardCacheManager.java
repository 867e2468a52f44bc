package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.mydeaslib.MyDealsSource;

/**
 * What the app remembers of the holiday card offer: where it was opened from, the last step the
 * customer clicked for a holiday, and whether the card PCU was shown (kept across launches).
 */
public class MDCardCacheManager {

    private static final String KEY_PCU_SHOWN = "holiday_card_pcu_shown";

    private static final MDCardCacheManager instance = new MDCardCacheManager();

    private MyDealsSource holidaySource = MyDealsSource.pcu;
    private String lastClickedHolidayId;
    private int lastClickedStep;

    public static MDCardCacheManager getInstance() {
        return instance;
    }

    public MyDealsSource getHolidaySource() {
        return holidaySource;
    }

    public void setHolidaySource(MyDealsSource source) {
        holidaySource = source;
    }

    /**
     * step: 1 card opened, 2 designing, 3 paid, 4 PCU shown.
     */
    public void setLastClicked(String holidayId, int step) {
        lastClickedHolidayId = holidayId;
        lastClickedStep = step;
    }

    public void clearLastClicked() {
        lastClickedHolidayId = null;
        lastClickedStep = 0;
    }

    public boolean hasPCUShown() {
        return SecurePreferences.instance().getBoolean(KEY_PCU_SHOWN, false);
    }

    public void setPCUShown(boolean shown) {
        SecurePreferences.instance().putBoolean(KEY_PCU_SHOWN, shown);
    }

    /**
     * Reports the card view with the source it was opened from.
     */
    public void trackHolidayCardView(String holidayId) {
        if (holidayId == null || holidaySource == null) {
            return;
        }
        TrackingManager.getInstance().trackHolidayCardView(holidayId, holidaySource.name(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                ScreenLog.debug("trackHolidayCardView", "SUCCESS");
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(String error) {
                ScreenLog.debug("trackHolidayCardView", "FAILED");
            }
        });
    }

    /**
     * Forgets the cards the customer clicked (sign-out, order placed).
     */
    public static void clearCardItems() {
        instance.clearLastClicked();
    }

    /**
     * Forgets everything, the PCU flag included (locale change).
     */
    public static void clearAllHolidayData() {
        clearCardItems();
        instance.holidaySource = MyDealsSource.pcu;
        SecurePreferences.instance().remove(KEY_PCU_SHOWN);
    }
}
