/*
 * Shows a gift upsell screen for the first product of the current offer from MyDealsUpsellManager.
 * It has a GIF downloaded in the background into the cache directory, a banner, an action button
 * that opens an external link and an underlined "no thanks" text. The banner is either an image
 * scaled to the screen width or a live banner built from JSON. onCreate reports SEEN, and each
 * button reports its choice through updateGiftChoice before the screen closes. The GIF download's
 * subscription lives in disposables until onDestroy disposes it. The layout constants are chosen
 * once, when the class loads, from the device type.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.api.client.util.Base64;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.mug.LoginManager2;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MDGiftPCAReactiveActivity extends MDBasePCUActivity {

	private GifImageView gifView;
	private ImageView bannerView;
	private String linkUrl;

	private CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Only designHeight and bannerMarginOffset are read below; the offset is scaled by a height
	 * over designHeight, so on the default 1334 design a 2668-pixel height gives a top margin of
	 * 2668 * 20 / 1334 = 40 pixels.
	 */
	private static float designWidth = 750;
	private static float designHeight = 1334;
	private static float bannerMarginOffset = 20;

	// Design dimensions depend on the device's screen type
	static {

		// The device type is read once at class load, so every instance shares these values;
		// device types other than the two checked keep the defaults set above.
		if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4) {
			designWidth = 1536;
			designHeight = 2048;
			bannerMarginOffset = 0;
		} else if(DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PHONE_1x2) {
			designWidth = 1440;
			designHeight = 2960;
			bannerMarginOffset = 52;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.activity_gift_pca_reactive);

		gifView = (GifImageView)findViewById(AppResources.Ids.gif_view);
		bannerView = (ImageView)findViewById(AppResources.Ids.banner_image);

		adjustLayoutToScreen();

		final MyDealsUpsellManager upsellManager = MyDealsUpsellManager.getInstance();
		final UpsellProductFactory.UpsellOffer offer = upsellManager.getCurrentOffer();

		// Without an offer the screen closes at once, so no buttons are wired and no SEEN choice
		// is reported.
		if (offer == null) {
			closeUpsell(true);
			return;
		}

		// Only the first product of the offer drives this screen.
		final UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);

		if(product == null) {
			closeUpsell(true);
			return;
		}

		String actionColor = product.getButtonColor();
		String cancelColor = product.getNoThanksColor();
		linkUrl = product.getExternalUrl();
		// The GIF loads in the background, so the screen stays usable without it.
		// A gift_gif offer carries its GIF as the device-specific "background" asset.
		downloadGif(product.getBackground());

		// Put the Base64-encoded user id into the link placeholder
		if(!TextUtils.isEmpty(linkUrl) && linkUrl.contains("%@")) {
			// If the user id is empty the link keeps its literal "%@"; otherwise the id's
			// default-charset bytes are Base64 encoded, for example "42" becomes "NDI=".
			if(!TextUtils.isEmpty(LoginManager2.getInstance().getUserInfo().userId)) {
				linkUrl = linkUrl.replace("%@", Base64.encodeBase64String(LoginManager2.getInstance().getUserInfo().userId.getBytes()));
			}
		}

		final SizeF currScreenSize = DeviceUtils.getRealScreenSize(AppContext.getApplication());

		// The offer is read from the manager again here rather than from the local offer checked
		// above.
		String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentOffer().getBannerUrl();
		if(!TextUtils.isEmpty(bannerUrl)){
			// The extension test is case-sensitive and looks at the very end of the string, so a
			// URL ending in "banner.PNG" or "banner.png?v=2" takes the JSON path.
			if(!(bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png"))) {
				//json
				RetrofitManager.request(
						RetrofitManager.getService(ApiStores.class).getJSONFromUrl(bannerUrl),
						new ApiCallback<JSONObject>(){
							@Override
							public void onSuccess(JSONObject o) {
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								LiveBannerView liveBannerView = new LiveBannerView(MDGiftPCAReactiveActivity.this);
								// Only a response with a "value" object replaces the image banner;
								// a failure or a missing object leaves the screen as it was.
								if(o != null) {
									JSONObject bannerObj = o.optJSONObject("value");
									if(bannerObj != null) {
										bannerView.setVisibility(View.GONE);
										liveBannerView.bindLayout(bannerObj);
										liveBannerView.setLayoutParams(params);
										((ViewGroup)findViewById(AppResources.Ids.banner_container)).addView(liveBannerView);
									}
								}
							}

							@Override
							public void onFailure(String msg) {

							}

							@Override
							public void onFinish() {

							}
						}
				);

			} else {
            // image
            BannerLoader.getInstance().loadBannerInto(
                    bannerUrl,
                    bannerView,
                    (url, view, bitmap) -> layoutBanner(offer, currScreenSize, url, view, bitmap));

			}


		}

		// Each tap reports VIEWINSTORE and closes the upsell with false before the link opens.
		Button installBtn = (Button) findViewById(AppResources.Ids.action_button);
		installBtn.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(actionColor)) {
			int colorInt = DeviceUtils.colorWithHexString(actionColor);
			ViewCompat.setBackgroundTintList(installBtn, ColorStateList.valueOf(colorInt));
		}

		if (!TextUtils.isEmpty(product.getButtonText())) {
			installBtn.setText(product.getButtonText());
		}

		installBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();

				updateGiftChoice("VIEWINSTORE");

				closeUpsell(false);

				// An empty link is replaced by the default store URL in the field itself, so later
				// taps reuse it.
				if(TextUtils.isEmpty(linkUrl)) {
					linkUrl = Localizer.getString(AppResources.StringIds.default_store_url);
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
				// NEW_TASK lets the viewer start even as this activity is closing; if no app can
				// handle the link, the error is only logged.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				}catch (ActivityNotFoundException error){
					ScreenLog.error(MDActivity.TAG, "openweb--->no JallaTor web found!");
				}
			}
		});

		TextView cancelBtn = (TextView)findViewById(AppResources.Ids.no_thanks_text);
		cancelBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		cancelBtn.getPaint().setAntiAlias(true);
		if (!TextUtils.isEmpty(cancelColor)) {
			// A colour string that fails to parse only leaves the text in its default colour.
			try {
				cancelBtn.setTextColor(DeviceUtils.colorWithHexString(cancelColor));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AmplitudeTracker.PCANoThanksButtonTapped();

				// With fromMyDeals set, the screen just finishes and no NOTHANKS choice is
				// reported.
				if(fromMyDeals) {
					MyDealsUpsellManager.getInstance().setShowing(false);
					finish();
				} else {
					updateGiftChoice("NOTHANKS");

					closeUpsell(true);
				}
			}
		});

		// This sizing runs a second time after setup; if the banner loader calls layoutBanner
		// afterwards, its top margin replaces the one set here.
		adjustLayoutToScreen();

		// SEEN is reported only once the offer and product checks have passed.
		updateGiftChoice("SEEN");

	}

	/**
	 * The top margin comes from the offer when it has one, otherwise from the scaled design
	 * offset; with a bitmap, the banner fills the screen width and keeps its aspect ratio in
	 * integer pixels, for example a 750x200 image on a 1080-wide screen gets 1080 * 200 / 750 =
	 * 288, and FIT_XY stretches it to exactly those bounds.
	 */
	private void layoutBanner(UpsellProductFactory.UpsellOffer offer, SizeF currScreenSize, String url, View view, Bitmap bitmap) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bannerView.getLayoutParams();

		if(offer.hasBannerTopMargin()) {
			params.topMargin = offer.getBannerTopMargin();
		} else {
			params.topMargin = (int)(currScreenSize.height * bannerMarginOffset / designHeight);
		}

		if(bitmap != null) {
			params.width = (int)currScreenSize.width;
			params.height = params.width * bitmap.getHeight() / bitmap.getWidth();
		}
		bannerView.setLayoutParams(params);
		bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	/**
	 * The body is written to the cache file on an io thread, then the path is handed to showGif on
	 * the main thread; errors end the stream silently and leave the GIF view empty.
	 */
	private void downloadGif(final String targetUrl) {
		final String cachePath = buildCachePath(targetUrl);
		RetrofitManager.getService(ApiStores.class).downloadFileWithDynamicUrlSync(targetUrl)
				.flatMap(
						new Function<ResponseBody, ObservableSource<String>>() {
							@Override
							public ObservableSource<String> apply(ResponseBody responseBody) throws Exception {
								if (responseBody != null) {
									// Try-with-resources closes both the response body and the
									// file sink, even when the write throws.
									try (ResponseBody body = responseBody;
											BufferedSink sink = Okio.buffer(Okio.sink(new FileOutputStream(cachePath)))) {
										sink.writeAll(body.source());  // file content
										sink.flush();
									}
								}
								// The path is emitted even for a null body, so showGif may open a
								// file left by an earlier download or fail to decode.
								return Observable.just(cachePath);
							}
						}
				)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<String>() {
					@Override
					public void onNext(String result) {

						MDGiftPCAReactiveActivity.this.showGif(result);
					}

					@Override
					public void onSubscribe(Disposable disposable) {
						// Keeping the disposable lets onDestroy cancel a running download, so
						// showGif is not called on a destroyed screen.
						MDGiftPCAReactiveActivity.this.disposables.add(disposable);
					}

					@Override
					public void onComplete() {
					}

					@Override
					public void onError(Throwable e) {
					}
				});
	}

	/**
	 * The file name is everything after the last slash, query string included, so a URL ending in
	 * "/gift.gif" maps to "<cacheDir>/gift.gif"; URLs sharing that last segment share one file,
	 * and a URL with no slash gets its hash code plus ".gif".
	 */
	private String buildCachePath(String url) {
		String fileName;
		if (url.lastIndexOf("/") != -1) {
			fileName = url.substring(url.lastIndexOf("/") + 1);
		} else {
			fileName = url.hashCode() + ".gif";
		}
		return getCacheDir().getAbsolutePath() + File.separator + fileName;
	}

	/**
	 * A file that cannot be read or decoded is only logged, and the view keeps its previous
	 * drawable.
	 */
	private void showGif(String filePath) {
		try {
			GifDrawable gifFromFile = new GifDrawable(new File(filePath));
			gifView.setImageDrawable(gifFromFile);
			gifView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the GIF view to the full display width; the banner margin here is scaled by the GIF
	 * view's layout height, not by the screen height that layoutBanner uses.
	 */
	private void adjustLayoutToScreen() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)gifView.getLayoutParams();
		params.width = metric.widthPixels;
		gifView.setLayoutParams(params);

		RelativeLayout.LayoutParams bannerParam = (RelativeLayout.LayoutParams)bannerView.getLayoutParams();
		bannerParam.topMargin = (int)(params.height * bannerMarginOffset / designHeight);
		bannerView.setLayoutParams(bannerParam);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The status bar is hidden again on every resume, not only the first.
		DeviceUtils.hideStatusBar(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		final MyDealsUpsellManager upsellManager = MyDealsUpsellManager.getInstance();
		final UpsellProductFactory.UpsellOffer offer = upsellManager.getCurrentOffer();
		if (offer!=null){
			final UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);
			if (product!=null) {
				// This is sent on every start, so coming back to the screen reports it again; it
				// is paired with PCAHidden in onStop.
				AmplitudeTracker.PCADisplayed("Gift Cards",product.getSku());
			}
		}
	}


	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The immersive flags are applied again each time the window regains focus, keeping
			// the content laid out under the hidden system bars.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); }

	}
	@Override
	protected void onStop() {
		super.onStop();

		AmplitudeTracker.PCAHidden();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Disposing ends any GIF download still in flight.
		disposables.dispose();
	}

	/**
	 * The choice request is fire-and-forget: success and failure are only logged, and there is no
	 * retry; this screen sends SEEN, VIEWINSTORE and NOTHANKS.
	 */
	private void updateGiftChoice(String choice) {
		RetrofitManager.request(
				RetrofitManager.getService(FPApiStores.class).updateGiftPCUChoice(choice),
				new ApiCallback<JSONObject>(){
					@Override
					public void onSuccess(JSONObject o) {
						ScreenLog.debug("UPDATE_CUSTOM_TYPE", "SUCCESS");
					}

					@Override
					public void onFailure(String msg) {
						ScreenLog.debug("UPDATE_CUSTOM_TYPE", "FAILED" + msg);
					}

					@Override
					public void onFinish() {

					}
				});
	}
}
