/*
 * Gives the photo picker's code int constants for its Android resources, grouped into nested
 * holder classes by resource kind. Because R is not imported, every R here is the R class of this
 * package, com.zalrolix.fplib. The holders only copy values: each field reads one field of R.anim,
 * R.color, R.dimen, R.drawable, R.id, R.layout, R.string or R.style. Several kinds have more than
 * one holder (Color, color and Colors; Id, id, Ids and ViewIds; the four style holders), so
 * callers reach a resource through whichever holder they were written against. Renaming a resource
 * means updating every holder that names it.
 */
package com.zalrolix.fplib;

/**
 * Resource ids of the photo picker, by kind. Every field is R.<kind>.<name>: the field name itself for values
 * (ids, strings, colours, dimensions, styles), its snake_case form for files (layouts, drawables, anims).
 */
public final class AppResources {

    /**
     * The private constructor means no instance can be made; all access goes through the static
     * nested classes.
     */
    private AppResources() {
    }

    /**
     * Ids of the enter and exit animations, taken from R.anim.
     */
    public static final class Anims {
        public static final int enter = R.anim.enter;
        public static final int exit = R.anim.exit;
    }

    /**
     * Color and the lowercase color below are two different classes, because Java names are
     * case-sensitive. A caller's reference must use the exact case of the holder that declares the
     * field it needs.
     */
    public static final class Color {
        public static final int dialogButtonText = R.color.dialogButtonText;
    }

    /**
     * Each field here has the same name as its resource in R.color, including the camelCase
     * selectPhotoBottomBarBackground.
     */
    public static final class color {
        public static final int edit_border = R.color.edit_border;
        public static final int google_photos_tab = R.color.google_photos_tab;
        public static final int google_photos_tab_selected = R.color.google_photos_tab_selected;
        public static final int menu_label_default = R.color.menu_label_default;
        public static final int menu_label_disabled = R.color.menu_label_disabled;
        public static final int menu_label_highlight = R.color.menu_label_highlight;
        public static final int menu_label_normal = R.color.menu_label_normal;
        public static final int photo_background = R.color.photo_background;
        public static final int selectPhotoBottomBarBackground = R.color.selectPhotoBottomBarBackground;
        public static final int text_disabled = R.color.text_disabled;
        public static final int text_highlight = R.color.text_highlight;
    }

    /**
     * In this holder the field names do not always match the resource names. SELECTED_BORDER reads
     * R.color.selected_border and disabledText reads R.color.disabled_text, so searching for one
     * name will not find the other.
     */
    public static final class Colors {
        public static final int SELECTED_BORDER = R.color.selected_border;
        public static final int disabled = R.color.disabled;
        public static final int disabledText = R.color.disabled_text;
        public static final int highlight = R.color.highlight;
    }

    /**
     * Holds a single dimension, read from R.dimen under the same camelCase name. The lowercase
     * dimen class below is a separate holder.
     */
    public static final class Dimen {
        public static final int halfScreenGuidelinePercent = R.dimen.halfScreenGuidelinePercent;
    }

    /**
     * Sizes of album covers, thumbnails and the tab bar, each read from R.dimen under the same
     * name.
     */
    public static final class dimen {
        public static final int album_image_height = R.dimen.album_image_height;
        public static final int album_image_width = R.dimen.album_image_width;
        public static final int tab_bar_height = R.dimen.tab_bar_height;
        public static final int thumbnail_height = R.dimen.thumbnail_height;
        public static final int thumbnail_width = R.dimen.thumbnail_width;
    }

