/*
 * Declares what a source page of the photo picker must offer. This covers its source, view state
 * and current album, going back through albums, grid setup and refresh, login results, select-all
 * and clear on the current album, single-photo selection changes and release. The interface holds
 * no code, so each page supplies the behaviour.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import com.zalrolix.fplib.workflow.selectphoto.ViewState;

/** One source page (tab) of the picker, as SelectPhotoMainFragment drives it. */
public interface ISelectPhotoInterface {
    Source getSource();
    ViewState getState();
    Album getCurrentAlbum();
    boolean onPageScrolled();
    void setupGridSource(boolean refresh);
    boolean goBackIfNeeded();
    boolean goBackToRoot();
    void setPreviousSourceLocation(Source source, Album album);
    void refreshGrid();
    void hideProgress();
    void loginSuccess();
    void loginFailed();
    boolean isSameTitleAllSelected(String title);
    boolean IsCurAlbumAllSelected();
    void OnSelectAllFromCurrentAlbum();
    void OnClearAllFromCurrentAlbum();
    void OnClearLastSelectPhoto();
    void stopSelectAll(boolean prompt);
    void setenableSelectAll(boolean enabled);
    void unselectPhotoFromRootAlbum(Photo photo);
    void unselectPhotoFromCurrentAlbum(Photo photo);
    void onPhotoSelectChanged(Photo photo, boolean selected, int handle, boolean animate);
    void setIsCreateNewBook(boolean createNewBook);
    void release();
}
