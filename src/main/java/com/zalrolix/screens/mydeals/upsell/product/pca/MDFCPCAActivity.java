/*
 * Shows a full-screen upsell page for the first product of the manager's current offer and records
 * the user's response. onCreate reads the offer and dismisses at once if there is no offer or no
 * product. Otherwise it starts up to three asynchronous image loads (an optional background, the
 * banner and the product photo), and each load's listener sizes its view when the image arrives.
 * It then wires the two buttons and posts a "SEEN" choice last. onStart and onStop send display
 * and hide tracking events, onResume hides the status bar, and the back key is swallowed.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.api.client.util.Base64;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mug.LoginManager2;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.UpsellOffer;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;

import java.util.List;

public class MDFCPCAActivity extends MDBasePCUActivity {

	/**
	 * Design canvas size and banner top offset, in design pixels. The static block below replaces
	 * them for the device class once, when the class loads, and all instances share the result.
	 */
	static private float designWidth = 750.0f;
	static private float designHeight = 1334.0f;
	static private float topOffset = 20;
	
    private ImageView bannerView;
    private String externalUrl;
    private String backgroundUrl;
    private ImageView photoView;
    private ImageView backgroundView;
    private String buttonColor;
    private String buttonTextColor;
    private String linkColor;

    static {
        // Only these two device types change the values; any other type keeps the 750 x 1334
        // canvas with a 20-pixel offset.
        if (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4) {
            designWidth = 1536f;
            designHeight = 2048f;
            topOffset = 0;
        } else if (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PHONE_1x2) {
            designWidth = 1440f;
            designHeight = 2960f;
            topOffset = 52;
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.LayoutIds.fcPcaActivity);
		
		final ProductConfig product;
		// A missing offer and an empty product list both end in setDismissed(true) before any view
		// is touched, so the code after this point can rely on a non-null product.
		final UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
		if (offer == null) {
			setDismissed(true);
			return;
		}
		else {
			List<ProductConfig> products = offer.getProducts();
			product = products.isEmpty() ? null : products.get(0);
		}
		
		if (product == null) {
			setDismissed(true);
			return;
		}
		
		this.buttonColor = product.getButtonColor();
		this.buttonTextColor = product.getButtonTextColor();
        this.linkColor = product.getColorValue();
		this.externalUrl = product.getExternalUrl();
		this.backgroundUrl = product.getSnipeUrl();
		// The link changes only when both the link and the user id are non-empty. In that case
		// every "%@" is replaced with the Base64 of the user id's bytes.
		if (!TextUtils.isEmpty(externalUrl) && externalUrl.contains("%@")
				&& !TextUtils.isEmpty(LoginManager2.getInstance().getUser().userId)) {
			externalUrl = externalUrl.replace("%@",Base64
					.encodeBase64String(
							LoginManager2.getInstance().getUser().userId.getBytes()
							));
		}
		
		backgroundView = (ImageView)findViewById(AppResources.Ids.background);
		photoView = (ImageView)findViewById(AppResources.Ids.photo);
		bannerView = (ImageView)findViewById(AppResources.Ids.banner);
		// The background stays hidden until its load listener makes it visible, so a blank URL or
		// a load that never completes leaves it invisible.
		backgroundView.setVisibility(View.INVISIBLE);
		
		if (!TextUtils.isEmpty(backgroundUrl)) {
			BannerLoader.getInstance().loadBannerInto(backgroundUrl, backgroundView, new BannerLoader.BannerListener() {

				@Override
				public void onLoadingCompleted(String url, View view,
						Bitmap loadedImage) {
	                RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)backgroundView.getLayoutParams();
					backgroundView.setLayoutParams(l);
	                backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
	                backgroundView.setVisibility(View.VISIBLE);
				}
			
			});
		}
		
		// The real screen size is read once here and used by both banner and photo listeners
		// below.
		final SizeF imageSizeF = DeviceUtils.getRealScreenSize(AppContext.getApplication());
        BannerLoader.getInstance().loadBannerInto(MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl(), bannerView, new BannerLoader.BannerListener() {

            @Override
            public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)bannerView.getLayoutParams();
                // Smart offers take their top margin straight from the offer. Other offers scale
                // the design offset to the screen: a 2668-pixel-tall screen with the default
                // 20/1334 gets 2668*20/1334 = 40.
                if (offer.isSmart()) {
                    lp.topMargin = offer.getTopMargin();
                } else {
                    lp.topMargin = (int) (imageSizeF.height * topOffset / designHeight);
                }
                // The banner spans the full screen width and keeps the image's aspect ratio, so a
                // 750 x 300 image on a 1080-wide screen gets a height of 1080*300/750 = 432.
                // Without a bitmap, the layout's own size is kept.
                if (loadedImage != null) {
                    lp.width = (int) imageSizeF.width;
                    lp.height = lp.width * loadedImage.getHeight() / loadedImage.getWidth();
                }
                
                bannerView.setLayoutParams(lp);
                bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        
        });
		
		BannerLoader.getInstance().loadBannerSized(product.getBackground(), new ImageSize((int)designWidth, (int)designHeight), photoView, -1, new BannerLoader.BannerListener() {
			
			@Override
			public void onLoadingCompleted(String url, View view,
					Bitmap loadedImage) {
				// The zero-size check keeps the scale division below from dividing by zero.
				if (loadedImage != null
						&& loadedImage.getWidth() > 0 && loadedImage.getHeight() > 0) {
					// 缩放微调
					final float fScale = Math.max(imageSizeF.width / loadedImage.getWidth(), imageSizeF.height / loadedImage.getHeight());
					// This center-crops by hand. The larger axis scale makes the image cover the
					// screen, and the overflow is split evenly off both sides. Example: a 750 x
					// 1334 image on a 1080 x 1920 screen gets scale max(1.44, 1.439) = 1.44, a
					// height of 1920.96, so fdy = -0.48 and fdx = 0.
					final float fdx = 0 - (loadedImage.getWidth() * fScale - imageSizeF.width) / 2;
					final float fdy = 0 - (loadedImage.getHeight() * fScale - imageSizeF.height) / 2;
					Matrix mat = new Matrix();
					mat.postScale(fScale, fScale);
					mat.postTranslate(fdx, fdy);
					
					photoView.setImageBitmap(loadedImage);
					photoView.setScaleType(ImageView.ScaleType.MATRIX);
					photoView.setImageMatrix(mat);
				}
			}
		});
		
		final Button goBtn = (Button)findViewById(AppResources.Ids.goButton);
		goBtn.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(this.buttonColor)) {
		    ViewCompat.setBackgroundTintList(goBtn, ColorStateList.valueOf(DeviceUtils.colorWithHexString(this.buttonColor)));
		}
		if (!TextUtils.isEmpty(this.buttonTextColor)) {
			goBtn.setTextColor(ColorStateList.valueOf(DeviceUtils.colorWithHexString(this.buttonTextColor)));
		}
		if (!TextUtils.isEmpty(product.getButton())) {
			goBtn.setText(product.getButton());
		}
		goBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
				// The choice is posted and setDismissed(false) is called before the link check, so
				// an empty link still records "VIEWINSTORE" but opens nothing.
				postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "VIEWINSTORE");
				
				setDismissed(false);
				
				if (TextUtils.isEmpty(externalUrl)) {
					return;
				}
				Intent inte = new Intent(Intent.ACTION_VIEW,Uri.parse(externalUrl));
				// If no app can handle the view intent, only an error is logged and the page stays
				// as it is.
				inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try{
					startActivity(inte);
				}catch (ActivityNotFoundException anfe) {
					ScreenLog.error(MDActivity.TAG, "openweb--->no JallaTor web found!");
				}
			}
		});
		
		final TextView noThanksBtn = (TextView)findViewById(AppResources.Ids.noThanks);
		// setFlags replaces all paint flags with the underline flag alone, which is why
		// anti-aliasing has to be switched back on after it.
		noThanksBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		noThanksBtn.getPaint().setAntiAlias(true);
		// A color string that fails to parse is caught and printed, and the layout's default text
		// color stays.
		if (!TextUtils.isEmpty(this.linkColor)) {
            try {
                noThanksBtn.setTextColor(DeviceUtils.colorWithHexString(this.linkColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		noThanksBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    AmplitudeTracker.PCANoThanksButtonTapped();
				// When opened from My Deals, the flag is cleared and the activity finishes without
				// posting any choice. Otherwise "NOTHANKS" is posted and dismissal goes through
				// setDismissed(true).
				if (fromMyDeals) {
					MyDealsUpsellManager.getInstance().setFlagP(false);
					finish();
				} else {
					postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "NOTHANKS");
					
					setDismissed(true);
				}
			}
		});
		
		// This line is reached only when both the offer and the product exist, after all listeners
		// are in place.
		postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "SEEN");
	}

    @Override
    protected void onStart() {
        super.onStart();
        
        // The display is tracked with the first product's SKU each time the activity becomes
        // visible; with no current offer nothing is sent.
        final UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        if (offer == null) {
            return;
        }
        final ProductConfig product = offer.getProducts().get(0);
        if (product != null) {
            AmplitudeTracker.PCADisplayed("FP Cards", product.getSku());
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.PCAHidden();
    }
	
	/**
	 * The empty override drops the default back behaviour, so the page can only be left through
	 * its two buttons.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
        
        // This runs on every resume rather than once in onCreate, so the status bar is hidden
        // again whenever the page comes back to the foreground.
        DeviceUtils.hideStatusBar(this);
	}
}