    /**
     * The drawables come in pairs. Each of the four edit menu items has a normal and a _pressed
     * image, and each source tab has a normal and a _selected image. The two images of a pair are
     * separate resources, so adding a menu item or tab means adding both a resource and a field
     * for each state.
     */
    public static final class drawable {
        public static final int edit_menu_item1 = R.drawable.edit_menu_item1;
        public static final int edit_menu_item1_pressed = R.drawable.edit_menu_item1_pressed;
        public static final int edit_menu_item2 = R.drawable.edit_menu_item2;
        public static final int edit_menu_item2_pressed = R.drawable.edit_menu_item2_pressed;
        public static final int edit_menu_item3 = R.drawable.edit_menu_item3;
        public static final int edit_menu_item3_pressed = R.drawable.edit_menu_item3_pressed;
        public static final int edit_menu_item4 = R.drawable.edit_menu_item4;
        public static final int edit_menu_item4_pressed = R.drawable.edit_menu_item4_pressed;
        public static final int frame_warning = R.drawable.frame_warning;
        public static final int ic_action_confirm = R.drawable.ic_action_confirm;
        public static final int ic_menu_more = R.drawable.ic_menu_more;
        public static final int ic_none_selected = R.drawable.ic_none_selected;
        public static final int ic_other_page_selected = R.drawable.ic_other_page_selected;
        public static final int ic_page_selected = R.drawable.ic_page_selected;
        public static final int image_empty_placeholder = R.drawable.image_empty_placeholder;
        public static final int image_loading_placeholder = R.drawable.image_loading_placeholder;
        public static final int tab_dropbox = R.drawable.tab_dropbox;
        public static final int tab_dropbox_selected = R.drawable.tab_dropbox_selected;
        public static final int tab_facebook = R.drawable.tab_facebook;
        public static final int tab_facebook_selected = R.drawable.tab_facebook_selected;
        public static final int tab_google_drive = R.drawable.tab_google_drive;
        public static final int tab_google_drive_selected = R.drawable.tab_google_drive_selected;
        public static final int tab_instagram = R.drawable.tab_instagram;
        public static final int tab_instagram_selected = R.drawable.tab_instagram_selected;
        public static final int tab_jallator = R.drawable.tab_jallator;
        public static final int tab_jallator_selected = R.drawable.tab_jallator_selected;
        public static final int tab_local = R.drawable.tab_local;
        public static final int tab_local_selected = R.drawable.tab_local_selected;
        public static final int tab_onedrive = R.drawable.tab_onedrive;
        public static final int tab_onedrive_selected = R.drawable.tab_onedrive_selected;
        public static final int tab_picasa = R.drawable.tab_picasa;
        public static final int tab_picasa_selected = R.drawable.tab_picasa_selected;
        public static final int tab_recent = R.drawable.tab_recent;
        public static final int tab_recent_selected = R.drawable.tab_recent_selected;
        public static final int tab_snapfish = R.drawable.tab_snapfish;
        public static final int tab_snapfish_selected = R.drawable.tab_snapfish_selected;
    }

    /**
     * Maps the camelCase field defaultAlbumCover to the snake_case drawable default_album_cover.
     */
    public static final class DrawableKeys {
        public static final int defaultAlbumCover = R.drawable.default_album_cover;
    }

    /**
     * Most fields keep their resource's name. otherPageSelectedIcon, selectedIcon and
     * unselectedIcon are camelCase fields for the snake_case drawables other_page_selected_icon,
     * selected_icon and unselected_icon.
     */
    public static final class Drawables {
        public static final int ic_action_done = R.drawable.ic_action_done;
        public static final int ic_done = R.drawable.ic_done;
        public static final int ic_photo_selected = R.drawable.ic_photo_selected;
        public static final int ic_photo_unselected = R.drawable.ic_photo_unselected;
        public static final int image_empty = R.drawable.image_empty;
        public static final int image_loading = R.drawable.image_loading;
        public static final int loading_placeholder = R.drawable.loading_placeholder;
        public static final int otherPageSelectedIcon = R.drawable.other_page_selected_icon;
        public static final int selectedIcon = R.drawable.selected_icon;
        public static final int unselectedIcon = R.drawable.unselected_icon;
    }

    /**
     * View ids of the picker's containers and guideline, read from R.id under the same names.
     */
    public static final class Id {
        public static final int bottomFragmentContainer = R.id.bottomFragmentContainer;
        public static final int constraintContainer = R.id.constraintContainer;
        public static final int fragmentContainer = R.id.fragmentContainer;
        public static final int guideline = R.id.guideline;
    }

