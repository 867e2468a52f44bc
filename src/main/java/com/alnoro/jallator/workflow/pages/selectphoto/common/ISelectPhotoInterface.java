/*
 * Declares what the picker activity can ask of a source page: moving between albums and the root,
 * login outcomes, selecting or clearing a whole album or one date title, bottom bar visibility,
 * forwarded activity results and release. The page answers with its Source, its ViewState and its
 * content observer.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.common;

import android.content.Intent;

import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.zalrolix.fplib.workflow.selectphoto.ViewState;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

/**
 * One source page (tab) of the older picker, as its SelectPhotoActivity drives it: a grid page
 * (SelectPhotoFragmentBase) or the Dropbox page that hosts two of them.
 */
public interface ISelectPhotoInterface {
    Source getSource();
    ViewState getState();
    void onPageScrolled();
    void setupGridSource(boolean refresh);
    boolean goBackIfNeeded();
    boolean goBackToRoot();
    void gotoAlbum(Album album);
    void refreshGrid();
    void hideProgress();
    void loginSuccess();
    void loginFailed();
    boolean isSameTitleAllSelected(String title);
    void OnSelectAllFromCurrentAlbum();
    void OnClearAllFromCurrentAlbum();
    void OnSelectAllSameDateTitleFromCurrentAlbum(String dateTitle);
    void stopSelectAll(boolean stop);
    void setenableSelectAll(boolean enabled);
    void setBottomBarVisible();
    void setBottomBarHide();
    /**
     * The return type is SelectPhotoFragmentBase's nested observer class, so every implementation
     * is tied to that base class.
     */
    SelectPhotoFragmentBase.LocalContentObserver getContentObserver();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void release();
    void setBottomBarVisibleOnFlag(boolean visible);
    int getItemCountSameDateTitle(String dateTitle, int start);
    void OnClearAllSameDateTileFromCurrentAlbum(String dateTitle, int position);
    void setPreviousSourceLocation(Source source, Album album);
}
