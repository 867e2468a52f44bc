/*
 * Fragment that shows one welcome image at 80% of the screen width with a 10% margin on each side.
 * Depending on layoutType, it also reveals and sizes buttons in proportion to the image's height.
 * onCreate decodes the bitmap from the arguments, onCreateView uses it for sizing and display, and
 * onDestroy recycles it. The context and layoutType fields are public and are read here but not
 * set in this class. Button taps record tracking views and finish the host activity, or open
 * OverlayInfoDialog when the network is available.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.analytics.ConnectivityChecker;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.entry.WelcomeSource;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

public class WelcomeImageViewFragment extends FBYBaseFragment {

    public Context context;
    /**
     * Stays null when there are no arguments or the decode runs out of memory.
     */
    private Bitmap bitmap;

    public WelcomeSource.PageMode layoutType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bitmap is decoded from the page's resource id, given in the arguments as for
        // WelcomeFragment.
        Bundle args = getArguments();
        if (args != null) {
            try {
                // An OutOfMemoryError is caught, which leaves bitmap null.
                bitmap = BitmapFactory.decodeResource(getResources(), args.getInt("BackgroundResourceID"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void release() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.welcome_imageview, container, false);
        RelativeLayout.LayoutParams params;
        ImageView image = (ImageView) rootView.findViewById(R.id.welcome_webview_detail);

        if (image != null) {
            try {
                // If bitmap is null, the aspect calculation below throws. The catch at the end
                // sends that to analytics and skips the rest of the sizing.
                DisplayMetrics dm = this.getActivity().getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                int width;
                int height;
                // Example: on a screen 1080 wide, each margin is 108 and width is 864. A 1000×1500
                // bitmap then gives height 864*1500/1000 = 1296, which keeps the image's aspect
                // ratio.
                int marginGap = screenWidth / 10;
                params.leftMargin = marginGap;
                params.rightMargin = marginGap;
                width = (int) (screenWidth * 0.8);
                height = width * bitmap.getHeight() / bitmap.getWidth();
                params.width = width;
                params.height = height;
                image.setLayoutParams(params);
                image.setImageBitmap(bitmap);
                if (layoutType == WelcomeSource.PageMode.BEGIN_PRODUCTINFO) {
                    // Welcome continue button
                    Button welcomeButton = (Button) rootView.findViewById(R.id.welcome_contineu_button);
                    if (welcomeButton != null) {
                        params = (RelativeLayout.LayoutParams) welcomeButton.getLayoutParams();
                        // With height 1296, bottomMargin is 51 and height is 1296/11 = 117 plus
                        // 2dp. The height is then capped at 45dp, and the text size is 30% of the
                        // final height in pixels. The width is 40% of the screen, 432 on a 1080
                        // screen.
                        params.bottomMargin = (int) (height * 0.04);
                        params.height = height / 11 + LegacyUtils.dipToPixels(2);
                        params.width = (int) (screenWidth * 0.4);
                        int maxHeight = DeviceUtils.dipToPixels(getContext(), 45.0f);
                        if (params.height > maxHeight)
                            params.height = maxHeight;
                        welcomeButton.setLayoutParams(params);
                        welcomeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (params.height * 0.3));
                        welcomeButton.setGravity(Gravity.CENTER);
                        welcomeButton.setVisibility(View.VISIBLE);
                        welcomeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TrackerHelper.sendTaplyticsView(context, "Welcome Home A");
                                TrackerHelper.sendView(getActivity(), "Welcome Home A");

                                getActivity().finish();
                            }
                        });
                    }

                    // Product Info Button
                    Button productInfoButton = (Button) rootView.findViewById(R.id.welcome_product_info);
                    if (productInfoButton != null) {
                        params = (RelativeLayout.LayoutParams) productInfoButton.getLayoutParams();
                        // With height 1296, this button is 129 high and sits 168 above the bottom,
                        // above the continue button's 51.
                        params.height = (int) (height * 0.1);
                        params.bottomMargin = (int) (height * 0.13);
                        productInfoButton.setLayoutParams(params);
                        productInfoButton.setVisibility(View.VISIBLE);
                        productInfoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dialog opens only when the network check passes, the
                                // activity exists and the activity is not finishing. The network
                                // check may show its own alert. Any exception from creating or
                                // showing the dialog is caught and ignored.
                                if (ConnectivityChecker.checkNetworkAvailableAndAlert(context) && getActivity() != null && !getActivity().isFinishing()) {
                                    try {
                                        OverlayInfoDialog dialog = new OverlayInfoDialog(getActivity());
                                        dialog.show();
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        });
                    }
                } else if (layoutType == WelcomeSource.PageMode.BEGIN) {
                    LinearLayout websiteLayout = (LinearLayout) rootView.findViewById(R.id.website_layout);
                    if (websiteLayout != null) {
                        // With image width 864 and height 1296, the layout is 604 wide and 103
                        // high, with a bottom margin of 59.
                        params = (RelativeLayout.LayoutParams) websiteLayout.getLayoutParams();
                        params.bottomMargin = (int) (height * 0.046);
                        params.height = (int) (height * 0.08);
                        params.width = (int) (width * 0.7);
                        websiteLayout.setLayoutParams(params);
                        websiteLayout.setVisibility(View.VISIBLE);
                        Button button = (Button) rootView.findViewById(R.id.sti_button);
                        // The tap records "Welcome Home B" in both trackers and closes the host
                        // activity, as the continue button does with "Welcome Home A".
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TrackerHelper.sendTaplyticsView(context, "Welcome Home B");
                                TrackerHelper.sendView(getActivity(), "Welcome Home B");
                                getActivity().finish();
                            }
                        });

                    }
                }
            } catch (Exception e) {
                // An exception during sizing goes to analytics, and an OutOfMemoryError is
                // ignored. Either way the inflated view is returned, possibly with the image and
                // buttons unset.
                AppLogger.sendExceptionToGA(e);
            } catch (OutOfMemoryError error) {
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recycled bitmap can no longer be drawn, so this happens only once the fragment is
        // destroyed. The field is nulled so it is not recycled twice.
        try {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
