/*
 * Re-exports a fixed set of the module's generated resource ids under nested classes named like
 * R's (id, drawable, style, attr, dimen, color, string), so library screens write
 * AppResources.id.toolbar rather than reaching into R themselves.
 */
package com.alnoro.wrenda.commonlibrary;

/**
 * The app resources the common library's screens use, under the library's own names.
 */
public class AppResources {
    public static class id {
        public static final int toolbar = R.id.toolbar;
        public static final int toolbarTitle = R.id.toolbarTitle;
    }

    public static class drawable {
        public static final int toolbarBackIcon = R.drawable.ic_action_arrow_left;
    }

    public static class style {
        public static final int toolbarTheme = R.style.MyToolbarStyle;
    }

    /**
     * These are attribute ids, not colours: the actual colour comes from resolving them against
     * the current theme.
     */
    public static class attr {
        public static final int toolbarColor = R.attr.toolbarColor;
        public static final int toolbarLightColor = R.attr.toolbarLightColor;
    }

    public static class dimen {
        public static final int actionBarHeight = R.dimen.abc_action_bar_default_height_material;
    }

    public static class color {
        public static final int snackbar_action = R.color.snackbar_action;
    }

    public static class string {
        public static final int update_downloaded = R.string.update_downloaded;
        public static final int complete_update = R.string.complete_update;
    }
}