    /**
     * Each field has the same name as its R.id entry, so the view ids can be snake_case or
     * camelCase, as in album_count and albumCameraLayout.
     */
    public static final class id {
        public static final int action_button = R.id.action_button;
        public static final int albumCameraLayout = R.id.albumCameraLayout;
        public static final int album_count = R.id.album_count;
        public static final int album_image = R.id.album_image;
        public static final int album_info = R.id.album_info;
        public static final int album_name = R.id.album_name;
        public static final int album_progress = R.id.album_progress;
        public static final int back = R.id.back;
        /**
         * This is the same R.id entry that Ids.borderImage reads, so the two constants always hold
         * the same value.
         */
        public static final int border_image = R.id.border_image;
        public static final int bottomBarIcon = R.id.bottomBarIcon;
        public static final int bottomBarTitle = R.id.bottomBarTitle;
        public static final int bottom_bar = R.id.bottom_bar;
        public static final int buttonGetPermission = R.id.buttonGetPermission;
        public static final int left_button = R.id.left_button;
        public static final int loading_bar = R.id.loading_bar;
        public static final int menu_button_icon = R.id.menu_button_icon;
        public static final int menu_button_label = R.id.menu_button_label;
        public static final int permissionPrompt = R.id.permissionPrompt;
        public static final int photo_image = R.id.photo_image;
        public static final int right_button = R.id.right_button;
        public static final int status_image = R.id.status_image;
        public static final int tab_indicator = R.id.tab_indicator;
        public static final int tabs_container = R.id.tabs_container;
        public static final int tips_text = R.id.tips_text;
        public static final int titleDenied = R.id.titleDenied;
        public static final int titlePermissionRequest = R.id.titlePermissionRequest;
        public static final int view_pager = R.id.view_pager;
    }

    /**
     * Each field keeps its id's name except borderImage, which reads border_image. The names
     * actionButton and rightButton here are separate view ids from action_button and right_button
     * in the lowercase id class.
     */
    public static final class Ids {
        public static final int actionButton = R.id.actionButton;
        public static final int album_view_pager = R.id.album_view_pager;
        public static final int allPhotosTab = R.id.allPhotosTab;
        /**
         * Reads R.id.border_image, the same entry as id.border_image. A layout that renames that
         * id changes both constants.
         */
        public static final int borderImage = R.id.border_image;
        public static final int border_view = R.id.border_view;
        public static final int bottomBar = R.id.bottomBar;
        public static final int bottomNavigation = R.id.bottomNavigation;
        public static final int captionAutofit = R.id.captionAutofit;
        public static final int container = R.id.container;
        public static final int content_layout = R.id.content_layout;
        public static final int countText = R.id.countText;
        public static final int emptyInfoBottom = R.id.emptyInfoBottom;
        public static final int emptyState = R.id.emptyState;
        public static final int extraView = R.id.extraView;
        public static final int foldersTab = R.id.foldersTab;
        public static final int footerBar = R.id.footerBar;
        public static final int fullScreenPreview = R.id.fullScreenPreview;
        public static final int grid_view = R.id.grid_view;
        public static final int header_image = R.id.header_image;
        public static final int hintText = R.id.hintText;
        public static final int image_container = R.id.image_container;
        public static final int image_holder = R.id.image_holder;
        public static final int loadingPanel = R.id.loadingPanel;
        public static final int loading_image = R.id.loading_image;
        public static final int loading_layout = R.id.loading_layout;
        public static final int mask_container = R.id.mask_container;
        public static final int messageText = R.id.messageText;
        public static final int overlay = R.id.overlay;
        public static final int photoGrid = R.id.photoGrid;
        public static final int photoImage = R.id.photoImage;
        public static final int progressOverlay = R.id.progressOverlay;
        public static final int rightButton = R.id.rightButton;
        public static final int root_layout = R.id.root_layout;
        public static final int scrollPanel = R.id.scrollPanel;
        public static final int selectAll = R.id.selectAll;
        public static final int spinner = R.id.spinner;
        public static final int statusText = R.id.statusText;
        public static final int subtitleText = R.id.subtitleText;
        public static final int takePhoto = R.id.takePhoto;
        public static final int titleAutofit = R.id.titleAutofit;
        public static final int toolbar = R.id.toolbar;
        public static final int viewPager = R.id.viewPager;
        public static final int webContent = R.id.webContent;
    }

    /**
     * camelCase fields for snake_case layout files. For example, activitySelectPhoto reads
     * R.layout.activity_select_photo.
     */
    public static final class Layout {
        public static final int activitySelectPhoto = R.layout.activity_select_photo;
        public static final int dialogSelectPhotoBottom = R.layout.dialog_select_photo_bottom;
        public static final int selectPhotoFullScreen = R.layout.select_photo_full_screen;
        public static final int selectPhotoHalfScreen = R.layout.select_photo_half_screen;
        public static final int viewSelectPhotoBottom = R.layout.view_select_photo_bottom;
    }

