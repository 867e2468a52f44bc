package com.zalrolix.fplib.workflow.selectphoto.common;

/** A folder of a photo source; {@link #path}/{@link #thumbPath} hold its cover. */
public class Album extends Photo {
    private static final long serialVersionUID = 1L;

    public String parentID;
    public String coverPhotoID;
    public int count;
    public boolean _hasPhotos;
    public boolean isAutoBackupOfGoogle;
    /** Grid position to scroll back to (-1 when none). */
    public int latestPosition = -1;
    public int lastSelectedPhotoPosition = -1;
    /** Last change of the folder, as the source reports it (the older picker sorts Drive folders by it). */
    public String updatedTime;
    public int originalCount;

    @Override
    public boolean isAlbum() {
        return true;
    }
}
