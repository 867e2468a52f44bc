/*
 * Builds a welcome slide as a custom RelativeLayout. The static factory constructs it and calls
 * configure, which inflates the shared welcome layout into the view and sizes the bitmap to the
 * screen width at its own aspect ratio. configure then styles the header and sub-header from the
 * slide's text settings, lays out buttons by mode and finally corrects text sizes for the system
 * font scale. In the ET edition a tap on the image starts photo selection. Otherwise taps count
 * toward a hidden fifteen-tap gesture that runs developer actions.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.ConnectivityChecker;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.PTSliderText;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.DeveloperActions;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.entry.WelcomeSource;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

import java.util.Date;

public class WelcomeImageView extends RelativeLayout{

    /**
     * Only the one-argument constructor sets this. A view built through the attribute constructors
     * leaves it null, and the developer tap gesture then does nothing.
     */
    private Context context;
    private static final String logTag = "WelcomeImageView";

    private Bitmap bitmap;

    private int pageCount =1;
    public WelcomeSource.PageMode mode;
    
    /**
     * Start of the current tap window in epoch milliseconds, where 0 means no window is open;
     * tapCount counts taps inside it.
     */
    private long firstTapTime = 0L;
    private long tapCount = 0L;

    /**
     * Both fonts are loaded from the application's assets for each view instance and used when the
     * slide supplies no font of its own.
     */
    private Typeface boldTypeface = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(),"fonts/Montserrat-Bold.ttf");
    private Typeface regularTypeface = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(),"fonts/Montserrat-Regular.ttf");


    public WelcomeImageView(Context context) {
        super(context);
        this.context = context;

    }
    /**
     * Creates a project first if none exists, clears the stored "is_continue" preference and
     * starts photo selection. The context is cast to Activity, so the view must live in one.
     */
    private void startPhotoSelection()
    {
        if(!TileProjectManager.getInstance().hasProjects())
        {
            TileProjectManager.getInstance().createProject();
        }
        AppPreferences.instance().remove("is_continue");
        HomeBaseFragment.startSelectPhotoLayout((Activity) getContext());
    }
    public WelcomeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WelcomeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * page and welcomeSource are not read. The result depends on the bitmap, the slide, the screen
     * size and the mode field as it stands when this runs. Only BEGIN and PRODUCTINFO lay out
     * buttons.
     */
    protected void configure(WelcomeSource.WelcomePage page, Bitmap bitmap, WelcomeSource welcomeSource, PTSliderText.Slide slide) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.welcome_imageview, this, true);
        final ImageView imageView = (ImageView) findViewById(R.id.welcome_webview_detail);
        imageView.setOnClickListener(v -> onClickImage(v));
        if (imageView == null) return;

        try {
            this.bitmap = bitmap;
            SizeF size = LegacyUtils.getRealScreenSize();
            int screenWidth  = (int)size.width;
            float screenHeight = size.height;
            // set imageview for fit width and auto fit height
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // Integer arithmetic, multiplying before dividing so the fraction is not lost early.
            // Example: a 750x1334 bitmap on a 1080 px wide screen gives 1334*1080/750 = 1920
            // (1920.96 truncated). FIT_XY stretches the bitmap to this box, which keeps its aspect
            // while the view spans the screen width.
            int height = bitmap.getHeight()* screenWidth/bitmap.getWidth();
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = height;
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            imageView.setImageBitmap(bitmap);

            TextView welcome_main_text = (TextView) findViewById(R.id.welcome_main_info);
            TextView welcome_sub_text = (TextView) findViewById(R.id.welcome_sub_info);

            // The header falls back to the bold asset font. Colour, letter spacing, line spacing
            // and top margin change only when the slide supplies them; otherwise the layout's
            // values stay.
            if (welcome_main_text!=null && slide!=null) {
                if(slide.getHeader()!=null && slide.getHeader().getFont()!=null){

                    welcome_main_text.setTypeface(slide.getHeader().getFont());
                } else {

                    welcome_main_text.setTypeface(boldTypeface);
                }
                if(slide.getHeader()!=null && !TextUtils.isEmpty(slide.getHeader().getHex())){

                    welcome_main_text.setTextColor(LegacyUtils.colorWithHexString(slide.getHeader().getHex()));
                }
                if (Build.VERSION.SDK_INT >= 21 && slide.getHeader()!=null) {
                    // The slide gives spacing in thousandths of an em, the unit setLetterSpacing
                    // takes, so 50 becomes 0.05. The method exists from API 21.
                    welcome_main_text.setLetterSpacing((slide.getHeader().getSpacing() * 1.00f) / 1000);
                }
                if (slide.getHeader()!=null) welcome_main_text.setText(slide.getHeader().getContent());
                // Sets the device-dependent size now; adjustForFontScale at the end either shrinks
                // this size or applies it again.
                applyHeaderTextSize(slide);

                if(slide.getHeader()!=null && slide.getHeader().getLine_height()>0){

                    // The slide's line height is added as extra spacing in dp, converted to
                    // pixels, with the multiplier left at 1.
                    welcome_main_text.setLineSpacing(LegacyUtils.dipToPixels(slide.getHeader().getLine_height()),1);
                }

                RelativeLayout.LayoutParams mainTextParams = (RelativeLayout.LayoutParams) welcome_main_text.getLayoutParams();
                // The slide's margin is used as pixels, without dp conversion.
                if (slide.getHeader()!=null) mainTextParams.topMargin = slide.getHeader().getMargin_top();
                welcome_main_text.setLayoutParams(mainTextParams);
                welcome_main_text.bringToFront();
            }

            // The sub-header is styled like the header, with the regular font as fallback, and a
            // BELOW rule places it under the header text.
            if (welcome_sub_text!=null && slide!=null) {
                if(slide.getSub_header()!=null && slide.getSub_header().getFont()!=null){
                    welcome_sub_text.setTypeface(slide.getSub_header().getFont());
                } else {

                    welcome_sub_text.setTypeface(regularTypeface);
                }

                if(slide.getSub_header()!=null && !TextUtils.isEmpty(slide.getSub_header().getHex())){

                    welcome_sub_text.setTextColor(LegacyUtils.colorWithHexString(slide.getSub_header().getHex()));
                }
                if (Build.VERSION.SDK_INT >= 21) {
                    welcome_sub_text.setLetterSpacing((slide.getSub_header().getSpacing() * 1.00f) / 1000);
                }


                if(slide.getSub_header()!=null && slide.getSub_header().getLine_height()>0){

                    welcome_sub_text.setLineSpacing(LegacyUtils.dipToPixels(slide.getSub_header().getLine_height()),1f);
                }

                welcome_sub_text.setText(slide.getSub_header().getContent());
                applySubHeaderTextSize(slide);

                RelativeLayout.LayoutParams subTextParams = (RelativeLayout.LayoutParams) welcome_sub_text.getLayoutParams();
                subTextParams.topMargin = slide.getSub_header().getMargin_top();
                subTextParams.addRule(RelativeLayout.BELOW, R.id.welcome_main_info);
                welcome_sub_text.setLayoutParams(subTextParams);
                welcome_sub_text.bringToFront();
            }
            if (mode == WelcomeSource.PageMode.BEGIN) {
                Button continueButton = (Button)findViewById(R.id.welcome_contineu_button);
                if (continueButton != null) {
                    RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) continueButton.getLayoutParams();
                    // Sizes follow the image height. For 1920 px that is a margin of 23, a height
                    // of 160 and 64 px text, with the width a third of the screen.
                    buttonParams.bottomMargin = (int) ((float) height * 0.012);
                    buttonParams.height = height/12;
                    buttonParams.width = (int) ((float) screenWidth * 0.33);
                    continueButton.setLayoutParams(buttonParams);
                    continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(buttonParams.height*0.40));
                    continueButton.setVisibility(View.VISIBLE);
                    continueButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }

                // show the website button in these regions
                if(RegionHelper.isUK()|| RegionHelper.isIE() || RegionHelper.isBE() || RegionHelper.isFI() || RegionHelper.isNL() || RegionHelper.isPL()){

                    // The bar spans the screen width, is a tenth of the image height tall and sits
                    // that far above the bottom. Its button opens a fixed partner page in a
                    // browser.
                    LinearLayout layout = (LinearLayout) findViewById(R.id.website_layout);
                    if(layout !=null){
                        RelativeLayout.LayoutParams websiteParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                        websiteParams.bottomMargin = (int) ((float) height * 0.1);
                        websiteParams.height = height/10;
                        websiteParams.width = screenWidth;
                        layout.setLayoutParams(websiteParams);
                        layout.setVisibility(View.VISIBLE);
                        Button stiButton = (Button) findViewById(R.id.sti_button);
                        stiButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openUrl("http://www.partner-shop.example/?utm_source=Android_UK&utm_medium=welcome&utm_campaign=app_UK_welcome_3");
                            }
                        });
                    }
                }
            }
            if (mode == WelcomeSource.PageMode.PRODUCTINFO) {
                final Button productInfoButton = (Button)this.findViewById(R.id.welcome_product_info);
                if (productInfoButton != null) {
                    RelativeLayout.LayoutParams productInfoParams = (RelativeLayout.LayoutParams) productInfoButton.getLayoutParams();
                    // Height is 8% and bottom margin 5% of the image height. A tap opens the
                    // product-info static page only after the connectivity check passes.
                    productInfoParams.height = (int) ((float) height * 0.08);
                    productInfoParams.bottomMargin = (int) ((float) height * 0.05);
                    productInfoButton.setLayoutParams(productInfoParams);
                    productInfoButton.setVisibility(View.VISIBLE);
                    productInfoButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ConnectivityChecker.checkNetworkAvailableAndAlert(getContext())) {
                                openUrl(ServerUrls.urlForStaticPage("product_info.php"));
                            }
                        }
                    });
                }
            }
            // Must run after the texts have their sizes, since the large-scale branch divides the
            // current size.
            adjustForFontScale(slide);
        } catch (Exception e) {
            // Exceptions are reported through AppLogger. An OutOfMemoryError leaves the view
            // partly configured with no report.
            AppLogger.sendExceptionToGA(e);
        } catch (OutOfMemoryError e) {
        }

    }

    private void onClickImage(View v){
        // In the ET edition, inside StartActivity, the start is deferred through runWhenReady; in
        // any other host photo selection starts at once.
        if (AppEdition.isET()){
            // track the start from the landing page
            TrackerHelper.trackFacebookEvent((Activity) getContext(),"Got Started");

            if (getContext() instanceof StartActivity){
                ((StartActivity) getContext()).runWhenReady(() -> onStartRequested());
            }else {
                startPhotoSelection();
            }

        }else {
            // 15 taps within 30 seconds of the first one run the storage-permission check and
            // reset the counter. A tap after the window closes opens a new window with a count of
            // 0, not 1, so that run needs 16 taps.
            Date tapDate = new Date();
            if (firstTapTime == 0){
                firstTapTime = tapDate.getTime();
            }
            if (tapDate.getTime() - firstTapTime < 30 * 1000) {
                tapCount++;
                if (tapCount >= 15) {
                    if (this.context instanceof BaseActivity){
                        DeveloperActions developerActions = new DeveloperActions((BaseActivity)this.context);
                        developerActions.checkStoragePermission();
                    }
                    firstTapTime = 0;
                    tapCount = 0;
                }
            }else{
                firstTapTime = tapDate.getTime();
                tapCount = 0;
            }
        }

    }

    private void onStartRequested() {
        startPhotoSelection();
    }

    public static WelcomeImageView newInstacne(Activity activity, WelcomeSource.WelcomePage page, Bitmap bitmap, WelcomeSource welcomeSource, PTSliderText.Slide slide)
    {
        WelcomeImageView imageView = new WelcomeImageView(activity);
        imageView.configure(page, bitmap, welcomeSource, slide);
        return imageView;
    }

    private void openUrl(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(browserIntent);
    }

    /**
     * Width in dp decides. Above 600 dp the device counts as PAD_3x4; otherwise DeviceUtils
     * classifies it. Example: 1600 px at density 2 is 800 dp, a pad. 1080 px at density 2.625 is
     * about 411 dp and goes to DeviceUtils.
     */
    public static DeviceUtils.DeviceType getDeviceTypeIncludeDPI() {
        DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        float wdpi = dm.widthPixels / dm.density;
        DeviceUtils.DeviceType deviceType;
        if (wdpi > 600f) {
            deviceType = DeviceUtils.DeviceType.PAD_3x4;
        } else {
            deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
        }
        return deviceType;
    }


    /** Shrinks the texts for large system font scales, otherwise applies the slide's text sizes.
     *
     * */
    private void adjustForFontScale(PTSliderText.Slide slide){

        Resources res = getResources();
        float fontScale = res.getConfiguration().fontScale;

        TextView welcome_main_text = (TextView) findViewById(R.id.welcome_main_info);
        TextView welcome_sub_text = (TextView) findViewById(R.id.welcome_sub_info);

        // getTextSize returns pixels, so the current size is divided by 1.2 and set back in
        // pixels. Example: a 26.4 sp header at font scale 1.3 and density 3 is about 103 px and
        // becomes about 86 px.
        if(fontScale>=1.2f){

            if(welcome_main_text!=null){
                welcome_main_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,welcome_main_text.getTextSize()/1.2f);
            }

            if(welcome_sub_text!=null){
                welcome_sub_text.setTextSize(TypedValue.COMPLEX_UNIT_PX,welcome_sub_text.getTextSize()/1.2f);
            }

        } else {

            if(welcome_main_text!=null){
                applyHeaderTextSize(slide);
            }

            if(welcome_sub_text!=null){
                applySubHeaderTextSize(slide);
            }

        }

    }

    private void applyHeaderTextSize(PTSliderText.Slide slide){

        TextView welcome_main_text = (TextView) findViewById(R.id.welcome_main_info);
        // Leaves the text unchanged when the slide has no header; otherwise the slide size times a
        // device factor is set in sp.
        if (slide.getHeader() == null) return;

        DeviceUtils.DeviceType deviceType = getDeviceTypeIncludeDPI();
        switch (deviceType) {
            case PAD_3x4: {
                // Example: header size 20 becomes 57.2 sp on a pad and 26.4 sp elsewhere.
                welcome_main_text.setTextSize((float) (slide.getHeader().getSize() * 2.86));
                break;
            }
            default: {
                welcome_main_text.setTextSize((float) (slide.getHeader().getSize() * 1.32));
                break;
            }
        }
    }

    // reset text size according to device type to avoid texts size inconsistent in different devices
    private void applySubHeaderTextSize(PTSliderText.Slide slide){

        TextView welcome_sub_text = (TextView) findViewById(R.id.welcome_sub_info);

        DeviceUtils.DeviceType deviceType = getDeviceTypeIncludeDPI();
        switch (deviceType) {
            case PAD_3x4: {
                // Example: sub-header size 14 becomes 30.52 sp on a pad and 14*1.36 + 0.5 = 19.54
                // sp elsewhere.
                welcome_sub_text.setTextSize((float) (slide.getSub_header().getSize() * 2.18));
                break;
            }
            default: {
                welcome_sub_text.setTextSize((float) (slide.getSub_header().getSize() * 1.36 + 0.5));
                break;
            }
        }
    }

}