    /**
     * The field names match the layout file names exactly.
     */
    public static final class layout {
        public static final int album_item = R.layout.album_item;
        public static final int fragment_select_photo_main = R.layout.fragment_select_photo_main;
        public static final int photo_grid_item = R.layout.photo_grid_item;
        public static final int wd_menu_view_button = R.layout.wd_menu_view_button;
    }

    /**
     * Mixes the two naming styles. activity_full_screen_photo_browser, edit_easier_activity and
     * fragment_photo_edit keep their file names, while dropboxSelectPhoto,
     * dropboxSelectPhotoHosted and selectPhoto are camelCase forms of theirs.
     */
    public static final class Layouts {
        public static final int activity_full_screen_photo_browser = R.layout.activity_full_screen_photo_browser;
        public static final int dropboxSelectPhoto = R.layout.dropbox_select_photo;
        public static final int dropboxSelectPhotoHosted = R.layout.dropbox_select_photo_hosted;
        public static final int edit_easier_activity = R.layout.edit_easier_activity;
        public static final int fragment_photo_edit = R.layout.fragment_photo_edit;
        public static final int selectPhoto = R.layout.select_photo;
    }

    /**
     * Strings for the edit menu titles and the error and progress texts. progress_message and
     * progress_title are also declared in StringKeys with the same resources, so either holder
     * gives the same id.
     */
    public static final class string {
        public static final int edit_menu_item1_title = R.string.edit_menu_item1_title;
        public static final int edit_menu_item2_title = R.string.edit_menu_item2_title;
        public static final int edit_menu_item3_title = R.string.edit_menu_item3_title;
        public static final int edit_menu_item4_title = R.string.edit_menu_item4_title;
        public static final int error_message = R.string.error_message;
        public static final int error_title = R.string.error_title;
        public static final int positive_button = R.string.positive_button;
        public static final int progress_message = R.string.progress_message;
        public static final int progress_title = R.string.progress_title;
    }

