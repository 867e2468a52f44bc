/*
 * Holds the host's choices as plain fields with defaults: PHOTOTILES, library enabled, every look
 * flag false and every key an empty string. Each setter returns the same object, so calls can be
 * chained before the object is passed to init. Keys are set in groups: setGoogle, setInstagram and
 * setSnapfish each overwrite all three of their values at once. Passing null for one part of a
 * group replaces its empty default with null, because no setter checks its arguments.
 */
package com.zalrolix.fplib;

/**
 * Settings the host app hands to {@link FPLibManager#init}: which app it is, the picker's look, and the
 * keys of the photo sources. Built with the chained setters.
 */
public class FPLibConfig {

    /**
     * Tells the library which host app is using it; PHOTOTILES stays in effect when setAppType is
     * never called.
     */
    public enum AppType {
        PHOTOTILES, EASYTILES, JALLATOR, PHOTOBOOKS, GIFTS, INK, POSTGRAM
    }

    private AppType appType = AppType.PHOTOTILES;
    private boolean fplibEnabled = true;
    /**
     * Each of these four flags stays false until its setter is called.
     */
    private boolean simpleMode;
    private boolean allowHalfScreen;
    private boolean centerVertically;
    private boolean previewDisabled;
    // A source the host sets no keys for keeps empty ones: its sign-in page then fails to load.
    private String googleClientId = "";
    private String googleApiKey = "";
    private String googleAppName = "";
    private String instagramAppId = "";
    private String instagramAppSecret = "";
    private String instagramRedirectUrl = "";
    private String oneDriveClientId = "";
    private String snapfishClientId = "";
    private String snapfishStageClientId = "";
    private String snapfishCallbackUrl = "";

    public AppType getAppType() { return appType; }
    /**
     * A null argument is stored as is, so getAppType then returns null instead of the PHOTOTILES
     * default.
     */
    public FPLibConfig setAppType(AppType appType) { this.appType = appType; return this; }

    /** false keeps the library disabled after init (FPLibManager.isEnabled). */
    public boolean isFplibEnabled() { return fplibEnabled; }
    public FPLibConfig setFplibEnabled(boolean fplibEnabled) { this.fplibEnabled = fplibEnabled; return this; }

    /** Simple mode shows fewer sources by default (SelectPhotoMainFragment). */
    public boolean isSimpleMode() { return simpleMode; }
    public FPLibConfig setSimpleMode(boolean simpleMode) { this.simpleMode = simpleMode; return this; }

    public boolean allowHalfScreen() { return allowHalfScreen; }
    public FPLibConfig setAllowHalfScreen(boolean allowHalfScreen) { this.allowHalfScreen = allowHalfScreen; return this; }

    public boolean isCenterVertically() { return centerVertically; }
    public FPLibConfig setCenterVertically(boolean centerVertically) { this.centerVertically = centerVertically; return this; }

    public boolean isPreviewDisabled() { return previewDisabled; }
    public FPLibConfig setPreviewDisabled(boolean previewDisabled) { this.previewDisabled = previewDisabled; return this; }

    public String getGoogleClientId() { return googleClientId; }
    public String getGoogleApiKey() { return googleApiKey; }
    public String getGoogleAppName() { return googleAppName; }
    /**
     * All three Google values are replaced together, so changing one means passing the other two
     * again, for example from their getters.
     */
    public FPLibConfig setGoogle(String clientId, String apiKey, String appName) {
        this.googleClientId = clientId;
        this.googleApiKey = apiKey;
        this.googleAppName = appName;
        return this;
    }

    public String getInstagramAppId() { return instagramAppId; }
    public String getInstagramAppSecret() { return instagramAppSecret; }
    public String getInstagramRedirectUrl() { return instagramRedirectUrl; }
    /**
     * The id, secret and redirect url are replaced together; any that is left out has to be passed
     * again from its getter.
     */
    public FPLibConfig setInstagram(String appId, String appSecret, String redirectUrl) {
        this.instagramAppId = appId;
        this.instagramAppSecret = appSecret;
        this.instagramRedirectUrl = redirectUrl;
        return this;
    }

    public String getOneDriveClientId() { return oneDriveClientId; }
    public FPLibConfig setOneDriveClientId(String oneDriveClientId) { this.oneDriveClientId = oneDriveClientId; return this; }

    public String getSnapfishClientId() { return snapfishClientId; }
    public String getSnapfishStageClientId() { return snapfishStageClientId; }
    public String getSnapfishCallbackUrl() { return snapfishCallbackUrl; }
    /**
     * Both client ids and the callback url are replaced in one call, in the order given by the
     * parameters.
     */
    public FPLibConfig setSnapfish(String clientId, String stageClientId, String callbackUrl) {
        this.snapfishClientId = clientId;
        this.snapfishStageClientId = stageClientId;
        this.snapfishCallbackUrl = callbackUrl;
        return this;
    }
}
