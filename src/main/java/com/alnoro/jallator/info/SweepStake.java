/*
 * A plain holder with no logic of its own: every value is kept exactly as its setter gets it, and
 * its getter returns it unchanged. Values that were never set come back as their starting value:
 * an empty string for the text fields, false for the flags, 0 for the resource ids, and an empty
 * list for the items. A caller can therefore read a fresh entry without null checks on those
 * fields, until a setter is handed a null.
 */
package com.alnoro.jallator.info;

import java.util.ArrayList;
import java.util.List;

/**
 * The sweepstakes drawer entry as the server sends it (banner, info page, icons, apps to install)
 * plus the local cache paths and default art that SweepstakesDrawerHelper fills in.
 */
public class SweepStake {

    /**
     * Starts false and changes only through setShowSweepstakes.
     */
    private boolean showSweepstakes;
    /**
     * Starts false and changes only through setAllFileDownload.
     */
    private boolean allFileDownload;

    /**
     * The server values start as "" rather than null, so a getter on an entry that was never
     * filled returns an empty string.
     */
    private String sweepstakesBanner = "";
    private String sweepstakesInfoPo = "";
    private String sweepstakesBannerAnimation = "";
    private String sweepstakesDownloadIcon = "";
    private String sweepstakesInstalledIcon = "";

    /**
     * The local counterparts of the banner, animation and icon values also start as "" until a
     * path is set.
     */
    private String sweepstakesBannerPath = "";
    private String sweepstakesBannerAnimationPath = "";
    private String sweepstakesDownloadIconPath = "";
    private String sweepstakesInstalledIconPath = "";

    /**
     * Default art: the animation starts as "", and the three int resource fields below stay 0
     * until their setters run.
     */
    private String defaultSweepstakesBannerAnimation = "";
    private int defaultSweepstakesBannerRes;
    private int sweepstakesDownloadIconDefault;
    private int sweepstakesInstalledIconDefault;

    /**
     * Starts as an empty list, so the getter returns null only after setSweepStakeItemList was
     * given null.
     */
    private List<SweepStakeItem> sweepStakeItemList = new ArrayList<SweepStakeItem>();

    public boolean isShowSweepstakes() {
        return showSweepstakes;
    }

    public void setShowSweepstakes(boolean showSweepstakes) {
        this.showSweepstakes = showSweepstakes;
    }

    public boolean isAllFileDownload() {
        return allFileDownload;
    }

    public void setAllFileDownload(boolean allFileDownload) {
        this.allFileDownload = allFileDownload;
    }

    public String getSweepstakesBanner() {
        return sweepstakesBanner;
    }

    public void setSweepstakesBanner(String sweepstakesBanner) {
        this.sweepstakesBanner = sweepstakesBanner;
    }

    public String getSweepstakesInfoPo() {
        return sweepstakesInfoPo;
    }

    public void setSweepstakesInfoPo(String sweepstakesInfoPo) {
        this.sweepstakesInfoPo = sweepstakesInfoPo;
    }

    public String getSweepstakesBannerAnimation() {
        return sweepstakesBannerAnimation;
    }

    public void setSweepstakesBannerAnimation(String sweepstakesBannerAnimation) {
        this.sweepstakesBannerAnimation = sweepstakesBannerAnimation;
    }

    public String getSweepstakesDownloadIcon() {
        return sweepstakesDownloadIcon;
    }

    public void setSweepstakesDownloadIcon(String sweepstakesDownloadIcon) {
        this.sweepstakesDownloadIcon = sweepstakesDownloadIcon;
    }

    public String getSweepstakesInstalledIcon() {
        return sweepstakesInstalledIcon;
    }

    public void setSweepstakesInstalledIcon(String sweepstakesInstalledIcon) {
        this.sweepstakesInstalledIcon = sweepstakesInstalledIcon;
    }

    public String getSweepstakesBannerPath() {
        return sweepstakesBannerPath;
    }

    public void setSweepstakesBannerPath(String sweepstakesBannerPath) {
        this.sweepstakesBannerPath = sweepstakesBannerPath;
    }

    public String getSweepstakesBannerAnimationPath() {
        return sweepstakesBannerAnimationPath;
    }

    public void setSweepstakesBannerAnimationPath(String sweepstakesBannerAnimationPath) {
        this.sweepstakesBannerAnimationPath = sweepstakesBannerAnimationPath;
    }

    public String getSweepstakesDownloadIconPath() {
        return sweepstakesDownloadIconPath;
    }

    public void setSweepstakesDownloadIconPath(String sweepstakesDownloadIconPath) {
        this.sweepstakesDownloadIconPath = sweepstakesDownloadIconPath;
    }

    public String getSweepstakesInstalledIconPath() {
        return sweepstakesInstalledIconPath;
    }

    public void setSweepstakesInstalledIconPath(String sweepstakesInstalledIconPath) {
        this.sweepstakesInstalledIconPath = sweepstakesInstalledIconPath;
    }

    public String getDefaultSweepstakesBannerAnimation() {
        return defaultSweepstakesBannerAnimation;
    }

    public void setDefaultSweepstakesBannerAnimation(String defaultSweepstakesBannerAnimation) {
        this.defaultSweepstakesBannerAnimation = defaultSweepstakesBannerAnimation;
    }

    public int getDefaultSweepstakesBannerRes() {
        return defaultSweepstakesBannerRes;
    }

    public void setDefaultSweepstakesBannerRes(int defaultSweepstakesBannerRes) {
        this.defaultSweepstakesBannerRes = defaultSweepstakesBannerRes;
    }

    public int getSweepstakesDownloadIconDefault() {
        return sweepstakesDownloadIconDefault;
    }

    public void setSweepstakesDownloadIconDefault(int sweepstakesDownloadIconDefault) {
        this.sweepstakesDownloadIconDefault = sweepstakesDownloadIconDefault;
    }

    public int getSweepstakesInstalledIconDefault() {
        return sweepstakesInstalledIconDefault;
    }

    public void setSweepstakesInstalledIconDefault(int sweepstakesInstalledIconDefault) {
        this.sweepstakesInstalledIconDefault = sweepstakesInstalledIconDefault;
    }

    /**
     * Returns the held list itself rather than a copy, so items a caller adds or removes change
     * this entry.
     */
    public List<SweepStakeItem> getSweepStakeItemList() {
        return sweepStakeItemList;
    }

    /**
     * Keeps the caller's list reference without copying it, so later changes to that list are seen
     * here.
     */
    public void setSweepStakeItemList(List<SweepStakeItem> sweepStakeItemList) {
        this.sweepStakeItemList = sweepStakeItemList;
    }
}