    /**
     * The largest string holder. Every field reads the R.string entry of the same name.
     * progressMessage and progressTitle are separate string resources from progress_message and
     * progress_title, which this holder and string both also expose.
     */
    public static final class StringKeys {
        public static final int action_confirm = R.string.action_confirm;
        public static final int albums = R.string.albums;
        public static final int dropbox_app_key = R.string.dropbox_app_key;
        public static final int already_used_message = R.string.already_used_message;
        public static final int already_used_message_single = R.string.already_used_message_single;
        public static final int already_used_title = R.string.already_used_title;
        public static final int cameraAlbumName = R.string.cameraAlbumName;
        public static final int cameraFileName = R.string.cameraFileName;
        public static final int cameraMessage = R.string.cameraMessage;
        public static final int cameraPermissionDenied = R.string.cameraPermissionDenied;
        public static final int cameraTitle = R.string.cameraTitle;
        public static final int clearAll = R.string.clearAll;
        public static final int clearingPhotos = R.string.clearingPhotos;
        public static final int cover_photos = R.string.cover_photos;
        public static final int defaultAlbumName = R.string.defaultAlbumName;
        public static final int detecting_faces = R.string.detecting_faces;
        public static final int dialogNegative = R.string.dialogNegative;
        public static final int dialogPositive = R.string.dialogPositive;
        public static final int dialog_cancel = R.string.dialog_cancel;
        public static final int dialog_continue = R.string.dialog_continue;
        public static final int dialog_no = R.string.dialog_no;
        public static final int dialog_ok = R.string.dialog_ok;
        public static final int discard = R.string.discard;
        public static final int done = R.string.done;
        public static final int edit_photo_title = R.string.edit_photo_title;
        public static final int emptyFolderInfo = R.string.emptyFolderInfo;
        public static final int exit_dialog_discard = R.string.exit_dialog_discard;
        public static final int exit_dialog_message = R.string.exit_dialog_message;
        public static final int exit_dialog_save = R.string.exit_dialog_save;
        public static final int exit_dialog_title = R.string.exit_dialog_title;
        public static final int facebook_root_album = R.string.facebook_root_album;
        public static final int loadingMessage = R.string.loadingMessage;
        public static final int loadingTitle = R.string.loadingTitle;
        public static final int menu_done = R.string.menu_done;
        public static final int menu_next = R.string.menu_next;
        public static final int menu_skip = R.string.menu_skip;
        public static final int menu_title_templates = R.string.menu_title_templates;
        public static final int mobile_uploads = R.string.mobile_uploads;
        public static final int networkErrorMessage = R.string.networkErrorMessage;
        public static final int networkUnavailable = R.string.networkUnavailable;
        public static final int no_network = R.string.no_network;
        public static final int one_photo_selected_format = R.string.one_photo_selected_format;
        public static final int photoListLeftText = R.string.photoListLeftText;
        public static final int photo_index_format = R.string.photo_index_format;
        public static final int photo_selected = R.string.photo_selected;
        public static final int photo_selected_count = R.string.photo_selected_count;
        public static final int photo_too_large_message = R.string.photo_too_large_message;
        public static final int photo_too_large_title = R.string.photo_too_large_title;
        public static final int photos_selected_count = R.string.photos_selected_count;
        public static final int photos_selected_format = R.string.photos_selected_format;
        public static final int pleaseWait = R.string.pleaseWait;
        public static final int profile_pictures = R.string.profile_pictures;
        public static final int progressMessage = R.string.progressMessage;
        public static final int progressTitle = R.string.progressTitle;
        /**
         * Same R.string entry as string.progress_message, so the two constants are equal.
         */
        public static final int progress_message = R.string.progress_message;
        public static final int progress_title = R.string.progress_title;
        public static final int save = R.string.save;
        public static final int save_changes_message = R.string.save_changes_message;
        public static final int save_changes_title = R.string.save_changes_title;
        public static final int selectAll = R.string.selectAll;
        public static final int select_photo = R.string.select_photo;
        public static final int select_photo_title = R.string.select_photo_title;
        public static final int select_photos = R.string.select_photos;
        public static final int select_photos_empty = R.string.select_photos_empty;
        public static final int select_photos_title = R.string.select_photos_title;
        public static final int select_tiles_empty = R.string.select_tiles_empty;
        public static final int selectingPhotos = R.string.selectingPhotos;
        public static final int selection_dialog_message = R.string.selection_dialog_message;
        public static final int selection_dialog_negative = R.string.selection_dialog_negative;
        public static final int selection_dialog_positive = R.string.selection_dialog_positive;
        public static final int selection_dialog_title = R.string.selection_dialog_title;
        public static final int serverErrorMessage = R.string.serverErrorMessage;
        public static final int sharedWithMe = R.string.sharedWithMe;
        public static final int tab_photos = R.string.tab_photos;
        public static final int tab_recent = R.string.tab_recent;
        public static final int timeline_photos = R.string.timeline_photos;
        public static final int unselectAll = R.string.unselectAll;
    }

    /**
     * Theme ids read from R.style under the same names.
     */
    public static final class Style {
        public static final int defaultTheme = R.style.defaultTheme;
        public static final int fgTheme = R.style.fgTheme;
    }

    /**
     * SelectPhotoTheme, with a capital S, is a separate R.style field from
     * Themes.selectPhotoTheme. Each holder reads the resource spelled with its own case.
     */
    public static final class style {
        public static final int SelectPhotoTheme = R.style.SelectPhotoTheme;
    }

    /**
     * A dialog theme, read from R.style under its snake_case name.
     */
    public static final class Styles {
        public static final int alert_dialog_theme = R.style.alert_dialog_theme;
    }

    /**
     * Two R.style entries, selectPhoto and selectPhotoTheme, which are distinct fields of R.style.
     */
    public static final class Themes {
        public static final int selectPhoto = R.style.selectPhoto;
        public static final int selectPhotoTheme = R.style.selectPhotoTheme;
    }

    /**
     * Ids of the login button and its scroll view. They are read from R.id like the ids in Id, id
     * and Ids, but are kept in a holder of their own.
     */
    public static final class ViewIds {
        public static final int loginButton = R.id.loginButton;
        public static final int loginScrollView = R.id.loginScrollView;
    }
}
