package com.zalrolix.fplib.workflow.selectphoto

// The per-source banner helpers that SelectPhotoSource.create hands out. None of these sources
// counts premade photos of its own, so each keeps the base behaviour.
class LocalSelectPhoto : SelectPhotoSource()
class InstagramSelectPhoto : SelectPhotoSource()
class FacebookSelectPhoto : SelectPhotoSource()
class PicasaSelectPhoto : SelectPhotoSource()
class DropboxSelectPhoto : SelectPhotoSource()
class OneDriveSelectPhoto : SelectPhotoSource()
class GoogleDriveSelectPhoto : SelectPhotoSource()
class RecentPhotosSelectPhoto : SelectPhotoSource()
class SnapFishSelectPhoto : SelectPhotoSource()
