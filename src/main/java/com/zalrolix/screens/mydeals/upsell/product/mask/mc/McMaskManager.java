package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

/**
 * The mask deal as a deep link or the drawer opened it: the deep-link parameter and whether the
 * designer offers to add another mask.
 */
public class McMaskManager {
    private static McMaskManager instance;
    private McMaskParam param;
    private boolean addAnother;

    public static McMaskManager getInstance() {
        if (instance == null) {
            instance = new McMaskManager();
        }
        return instance;
    }

    public McMaskParam getParam() {
        return param;
    }

    public void setParam(McMaskParam param) {
        this.param = param;
    }

    /** Forgets the deep link once its parameter has been read. */
    public void clearState() {
        param = null;
    }

    public boolean isFromDeeplink() {
        return DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup());
    }

    /** The deal is a post-checkout offer (opened by a deep link or from the drawer). */
    public boolean isPcuMode() {
        return DeeplinkUtils.isPCU(MyDealsUpsellManager.getInstance().getGroup());
    }

    public boolean isAddAnother() {
        return addAnother;
    }

    public void setAddAnother(boolean addAnother) {
        this.addAnother = addAnother;
    }

    public boolean useAddAnother() {
        return addAnother;
    }
}
