package com.zalrolix.fplib.workflow.selectphoto.common;

import java.io.Serializable;

/**
 * One picture of a photo source, as the providers fill it and the picker, carts and editors read it.
 * Albums are photos too (see {@link Album}), so a grid can hold both.
 */
public class Photo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public Source from;
    public String name;
    /** Full-size image (file:// for local photos, a URL for cloud ones). */
    public String path;
    /** Used when {@link #path} cannot be loaded. */
    public String pathFallBack;
    /** Screen-size image. */
    public String lowResPath;
    public String thumbPath;
    public int width;
    public int height;
    /** File size in bytes, as text. */
    public String size;
    public long timestamp;
    public long timestampFetched;
    public long lastmodified;
    public long latestmodifieditemstamp;
    public String checkSum;
    /** MediaStore orientation in degrees. */
    public int orientation;
    /** Orientation tag handed to the cart (-1 when unknown). */
    public int tag_orientation = -1;
    public boolean isSquare;
    public String dateTitle;
    public String contributorName;
    public String comment;
    public String location;
    public int likesCount;
    public BorderImageView.BORDER_IMAGE_STATUS currentBorderState;
    /** A date-title row of the grid (the older picker), not a picture. */
    public boolean isDateTile;
    /** Date text the older picker's grid shows above a day's photos. */
    public String handleTitle;

    public boolean isAlbum() {
        return false;
    }
}
