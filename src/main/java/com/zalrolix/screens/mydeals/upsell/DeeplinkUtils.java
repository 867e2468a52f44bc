package com.zalrolix.screens.mydeals.upsell;

/**
 * How the deals flow was entered (the deals group). The code tells drawer, deeplink and normal
 * flows apart; isPCU and isDeals compare the constants themselves.
 */
public enum DeeplinkUtils {
    DEALS_FROM_DRAWER("drawer"),
    DEALS_FROM_DEEPLINK("drawer"),
    PCU_FROM_DEEPLINK("deeplink"),
    PCU_FROM_DRAWER("deeplink"),
    NORMAL("normal"),
    NORMAL_DEALS("normal"),
    NORMAL_POST_PCU("normal"),
    POST_PCU_BEFORE_CHECKOUT("normal");

    private final String code;

    DeeplinkUtils(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return code;
    }

    public String getValue() {
        return code;
    }

    public static boolean isFromDrawer(DeeplinkUtils group) {
        return group != null && "drawer".equals(group.code);
    }

    public static boolean isFromDeeplink(DeeplinkUtils group) {
        return group != null && "deeplink".equals(group.code);
    }

    public static boolean isPCU(DeeplinkUtils group) {
        return PCU_FROM_DEEPLINK == group || PCU_FROM_DRAWER == group || NORMAL_POST_PCU == group;
    }

    public static boolean isDeals(DeeplinkUtils group) {
        return DEALS_FROM_DEEPLINK == group || DEALS_FROM_DRAWER == group || NORMAL_DEALS == group;
    }
}
