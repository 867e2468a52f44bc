/*
 * Holds the drawing flags of one tile view; they are filled through the nested Builder and read
 * through the getters. The Builder creates a single options object up front and writes each
 * setting straight into it. build() returns that same instance on every call, so a later setter
 * call on the builder still changes an object already handed out. Several builder methods are
 * second names for the same field, so whichever of them is called last decides the value.
 */
package com.alnoro.jallator.view;

import android.graphics.Point;

/**
 * How an FPTView draws a tile: with the tile frame (preview) or as a bare photo cell, single-row
 * margins, the add or blank placeholder, a placeholder image, the cell offset in a multi-tile
 * layout and the low-resolution warning. Built with {@link Builder}; the builder carries the names
 * the screens use.
 */
public class FPTViewOptions {
    /**
     * Set by setShowBorder, previewMode and preview alike, so the last of these calls decides the
     * value.
     */
    private boolean enabled;
    private boolean singleRow;
    /**
     * blank(true) also turns this on, while blank(false) never turns it off because it uses an
     * or-assignment.
     */
    private boolean addImage;
    private boolean blank;
    private boolean zoom;
    private boolean warningEnabled;
    /**
     * Starts true and no builder method changes it, so every built options object reports the
     * cache as enabled.
     */
    private boolean cacheEnabled = true;
    private boolean editable;
    private boolean touchEnabled;
    private boolean selectionMode;
    private boolean faceDetection;
    private String imageUrl;
    /**
     * Stays null unless setOffset or position is called; getOffset and getMultiTileInfo both
     * return this same Point object.
     */
    private Point offset;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSingleRow() {
        return singleRow;
    }

    public boolean isAddImage() {
        return addImage;
    }

    public boolean isBlank() {
        return blank;
    }

    // A tile built without an item (add button or blank tile) shows the placeholder.
    public boolean isEmptyTile() {
        // blank(true) also sets addImage, so the blank test only matters when addButton(false)
        // runs after blank(true) and leaves blank on with addImage off.
        return addImage || blank;
    }

    public boolean isForceAdd() {
        return false;
    }

    public boolean isZoom() {
        return zoom;
    }

    public boolean isWarningEnabled() {
        return warningEnabled;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Point getOffset() {
        return offset;
    }

    // The cell of the multi-tile layout this view shows.
    public Point getMultiTileInfo() {
        return offset;
    }

    public static class Builder {
        /**
         * Created once per builder and returned as is by build(), so builder calls after build()
         * change the options already in use.
         */
        private final FPTViewOptions options = new FPTViewOptions();

        public Builder setShowBorder(boolean show) {
            options.enabled = show;
            return this;
        }

        /**
         * Writes the same field as setShowBorder.
         */
        public Builder previewMode(boolean preview) {
            options.enabled = preview;
            return this;
        }

        public Builder preview(boolean preview) {
            return previewMode(preview);
        }

        public Builder singleRow(boolean singleRow) {
            options.singleRow = singleRow;
            return this;
        }

        public Builder addButton(boolean add) {
            options.addImage = add;
            return this;
        }

        public Builder blank(boolean blank) {
            options.blank = blank;
            // For example, addButton(true) then blank(false) keeps addImage true, and blank(true)
            // then addButton(false) leaves blank true with addImage false.
            options.addImage |= blank;
            return this;
        }

        public Builder zoomed(boolean zoomed) {
            options.zoom = zoomed;
            return this;
        }

        public Builder resolutionCheck(boolean check) {
            options.warningEnabled = check;
            return this;
        }

        /**
         * Second name of resolutionCheck; both set warningEnabled.
         */
        public Builder showWarning(boolean show) {
            return resolutionCheck(show);
        }

        public Builder setEditable(boolean editable) {
            options.editable = editable;
            return this;
        }

        public Builder editable(boolean editable) {
            return setEditable(editable);
        }

        public Builder setTouchEnabled(boolean enabled) {
            options.touchEnabled = enabled;
            return this;
        }

        public Builder selectionMode(boolean selection) {
            options.selectionMode = selection;
            return this;
        }

        public Builder deleteMode(boolean delete) {
            return selectionMode(delete);
        }

        public Builder faceDetection(boolean detect) {
            options.faceDetection = detect;
            return this;
        }

        public Builder setPlaceholderUri(String uri) {
            options.imageUrl = uri;
            return this;
        }

        public Builder setOffset(Point offset) {
            options.offset = offset;
            return this;
        }

        /**
         * Second name of setOffset; the Point is stored as given.
         */
        public Builder position(Point position) {
            return setOffset(position);
        }

        public FPTViewOptions build() {
            return options;
        }
    }
}
