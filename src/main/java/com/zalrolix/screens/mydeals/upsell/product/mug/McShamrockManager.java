package com.zalrolix.screens.mydeals.upsell.product.mug;

/**
 * The shamrock mug deal: the deep-link parameter that turns the shamrock designer on.
 */
public class McShamrockManager {
    private static McShamrockManager instance;
    private McShamRockParam param;

    public static McShamrockManager getInstance() {
        if (instance == null) {
            instance = new McShamrockManager();
        }
        return instance;
    }

    public McShamRockParam getParam() {
        return param;
    }

    public void setParam(McShamRockParam param) {
        this.param = param;
    }
}
