package com.alnoro.jallator.info;

/**
 * One app of the sweepstakes drawer. name, img, link and need_show come from the server JSON (Gson,
 * so the field names are the JSON keys); the rest is set on the device by SweepstakesDrawerHelper.
 */
public class SweepStakeItem {

    private String name;
    private String img = "";
    private String link;
    private int need_show;

    private transient String appName;
    private transient String subTitle;
    private transient boolean showSubTitle;
    private transient int localRes;
    private transient String imgFilePath;

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getLink() {
        return link;
    }

    public int getNeed_show() {
        return need_show;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public boolean getShowSubTitle() {
        return showSubTitle;
    }

    public void setShowSubTitle(boolean showSubTitle) {
        this.showSubTitle = showSubTitle;
    }

    public int getLocalRes() {
        return localRes;
    }

    public void setLocalRes(int localRes) {
        this.localRes = localRes;
    }

    public String getImgFilePath() {
        return imgFilePath;
    }

    public void setImgFilePath(String imgFilePath) {
        this.imgFilePath = imgFilePath;
    }
}
