package com.alnoro.jallator.main;

import com.zalrolix.fptiles.ww.R;

/**
 * Resource ids of the views built in code (sign-in buttons, drawer sweepstakes) and the
 * attributes of the springboard row.
 */
public class StyleableAttrs {

    public static class LoginButtonIds {
        public static final int loginButtonContainer = R.id.loginButtonContainer;
        public static final int loginFacebook = R.id.loginFacebook;
        public static final int loginGoogle = R.id.loginGoogle;
        public static final int recyclerView = R.id.recyclerView;
        public static final int gifImageView = R.id.gifImageView;
        public static final int flGif = R.id.flGif;
        public static final int ivIcon = R.id.ivIcon;
        public static final int ivDownload = R.id.ivDownload;
        public static final int tvAppName = R.id.tvAppName;
        public static final int tvSubTitle = R.id.tvSubTitle;
    }

    public static class SpringBoardStyleable {
        /** Indices: 0 new label, 1 icon, 2 sub title, 3 app name. */
        public static final int[] springBoardItemAttrs = R.styleable.SpringBoardItemView;
    }
}
