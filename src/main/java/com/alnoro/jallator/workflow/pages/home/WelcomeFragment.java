/*
 * Shows one full-screen welcome page inside a fragment. The factory stores the page's background
 * resource id and mode in the arguments, and also hands over a ready bitmap and the mode directly.
 * onCreate rebuilds whichever of these is missing by reading the arguments back and decoding the
 * resource. onCreateView inflates the layout and leaves all sizing to a one-shot global-layout
 * listener. That listener scales the bitmap with a matrix to cover the root layout, then, by mode,
 * positions and wires either the continue and product-info buttons or the website bar. onDestroy
 * recycles the held bitmap.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.analytics.ConnectivityChecker;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.entry.WelcomeSource;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

public class WelcomeFragment extends FBYBaseFragment  {
	/**
	 * Set by the factory; onCreate falls back to the hosting activity while it is still null, as
	 * when the system recreates the fragment without going through the factory.
	 */
	public Context context;
	/**
	 * Either the bitmap given to the factory or one decoded from the background resource in
	 * onCreate. This fragment recycles it in onDestroy, so a caller that passes one in must not
	 * draw it afterwards.
	 */
	private Bitmap bitmap;
    public WelcomeSource.PageMode mode;


	/**
	 * Only the arguments bundle survives recreation, so what is needed to rebuild the page goes
	 * there under "BackgroundResourceID" and "shownButton" (the enum's name). Context, bitmap and
	 * mode are also set directly, so the first creation needs no decoding.
	 */
	public static WelcomeFragment newInstacne(Context context, WelcomeSource.WelcomePage page, Bitmap bitmap)
	{
		WelcomeFragment fragment = new WelcomeFragment();
		Bundle args = new Bundle();

		args.putInt("BackgroundResourceID", page.resourceId);
        args.putString("shownButton", page.mode.name());

		fragment.setArguments(args);
		fragment.context = context;
		fragment.setBitmap(context, bitmap);
        fragment.mode = page.mode;
		
		return fragment;
	}
	/**
	 * A null bitmap is ignored and the field stays empty, so onCreate decodes the background
	 * resource instead.
	 */
	public void setBitmap(Context context,Bitmap bitmap)
	{
		if (bitmap != null) {
			this.bitmap = bitmap;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			if (context == null) context = getActivity();
			// The stored name is turned back with valueOf, so it must match a PageMode constant
			// exactly.
			if (mode == null && args.getString("shownButton") != null) mode = WelcomeSource.PageMode.valueOf(args.getString("shownButton"));
			try {
				// Decoding a full-screen image can run out of memory. The error is printed and the
				// bitmap stays null, and the layout listener then returns before setting any image
				// or control.
				if (bitmap == null) bitmap = BitmapFactory.decodeResource(getResources(), args.getInt("BackgroundResourceID"));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		
		View view = inflater.inflate(
				R.layout.welcome_imageview, container, false);

        LocaleManager.sharedManager().isLandscape();

         final ImageView imageView = (ImageView) view.findViewById(R.id.welcome_webview_detail);
		if (imageView == null) return view;
		
		// This try only guards reading the metrics and registering the listener. The listener body
		// runs later, on the first layout pass, so an exception there is not caught here.
		try {
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            final int screenWidth  = displayMetrics.widthPixels;
            final int screenHeight = displayMetrics.heightPixels;
            final RelativeLayout rootLayout = (RelativeLayout)view.findViewById(R.id.root_layout);
            if (rootLayout != null) {
                // Sizes are read in a global-layout callback because getWidth and getHeight are
                // still zero while onCreateView runs.
                ViewTreeObserver vto = rootLayout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so the scaling runs once. The removal
                        // method was renamed in API 16, hence the version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }  else {
                            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        if (bitmap == null) return;

                        float viewWidth = rootLayout.getWidth();
                        float viewHeight = rootLayout.getHeight();
                        float imageWidth = bitmap.getWidth();
                        float imageHeight = bitmap.getHeight();
                        float drawWidth = viewWidth;
                        float drawHeigth = viewHeight;
                        boolean adjustWidth = false;

                        // Picks the side that fills the view so the image covers it. If the view
                        // is relatively narrower than the image, the image is scaled to the view's
                        // height and its width overflows. Otherwise it is scaled to the view's
                        // width, its height overflows, and adjustWidth marks that case. Example: a
                        // 1080x2160 view (0.5) with a 1000x1600 image (0.625) takes the first
                        // branch, and drawWidth = 1000*2160/1600 = 1350.
                        if (viewWidth / viewHeight <= imageWidth / imageHeight) {
                            drawWidth = ((imageWidth * viewHeight) / imageHeight);
                            adjustWidth = false;
                        } else {
                            drawHeigth = ((imageHeight * viewWidth) / imageWidth);
                            adjustWidth = true;
                        }
                        // Both branches keep the aspect ratio, so the width ratio is the uniform
                        // scale. That gives 1350/1000 = 1.35 in the first example. For a 1200x1600
                        // view and the same image, drawHeight = 1600*1200/1000 = 1920 and scale =
                        // 1.2.
                        float scale = drawWidth/imageWidth;

                        final Matrix matrix=new Matrix();
                        matrix.reset();
                        matrix.postScale(scale, scale);

                        // dh is zero in the first branch. In the second it is negative, the part
                        // of the image that overflows below the view: 1600 - 1920 = -320 in the
                        // example.
                        float dh = viewHeight - drawHeigth;
                        // In the height-overflow case dw is zero, so the image stays at the top
                        // and its overflow is cut off at the bottom. In the width-overflow case
                        // the negative offset centres it, e.g. (1080 - 1350)/2 = -135.
                        if (adjustWidth) {
                            float dw = viewWidth - drawWidth;
                            matrix.postTranslate(dw / 2, 0);
                        } else {
                            matrix.postTranslate((viewWidth - drawWidth) / 2, dh);
                        }

                        imageView.setImageMatrix(matrix);
                        imageView.setImageBitmap(bitmap);

                        //update the sub view
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                        layoutParams.leftMargin = 0;
                        layoutParams.rightMargin = 0;
                        // The image view takes the root layout's size, truncated to whole pixels.
                        // These two integers are the base for every control size below.
                        int layoutWidth = (int) viewWidth;
                        int layoutHeight = (int) viewHeight;
                        layoutParams.width = layoutWidth;
                        layoutParams.height = layoutHeight;
                        imageView.setLayoutParams(layoutParams);

                        imageView.setImageBitmap(bitmap);
                        if (mode == WelcomeSource.PageMode.BEGIN_PRODUCTINFO) {
                            Button continueButton = (Button)view.findViewById(R.id.welcome_contineu_button);
                            if (continueButton != null) {
                                layoutParams = (RelativeLayout.LayoutParams) continueButton.getLayoutParams();
                                // Sizes are fractions of the layout height. Example at 1920 px and
                                // density 3: margin 76, height 1920/11 = 174 plus 6 px = 180,
                                // which is then capped to 45 dp = 135 px.
                                layoutParams.bottomMargin = (int) ((float) layoutHeight * 0.04);
                                layoutParams.height = layoutHeight / 11 + LegacyUtils.dipToPixels(2);
                                layoutParams.width = (int) ((float) screenWidth * 0.80);
                                int maxHeight = DeviceUtils.dipToPixels(getContext(), 45);
                                if (layoutParams.height > maxHeight){
                                    layoutParams.height = maxHeight;

                                }
                                // In the height-overflow case this lowers the button by half the
                                // overflow and raises it by a fifth of its height. The compound
                                // assignment narrows to int: 76 - 160 + 27 = -57 in the example.
                                if (adjustWidth) {
                                    layoutParams.bottomMargin += dh / 2;
                                    layoutParams.bottomMargin += (layoutParams.height / 5);
                                }
                                continueButton.setLayoutParams(layoutParams);
                                // The text is 30% of the final, possibly capped,
                                // button height.
                                continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (layoutParams.height * 0.30));

                                continueButton.setGravity(Gravity.CENTER);
                                continueButton.setVisibility(View.VISIBLE);
                                continueButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Continue here and the BEGIN page's website button run
                                        // the same sequence and differ only in the variant name, A
                                        // here and B there. Each sends the views, clears
                                        // StartActivity.suppressStopEvents, then finishes the
                                        // hosting activity.
                                        TrackerHelper.sendTaplyticsView(context, "Welcome Home A");
                                        TrackerHelper.sendView(getActivity(), "Welcome Home A");
                                        TrackerHelper.sendView(getActivity(), "and_home");
                                        TrackerHelper.sendView(getActivity(), "com_home");
                                        StartActivity.suppressStopEvents = false;
                                        getActivity().finish();
                                    }
                                });
                            }

                            Button productInfoButton = (Button)view.findViewById(R.id.welcome_product_info);
                            if (productInfoButton != null) {
                                layoutParams = (RelativeLayout.LayoutParams) productInfoButton.getLayoutParams();
                                // Height and margin are fractions of the layout height. In the
                                // height-overflow case the full negative dh is added, not the half
                                // used for the continue button.
                                layoutParams.height = (int) (layoutHeight * 0.10);
                                layoutParams.bottomMargin = (int) (layoutHeight * 0.13);
                                if (adjustWidth) {
                                    layoutParams.bottomMargin += dh;
                                }
                                productInfoButton.setLayoutParams(layoutParams);
                                productInfoButton.setVisibility(View.VISIBLE);


                                productInfoButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog opens only when the connectivity check passes
                                        // and the activity is still present and not finishing. Any
                                        // failure while showing it is swallowed.
                                        if (ConnectivityChecker.checkNetworkAvailableAndAlert(context)) {
                                            // Show alert
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                try {
                                                    final OverlayInfoDialog dialog = new OverlayInfoDialog(getActivity());
                                                    dialog.show();
                                                    // Dismissing the dialog returns the host to full
                                                    // screen. This requires the host to be a
                                                    // WelcomeViewController; a failed cast is printed
                                                    // rather than thrown.
                                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            try {
                                                                ((WelcomeViewController) getActivity()).enterFullScreen();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }else if(mode == WelcomeSource.PageMode.BEGIN){
                            LinearLayout layout = (LinearLayout) view.findViewById(R.id.website_layout);
                            if (layout != null) {
                                layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                                // The height read below for the overflow correction is the
                                // layout's earlier height, because the new 8% height is only
                                // assigned afterwards.
                                layoutParams.bottomMargin = (int) ((float) layoutHeight * 0.046);
                                if (adjustWidth) {
                                    layoutParams.bottomMargin += dh / 2;
                                    layoutParams.bottomMargin += layoutParams.height / 2;
                                }

                                layoutParams.height = (int) (layoutHeight * 0.08);
                                layoutParams.width = (int) (layoutWidth * 0.7);
                                layout.setLayoutParams(layoutParams);
                                layout.setVisibility(View.VISIBLE);
                                Button button = (Button) view.findViewById(R.id.sti_button);

                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        TrackerHelper.sendTaplyticsView(context, "Welcome Home B");
                                        TrackerHelper.sendView(getActivity(), "Welcome Home B");
                                        TrackerHelper.sendView(getActivity(), "and_home");
                                        TrackerHelper.sendView(getActivity(), "com_home");
                                        StartActivity.suppressStopEvents = false;
                                        getActivity().finish();
                                    }
                                });
                            }
                        }

                    }
                });
            }
		} catch (Exception e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		return view;
	}

	@Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycling frees the pixel memory at once, and nulling the field stops this fragment from
		// touching the recycled bitmap again.
		try {
			if(bitmap!=null)
			{
				bitmap.recycle();
				bitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    @Override
    protected void release() {
    }


}
