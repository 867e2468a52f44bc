package com.zalrolix.fplib.workflow.selectphoto.gdrive;

/** The Google Drive page: the same Google sign-in page and button as its Google Photos sibling. */
public class GDriveSelectPhotoFragment extends com.zalrolix.fplib.workflow.selectphoto.picasa.PicasaSelectPhotoFragment {
}
