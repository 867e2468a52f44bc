/*
 * Builds the invite-and-earn screen: a preview photo drawn inside a tilted frame, the user's
 * invite code, and buttons that send an invite text by email, SMS, Twitter or a Facebook link
 * share. onCreateView registers the Facebook login and share callbacks on one CallbackManager,
 * inflates the layout, and lets setupLayout choose a cart photo or the stock picture.
 * SizeImageHolder waits for the first layout pass and loads that bitmap; placePhoto then fits it
 * into the box and paints a backdrop with buildPhotoFrameBitmap. Facebook sharing is driven by the
 * pendingShare flag: requestPublishPermission sets it, a finished login or shareLink consumes it,
 * and onSaveInstanceState keeps it across recreation. SDK callbacks and the invite request report
 * back through handler messages, which hide the progress dialog and post toasts or a refresh
 * broadcast.
 */
package com.alnoro.jallator.workflow.pages.tellafriend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.ConnectivityChecker;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.home.InviteEarnDialog;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements DialogInterface.OnCancelListener so a dialog can pass its cancel events to this
 * fragment; onCancel only dismisses that dialog.
 */
public class FBYInviteAndEarnFragmentA extends FBYBaseFragment implements DialogInterface.OnCancelListener {

  private View learnMoreView;
  private ProgressDialog progressDialog;
  private TextView inviteCodeView;
  /**
   * Created on the first Learn More tap and reused on later taps; onDestroy dismisses it if it is
   * still showing.
   */
  private InviteEarnDialog webViewDialog;
  /**
   * Both context and activity are assigned from getActivity() in onCreateView and stay null before
   * that call; the click listeners and the handler depend on them.
   */
  private Context context;
  protected Activity activity;
  /**
   * Set by findFacebookCartItem in setupLayout. It is null only when the cart is empty, which
   * sends the preview to the stock picture.
   */
  private CartItem cartItem;
  /**
   * Assigned only when cartItem is null. The image listener then uses its bitmap in place of a
   * downloaded one.
   */
  private BitmapDrawable stockDrawable;
  private LinearLayout imageContainer;
  /**
   * Pixel values of 32dp and 1dp. At density 2.0 they are 64 and 2. placePhoto subtracts both,
   * twice each, from the space available for the photo.
   */
  private int sideMargin;
  private int borderWidth;
  private boolean showLargeLayout;
  protected ImageLoader imageLoader = ImageLoader.getInstance();
  /**
   * Captured once in onCreateView. It chooses between the share dialog route and the ShareApi
   * route in shareLink and requestPublishPermission.
   */
  private boolean canShowShareDialog;
  /**
   * Shared by the login callback and the share callback. onActivityResult must forward results to
   * it, or neither callback ever fires.
   */
  private CallbackManager callbackManager;
  private ShareDialog shareDialog;
  private RewardsManager.RewardsEntryPoint rewardsSource;
  private Toolbar toolbar;
  /**
   * The toolbar height in pixels from the toolbar_height dimension; setupLayout subtracts it from
   * the screen height when sizing the image area.
   */
  private float toolbarHeight = 0;
  private int imageHeight = -1;

  /**
   * Both are built in setupLayout. They must exist before the layout listener in SizeImageHolder
   * calls loadBitmap with them.
   */
  ImageSize imageSize;
  ImageOptions imageOptions;

  /**
   * True while a Facebook share has been requested but not yet carried out, for example while a
   * login for publish permission is in progress.
   */
  private boolean pendingShare = false;

  /**
   * Share success and cancel have no effect here. Errors are turned into handler message 5 so the
   * toast is shown from the handler.
   */
  private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException error) {
      try {
        // Posting to the handler moves the progress and toast work onto the handler's looper
        // thread, whichever thread delivers the SDK error.
        Message errorMsg = handler.obtainMessage(5);
        String errRet = error.getLocalizedMessage();
        // When the error has no message, no bundle is attached, so case 5 reads null from
        // getString("exception").
        if (errRet != null) {
          Bundle b = new Bundle();
          b.putString("exception", errRet);
          errorMsg.setData(b);
        }
        handler.sendMessage(errorMsg);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onSuccess(Sharer.Result result) {
      handleShareResult(result);
    }

    public void handleShareResult(Sharer.Result result) {
    }
  };

  /**
   * Message codes: 0 and 4 show progress and record a Twitter or Facebook invite; 1 and 5 hide
   * progress and toast the "exception" string; 2 hides progress and broadcasts a remaining-count
   * refresh; 3 hides progress and toasts the account's failure reason if one is set. Messages sent
   * from this class use codes 2, 3 and 5.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0: //twitter
          showProgress();
          inviteByChannel("TWITTER");
          break;
        case 1: {
          hideProgress();
          Bundle b = msg.getData();
          ToastMessage.makeText(context, b.getString("exception"), Toast.LENGTH_SHORT).show();
          break;
        }
        case 2: {
          hideProgress();
          Intent intent = new Intent();
          intent.setAction("refresh_remain_count");
          // Delivered only to receivers registered with LocalBroadcastManager for the
          // "refresh_remain_count" action inside this app process.
          LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
          break;
        }
        case 3: {
          hideProgress();
          // Without a failure reason, case 3 only closes the progress dialog.
          if (Account.getFailReason() != null) {
            ToastMessage.makeText(context, Account.getFailReason(), Toast.LENGTH_LONG)
            .show();
          }
          break;
        }
        case 4: //facebook
          showProgress();
          inviteByChannel("FACEBOOK");
          break;
        case 5: //facebook
          hideProgress();
          Bundle b = msg.getData();
          ToastMessage.makeText(context, b.getString("exception"), Toast.LENGTH_SHORT).show();
          break;
      }
    }
  };

  /**
   * Each share text fills the invite code into a regional format string. String.format is given
   * one argument, so each resource may hold at most one placeholder; a second would throw.
   */
  static String getSmsShareText() {
    return String.format(RegionHelper.getString(R.string.TXT_SHARE_SMS_EMAIL), Account.getInviteCode());
  }

  /**
   * shareLink parses this text as the link URL, so this resource must format to a URL and not to
   * free text.
   */
  static String getFacebookShareText() {
    return String.format(RegionHelper.getString(R.string.TXT_FACEBOOK_FEED_LINK), Account.getInviteCode());
  }

  static String getTwitterShareText() {
    return String.format(RegionHelper.getString(R.string.TXT_SHARE_INVITE_TWITTER), Account.getInviteCode());
  }

  /**
   * Stores the entry point under "from". onCreateView reads it back through getArguments(), so the
   * fragment has to be made here; a fragment made without arguments fails on that read.
   */
  public static FBYInviteAndEarnFragmentA newInstacne(RewardsManager.RewardsEntryPoint entryPoint) {
    FBYInviteAndEarnFragmentA fragment = new FBYInviteAndEarnFragmentA();
    Bundle bundle = new Bundle();
    bundle.putSerializable("from", entryPoint);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The entry point decides which menu item onCreateOptionsMenu adds: history for DRAWER, home
    // for anything else.
    rewardsSource = (RewardsManager.RewardsEntryPoint) getArguments().getSerializable("from");

    // Restores a share that was still pending when the fragment was saved, so a later login can
    // still complete it.
    if (savedInstanceState == null)
      pendingShare = false;
    else {
      pendingShare = savedInstanceState.getBoolean("STATE_SHARING", false);
    }

    // A new CallbackManager is made each time the view is created. The login callback goes on the
    // LoginManager singleton, and the share callback goes on shareDialog.
    callbackManager = CallbackManager.Factory.create();

    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {
        handleLoginResult(loginResult);
      }

      @Override
      public void onCancel() {
      }

      @Override
      public void onError(FacebookException error) {
        try {
          Message errorMsg = handler.obtainMessage(5);
          String errRet = error.getLocalizedMessage();
          if (errRet != null) {
            Bundle b = new Bundle();
            b.putString("exception", errRet);
            errorMsg.setData(b);
          }
          handler.sendMessage(errorMsg);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // After a login succeeds, the event is tracked, the app user id is checked and uploaded, and
      // any share that waited for this login is started.
      public void handleLoginResult(LoginResult loginResult) {
        TrackerHelper.sendEvent(getActivity(), "Facebook", "Invite and Earn", "Login Finished", 1L);
        FacebookAppUserIdManager.shareInstance().checkAndUpload();
        resumePendingShare();
      }
    });

    // The dialog is bound to this fragment, so its result comes back through onActivityResult to
    // callbackManager.
    shareDialog = new ShareDialog(this);
    shareDialog.registerCallback(callbackManager, shareCallback);
    canShowShareDialog = ShareDialog.canShow(ShareLinkContent.class);
    // Both references are the same host activity. The toolbar listener and the handler read them
    // later instead of calling getActivity().
    context = getActivity();
    activity = getActivity();
    setHasOptionsMenu(true);

    View v = inflater.inflate(R.layout.fbyinviteandearn_fragment_us, container, false);

    // Sizes the image area and picks the preview photo. It must run before the menu and click
    // handlers below only because they all share the same inflated view v.
    setupLayout(inflater, v);

    inviteCodeView = (TextView) v.findViewById(R.id.text_invite_code);
    inviteCodeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The clipboard is taken from the application object, so the copy works even if the
        // fragment has detached. The confirmation dialog is shown only while an activity is still
        // attached.
        ClipboardManager clipboard = (ClipboardManager) PurpleRainApp.getLastInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Invite Code", inviteCodeView.getText());
        clipboard.setPrimaryClip(clip);
        if (getActivity() != null) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          AlertDialog alertDialog = builder.setMessage(R.string.TXT_INVITE_CODE_COPY)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }).create();
          alertDialog.show();
        }
      }
    });

    learnMoreView = v.findViewById(R.id.learn_more_layout);
    learnMoreView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (webViewDialog == null)
          webViewDialog = new InviteEarnDialog(getActivity(), R.style.WebViewDialog);
        webViewDialog.show();
      }
    });

    toolbar = (Toolbar) v.findViewById(R.id.inviteandearn_toolbar);
    toolbar.inflateMenu(R.menu.invite_menu);
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // The history item opens bonus history only after the network check passes; the check
        // shows its own alert when it fails.
        if (item.getItemId() == R.id.menuHistory) {
          if (ConnectivityChecker.checkNetworkAvailableAndAlert(context)) {
            Intent intent = new Intent(context, FBYBonusHistoryActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
          }
        }
        return true;
      }
    });

    Button btnShare = (Button) v.findViewById(R.id.btnShare);
    btnShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only logged-in users are tracked. The share screen opens either way, so tracking never
        // blocks navigation.
        if (Account.hasLogin()) {
          // The reward variant is "A" only when the "invite_ui" variation is the baseline. The
          // same rule decides the trackInviteAndEarnViewed call when the view is built.
          String controlName = Account.isVariationBaseline("invite_ui") ? "A" : "B";
          RewardsManager.getInstance().trackCustomerTypeInviteAndEarn(controlName);
        }

        Intent shareIntent = new Intent(getContext(), WDShareActivity.class);
        startActivity(shareIntent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
      }
    });

    v.findViewById(R.id.menu_mail).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        try {
          // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. If none is
          // installed, startActivity throws and the empty catch ignores the tap.
          Uri uri = Uri.parse("mailto:");
          Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
          emailIntent.putExtra(Intent.EXTRA_SUBJECT, RegionHelper.getString(R.string.TXT_SHARE_SMS_EMAIL_SUBJECT));
          emailIntent.putExtra(Intent.EXTRA_TEXT, getSmsShareText());
          startActivity(emailIntent);
        } catch (Exception e) {
        }
      }
    });

    v.findViewById(R.id.menu_monolog).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // The smsto: scheme targets messaging apps, and "sms_body" carries the prefilled invite
          // text; failures are ignored as in the mail handler.
          Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
          smsIntent.putExtra("sms_body", getSmsShareText());
          startActivity(smsIntent);
        } catch (Exception e) {
        }
      }
    });

    v.findViewById(R.id.menu_twitter).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareToTwitter(getTwitterShareText());
      }
    });

    v.findViewById(R.id.menu_facebook).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes the flag captured above, so the dialog route is taken whenever the SDK could show
        // a link-share dialog at view creation.
        requestPublishPermission(canShowShareDialog);
      }
    });

    // Records the screen view with the same A/B rule as the share button: "A" for the baseline
    // invite_ui variation, "B" otherwise.
    if (Account.hasLogin()) {
      String controlName = Account.isVariationBaseline("invite_ui") ? "A" : "B";
      RewardsManager.getInstance().trackInviteAndEarnViewed(controlName);
    }

    TrackerHelper.sendView(getActivity(), "FBYInviteAndEarnFragment");

    return v;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // A null entry point takes the else branch and shows the home item. String resource ids are
    // reused as menu item ids, and onOptionsItemSelected matches on them.
    if (rewardsSource != null && rewardsSource == RewardsManager.RewardsEntryPoint.DRAWER) {
      MenuItem item = menu.add(Menu.NONE, R.string.history, Menu.NONE, R.string.history);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    } else {
      MenuItem item = menu.add(Menu.NONE, R.string.navigate_home, Menu.NONE, R.string.navigate_home);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The action bar's up button closes the host activity.
    if (item.getItemId() == android.R.id.home) {
      getActivity().finish();
      return true;
    } else if (item.getItemId() == R.string.history) {
      if (ConnectivityChecker.checkNetworkAvailableAndAlert(getActivity())) {
        Intent intent = new Intent(getActivity(), FBYBonusHistoryActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
      }
      return true;
    } else if (item.getItemId() == R.string.navigate_home) {
      // Going home records the cart change, resets app navigation state, sends a dimension event,
      // then starts StartActivity and finishes this activity.
      AnalyticsTracker.getInstance()
      .saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_FP_INVITEEARN_BACK_TO_HOME);
      ((PurpleRainApp) getActivity().getApplication()).handleBackNavigation(PurpleRainApp.BackNavigationAction.BacktoHome_ResetUpsell);

      TrackerHelper
      .doGADimensionByEvent(TrackerHelper.DimensionValue.Returning, "Dimension", "Home Shown", "Returning", (long) 1);
      Intent intent = new Intent(getActivity(), StartActivity.class);

      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // CLEAR_TOP closes any activities above an existing StartActivity in the task instead of
      // stacking a new copy on top; BACKTOHOME tells it how it was reached.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("BACKTOHOME", true);
      getActivity().startActivity(intent);
      getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      getActivity().finish();
      return true;
    }
    // Returning false lets other handlers process items this fragment did not add.
    return false;
  }

  private void setupLayout(LayoutInflater inflater, View v) {
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

    toolbarHeight = PurpleRainApp.getLastInstance().getResources().getDimension(R.dimen.toolbar_height);
    // Example at density 3.0: sideMargin is 96 and borderWidth is 3 pixels.
    this.sideMargin = (int) (32.0f * metrics.density);
    this.borderWidth = (int) (1.0f * metrics.density);
    // A square decode target as wide as the screen; for a 1080-pixel-wide screen, images are
    // requested at 1080x1080.
    imageSize = new ImageSize(metrics.widthPixels, metrics.widthPixels);

    boolean specialCountry = RegionHelper.isUK() ||
    RegionHelper.isIE() ||
    RegionHelper.isBE() ||
    RegionHelper.isFI() ||
    RegionHelper.isNL() ||
    RegionHelper.isPL();
    // True only for the listed regions on screens taller than 500 pixels.
    showLargeLayout = specialCountry && metrics.heightPixels > 500;

    // Either branch below sets the height to 255/416 of the screen height left under the toolbar.
    // Example: height 1920 and toolbar 168 give 1752 × 255 / 416 = 1073.9, stored as 1073.
    imageHeight = (int) (metrics.widthPixels / 320 * (float) 260);
    if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
      imageHeight = (int) ((metrics.heightPixels - toolbarHeight) * (float) 255 / (float) 416);
    } else {
      imageHeight = (int) ((metrics.heightPixels - toolbarHeight) * (float) 255 / (float) 416);
    }

    imageContainer = (LinearLayout) v.findViewById(R.id.inviteandearn_image_container);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
    params.height = imageHeight;
    imageContainer.setLayoutParams(params);
    cartItem = findFacebookCartItem();
    View view = null;
    // The holder gets a null URL, so its listener uses the stock bitmap instead of starting a
    // download.
    if (cartItem == null) {
      // Stock picture from the drawable resources
      stockDrawable = (BitmapDrawable) PurpleRainApp.getLastInstance().getResources()
      .getDrawable(R.drawable.stocksharephoto);

      SizeImageHolder img = new SizeImageHolder(null);
      view = img.createView(inflater, imageContainer, 0);
    } else {
      SizeImageHolder img = new SizeImageHolder(cartItem.getPreview());
      view = img.createView(inflater, imageContainer, 0);
    }
    if (view != null) {
      imageContainer.addView(view);
    }

    // RGB_565 uses two bytes per pixel instead of four. Images are cached on disk but not in
    // memory, so each load decodes again.
    ImageOptions.Builder builder = new ImageOptions.Builder().setEmptyImage(R.drawable.ic_empty).setErrorImage(R.drawable.ic_error)
    .setCacheOnDisk(true).setPreview(true).setCacheInMemory(false)
    .setCenterCrop(false).setBitmapConfig(Bitmap.Config.RGB_565)
    .setDisplayer(new BitmapDisplayer());
    // Before Honeycomb the loader samples to the exact size; later versions decode at power-of-two
    // reductions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      builder.setSampleMode(ImageScaleType.EXACTLY);
    } else {
      builder.setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2);
    }
    imageOptions = builder.build();

    Button shareButton = (Button) v.findViewById(R.id.btnShare);
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) shareButton.getLayoutParams();
    // About 10.17% of the screen width on each side; a 1080-pixel screen gets 109-pixel margins.
    btnParams.leftMargin = (int) (metrics.widthPixels * 0.1016597510373444);
    btnParams.rightMargin = btnParams.leftMargin;
    shareButton.setLayoutParams(btnParams);
  }

  @Override
  protected void release() {
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  /**
   * The dialog route needs no login. ShareApi needs a current profile and publish permission. In
   * the third case the share is only marked pending, so a later login resumes it.
   */
  private void shareLink() {
    Profile currentProfile = Profile.getCurrentProfile();

    // build the share content
    ShareLinkContent content = new ShareLinkContent.Builder()
    .setContentUrl(Uri.parse(getFacebookShareText()))
    .build();
    if (canShowShareDialog) {
      shareDialog.show(content);
    } else if (currentProfile != null && hasPublishPermission()) {
      ShareApi.share(content, shareCallback);
    } else {
      pendingShare = true;
    }
  }

  /**
   * The flag is cleared before shareLink runs, so shareLink can set it again when it still cannot
   * share; this avoids a loop.
   */
  private void resumePendingShare() {
    if (pendingShare) {
      pendingShare = false;
      shareLink();
    }
  }

  /**
   * Checks the permission set of the current access token for publish_actions; without a token it
   * returns false.
   */
  private boolean hasPublishPermission() {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    return accessToken != null && accessToken.getPermissions().contains("publish_actions");
  }

  /**
   * Without the dialog, a current access token is required. With no token nothing happens and
   * pendingShare is left as it was. With a token but no permission, a login for publish permission
   * starts, and its success callback resumes the share.
   */
  private void requestPublishPermission(boolean canShowShareDialog) {
    // If not using the dialog, we have to make sure we have the publish permission.
    // We can skip if we are using the dialog.
    if (canShowShareDialog) {
      pendingShare = true;
      resumePendingShare();
    } else {
      AccessToken accessToken = AccessToken.getCurrentAccessToken();
      if (accessToken != null) {
        pendingShare = true;
        if (hasPublishPermission()) {
          resumePendingShare();
        } else {
          LoginManager.getInstance()
          .logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
        }
      }
    }
  }

  /**
   * Builds the composer intent from the invite text and a regional URL resource, then records the
   * invite with the server right after launching, without waiting for the composer's result.
   */
  private void shareToTwitter(String shareString) {
    Intent intent = null;
    try {
      intent = new TweetComposer.Builder(getActivity()).text(shareString).url(new URL(RegionHelper.getString(R.string.TXT_SHARE_INVITE_TWITTER_URL))).createIntent();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    // onActivityResult hides the keyboard when the composer returns RESULT_OK.
    startActivityForResult(intent, REQ_TWITTER_SHARE);
    inviteByChannel("TWITTER");
  }

  /**
   * @param inviteeType "FACEBOOK" or "TWITTER"
   */
  private void inviteByChannel(String inviteeType) {
    // Reports an invite for the current email and channel. On success it posts 3 when no free
    // items have been earned (count 0 or less) and 2 otherwise. On failure it toasts the server's
    // message directly, outside the handler.
    Account.inviteAndEarnWithEmail(Account.getEmail(), inviteeType, new Account.AccountCallback() {
      @Override
      public void onSuccess(JSONObject jsonObj) {
        int what;
        // Example: an earned count of 0 sends 3, which shows the account's failure reason; a count
        // of 2 sends 2, which broadcasts the refresh.
        if (Account.getEarnedFreedCount() <= 0) {
          what = 3;
        } else {
          what = 2;
        }
        handler.sendMessage(handler.obtainMessage(what));
      }

      @Override
      public void onFailure(JSONObject jsonObj) {
        // optString returns an empty string when the message key is missing, so the toast can be
        // blank but msg is never null.
        String msg = jsonObj.optString(HttpHelper.KEY_MESSAGE);
        ToastMessage.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Holds one preview cell: its inflated view, the image URL (null for the stock picture), the
   * size name picked at layout time, and the listener that places the loaded bitmap.
   */
  class SizeImageHolder {
    View containerView;
    String imageUrl;
    String sizeName;
    ViewGroup selectSizeBox, editDeleteLayout;
    ProgressBar loadingView;

    public SizeImageHolder(String url) {
      imageUrl = url;
    }

    private FBYInviteAndEarnFragmentA getOuterFragment() {
      return FBYInviteAndEarnFragmentA.this;
    }

    /**
     * The view is inflated once and reused on later calls. position only goes into the view tag.
     */
    public View createView(LayoutInflater inflater, ViewGroup imageContainer, final int position) {
      if (containerView == null) {
        containerView = inflater.inflate(R.layout.item_selectsize_image, imageContainer, false);
      }
      containerView.setTag("select_size_image_container" + position);
      selectSizeBox = (ViewGroup) containerView.findViewById(R.id.select_size_box);
      loadingView = (ProgressBar) containerView.findViewById(R.id.loading);

      editDeleteLayout = (ViewGroup) containerView.findViewById(R.id.editDeleteLayout);
      try {
        editDeleteLayout.setVisibility(View.INVISIBLE);
        // Loading waits for the first layout pass because placePhoto reads the container's
        // measured size. The listener removes itself so it runs once; API 16 renamed the removal
        // method.
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
              containerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            try {
              // Uses the cart item's last selected size if it has one; otherwise "5x5" for an
              // almost-square photo and "4x6" for any other photo or the stock picture. An
              // exception here abandons the load.
              if (cartItem != null && getOuterFragment().cartItem.getLastSelectSize() != null) {
                sizeName = cartItem.getLastSelectSize();
              } else {
                if (cartItem != null) {
                  if (cartItem.isAlmostSquare()) {
                    sizeName = "5x5";
                  } else {
                    sizeName = "4x6";
                  }
                } else {
                  sizeName = "4x6";
                }
              }
            } catch (Exception ex) {
              return;
            }

            try {
              // A URL starts an asynchronous load. The stock case calls onLoadingComplete directly
              // and synchronously with the stock bitmap, skipping onLoadingStarted.
              if (imageUrl != null) {
                imageLoader.loadBitmap(imageUrl, imageSize, imageOptions, imageLoadingListener);
              } else { // stock photos
                imageLoadingListener.onLoadingComplete(imageUrl, null, stockDrawable.getBitmap());
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      return containerView;
    }

    ImageLoadingListener2 imageLoadingListener = new ImageLoadingListener2() {

      @Override
      public void onLoadingStarted(String imageUri, View view) {
        // Shows the spinner and hides the photo box until the load finishes or fails.
        loadingView.setVisibility(View.VISIBLE);
        selectSizeBox.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
        loadingView.setVisibility(View.GONE);
        selectSizeBox.setVisibility(View.VISIBLE);
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Returns early when the cell view or its box was never found, so nothing is placed.
        ViewGroup container = (ViewGroup) containerView;
        if (container == null || selectSizeBox == null)
          return;

        try {
          // A non-empty cart places the chosen cart item with its saved edit meta for sizeName. An
          // empty cart places the stock picture as a plain 4x6 with no meta and no cart item.
          if (Cart.getInstance().getItems().size() > 0) {
            CustomPhotoView imageV = new CustomPhotoView(getActivity());
            imageV.setId(R.id.select_size_box_image);
            imageV.setScaleType(ImageView.ScaleType.MATRIX);
            imageV.setImageBitmap(loadedImage);
            // Picks the size with the same fallback rule as sizeName, but read again from the cart
            // item.
            SizeCatalog.SizeDescription sd = SizeCatalog.sharedController()
            .findSize(cartItem.getLastSelectSize() == null ?
            (cartItem.isAlmostSquare() ? "5x5" : "4x6") :
            cartItem.getLastSelectSize());
            imageV.setSizeDescription(sd);
            PhotoEditHelper.ImageMeta exifMeta = cartItem.getExifMeta(sizeName);
            if (exifMeta != null && exifMeta.hasFrameThickness()) {
              imageV.drawFrame = true;
              containerView.findViewById(R.id.select_size_box).setBackgroundColor(PhotoEditHelper.noFilter);
            } else {
              imageV.drawFrame = false;
              containerView.findViewById(R.id.select_size_box).setBackgroundColor(Color.TRANSPARENT);
            }
            placePhoto(container, imageV, cartItem.getExifMeta(sizeName), loadedImage, sizeName,
            sideMargin, borderWidth, false, cartItem);
            loadingView.setVisibility(View.GONE);
            selectSizeBox.setVisibility(View.VISIBLE);
            // placePhoto reassigns imageV.drawFrame from the meta it applied, so this final
            // background colour follows that meta and overrides the choice made above.
            if (imageV.drawFrame) {
              container.findViewById(R.id.select_size_box).setBackgroundColor(PhotoEditHelper.noFilter);
            } else {
              container.findViewById(R.id.select_size_box).setBackgroundColor(Color.TRANSPARENT);
            }
            imageV.setCustomPhotoViewMode(CustomPhotoView.ViewMode.NORMAL_MODE);

            // The easel background and the low-resolution warning are hidden; this screen shows
            // only the framed photo.
            View easelView = container.findViewById(R.id.select_size_easel_bg);
            easelView.setVisibility(View.GONE);

            ViewGroup warning = (ViewGroup) selectSizeBox.findViewById(R.id.lowresolution_warning_Layout);
            if (warning != null) {
              warning.setVisibility(View.INVISIBLE);
            }
          } else {
            CustomPhotoView imageV = new CustomPhotoView(getActivity());
            imageV.setId(R.id.select_size_box_image);
            imageV.setScaleType(ImageView.ScaleType.MATRIX);
            imageV.setImageBitmap(loadedImage);
            SizeCatalog.SizeDescription sd = SizeCatalog.sharedController().findSize("4x6");
            imageV.setSizeDescription(sd);
            imageV.drawFrame = false;
            // 0 is a fully transparent colour, the same result as Color.TRANSPARENT.
            containerView.findViewById(R.id.select_size_box).setBackgroundColor(
            0);
            placePhoto(container, imageV, null, loadedImage, sizeName,
            sideMargin, borderWidth, false, null);
            loadingView.setVisibility(View.GONE);
            selectSizeBox.setVisibility(View.VISIBLE);
            if (imageV.drawFrame) {
              container.findViewById(R.id.select_size_box).setBackgroundColor(PhotoEditHelper.noFilter);
            } else {
              container.findViewById(R.id.select_size_box).setBackgroundColor(Color.TRANSPARENT);
            }
            imageV.setCustomPhotoViewMode(CustomPhotoView.ViewMode.NORMAL_MODE);

            View easelView = container.findViewById(R.id.select_size_easel_bg);
            easelView.setVisibility(View.GONE);

            ViewGroup warning = (ViewGroup) selectSizeBox.findViewById(R.id.lowresolution_warning_Layout);
            if (warning != null) {
              warning.setVisibility(View.INVISIBLE);
            }
          }
        } catch (Exception e) {
          // Any failure while placing is only logged; the spinner may then stay visible.
          AppLogger.log(e.toString());
        }
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
        super.onLoadingCancelled(imageUri, view);
      }
    };
  }

  /**
   * Hides the soft keyboard using the focused view's window token, or a new detached view when
   * nothing has focus. It then makes the keyboard stay hidden for this window. Exceptions are
   * ignored.
   */
  public void hideKeyboard(Activity context) {
    try {
      InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

      View v = context.getCurrentFocus();
      if (v == null) {
        v = new View(context);
      }
      inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    } catch (Exception ex) {

    }
  }

  /**
   * Request code for the Twitter composer. callbackManager also receives every result, including
   * this one.
   */
  static final int REQ_TWITTER_SHARE = 100;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQ_TWITTER_SHARE && resultCode == Activity.RESULT_OK) {
      hideKeyboard(getActivity());
    }
    // Forwarding is what delivers login and share results to their Facebook callbacks.
    if (callbackManager != null) {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {

    try {
      super.onConfigurationChanged(newConfig);

      // Any configuration change forces the host activity back to portrait; failures are only
      // logged.
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } catch (Exception e) {
      AppLogger.error(e.toString());
    }
  }

  /**
   * Reuses an existing dialog, or creates one for the captured context. It sets the loading title
   * and message from regional strings, then shows it.
   */
  private void showProgress() {
    try {
      if (progressDialog == null) {
        progressDialog = new ProgressDialog(context);
      }
      progressDialog.setTitle(RegionHelper.getString(R.string.TXT_LOADING) + "...");
      progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");

      progressDialog.show();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void hideProgress() {
    // The reference is cleared only when the dialog was showing, so the next showProgress builds a
    // new dialog.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Read back under the same key in onCreateView.
    outState.putBoolean("STATE_SHARING", pendingShare);
  }

  @Override
  public void onResume() {
    // Refreshes the code each time the screen becomes visible, and only for a logged-in account,
    // so it matches Account's current invite code.
    if (Account.hasLogin() && inviteCodeView != null) {
      inviteCodeView.setText(Account.getInviteCode()); // update invite code
    }

    TrackerHelper.sendTaplyticsView(getActivity(), "TellFriend-InviteAndEarn");

    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Dismissing here stops a showing dialog from outliving its activity window.
    if (webViewDialog != null && webViewDialog.isShowing()) {
      webViewDialog.dismiss();
    }

    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Implements onCancelListener - when cancel is pressed on a dialog.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    // Only dismisses the dialog; nothing else on the screen changes.
    dialog.dismiss();
  }

  /**
   * Draws an imgW×imgH rectangle centred in a width×height transparent canvas. The photo fills it
   * with a white outline at −5.2°, a second outline at +2.5°, and a third upright. Example: imgW
   * 540, imgH 360 in 700x500 gives a 20-pixel factor, a 30-pixel stroke, and a rectangle at left
   * 80, top 70.
   */
  private Bitmap buildPhotoFrameBitmap(int imgW, int imgH, int width, int height, Bitmap imageBitmap) {
    float factor = (imgW > imgH ? imgW : imgH) / 27.0f;
    int fTop = (height - imgH) / 2;
    int fLeft = (width - imgW) / 2;
    int fRight = fLeft + imgW;
    int fBottom = fTop + imgH;
    RectF bgRect = new RectF(fLeft, fTop, fRight, fBottom);

    Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(canvasBitmap);
    Paint paint = new Paint();
    paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
    paint.setStyle(Paint.Style.STROKE);
    paint.setAntiAlias(true);
    paint.setStrokeWidth((int) (factor * 1.5));
    // Each outline is drawn twice with shadows offset in opposite directions, so the shadow shows
    // on every side.
    paint.setShadowLayer(1, 1, 1, Color.argb(0x66, 0, 0, 0));
    canvas.save();
    // width / 2 is integer division before the float conversion, so an odd width loses half a
    // pixel of centre.
    float centerX = width / 2;
    float centerY = height / 2;
    canvas.rotate(-5.2f, centerX, centerY);
    canvas.drawRect(bgRect, paint);
    paint.setShadowLayer(1, -1, -1, Color.argb(0x66, 0, 0, 0));
    canvas.drawRect(bgRect, paint);
    Matrix matrix = new Matrix();
    matrix.postTranslate(centerX, centerY);
    matrix.postRotate(-5.2f);
    matrix.postTranslate(-width / 2, -height / 2);
    Rect src = new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
    // The whole bitmap is stretched into the rectangle without keeping its aspect ratio. It is
    // drawn only in the tilted layer, so later outlines lie over it.
    canvas.drawBitmap(imageBitmap, src, bgRect, null);
    // Restoring undoes the −5.2° rotation before the +2.5° layer; each layer rotates from the
    // upright canvas.
    canvas.restore();
    canvas.save();
    canvas.rotate(2.5f, width / 2.0f, height / 2.0f);
    paint.setShadowLayer(1, 1, 1, Color.argb(0x66, 0, 0, 0));
    canvas.drawRect(bgRect, paint);
    paint.setShadowLayer(1, -1, -1, Color.argb(0x66, 0, 0, 0));
    canvas.drawRect(bgRect, paint);
    canvas.restore();
    paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
    paint.setShadowLayer(1, 1, 1, Color.argb(0x66, 0, 0, 0));
    canvas.drawRect(bgRect, paint);
    paint.setShadowLayer(1, -1, -1, Color.argb(0x66, 0, 0, 0));
    canvas.drawRect(bgRect, paint);
    return canvasBitmap;
  }

  /**
   * Returns the Facebook-sourced item with the highest total count. The first wins a tie, and
   * items with a count of 0 are never chosen. Example counts 2, 5, 5 pick the first 5. If no
   * Facebook item qualifies, the first cart item is returned, whatever its source.
   */
  private CartItem findFacebookCartItem() {
    CartItem item = null;
    Cart cart = Cart.getInstance();
    List<CartItem> photos = cart.getItems();
    if (photos == null || photos.size() == 0) {
      return null;
    }
    int maxCount = 0;
    for (CartItem cartItem : photos) {
      if (cartItem == null)
        continue;
      if (cartItem.getSource() == Source.Facebook) {
        if (maxCount == 0 && cartItem.getTotalCount() > 0) {
          maxCount = cartItem.getTotalCount();
          item = cartItem;
        } else if (cartItem.getTotalCount() > maxCount) {
          maxCount = cartItem.getTotalCount();
          item = cartItem;
        }
      }
    }
    if (item != null) {
      return item;
    } else {
      return photos.get(0);
    }
  }

  /**
   * Does nothing when the container, view, bitmap or size name is null. It fits the photo into the
   * measured container, sizes the box and inner frame, sets up the edit transform and filters, and
   * paints the tilted backdrop. Any exception is printed and leaves partial changes in place.
   */
  private void placePhoto(ViewGroup group, CustomPhotoView imageV, PhotoEditHelper.ImageMeta meta, Bitmap bitmap, String sizeName,
                          int margin, int frameWidth, boolean needAlpha, CartItem pItem) {
    if (group == null || imageV == null) {
      return;
    }

    if (bitmap == null) {
      return;
    }

    if (sizeName == null) {
      return;
    }
    try {
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      // 35dp is scaled relative to density 1.5. At density 3.0 that is 35 × 3 / 1.5 − 0.5 = 69.5,
      // stored as 69; on a 3:4 tablet the unrounded value is doubled to 139.
      int padding = (int) ((35.0f * displayMetrics.density / 1.5) - 0.5); // 35dp base on density 1.5
      if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
        padding = (int) (((35.0f * displayMetrics.density / 1.5) - 0.5) * 2.0);
      }
      ViewGroup container = group;
      ViewGroup select_size_box = (ViewGroup) container.findViewById(R.id.select_size_box);
      ViewGroup temp = (ViewGroup) select_size_box.findViewById(R.id.temp_bg_frame);
      container.findViewById(R.id.select_size_box_image).setVisibility(View.INVISIBLE);
      ImageView imgv = (ImageView) container.findViewById(R.id.select_size_shadow_bg);
      imgv.setVisibility(View.VISIBLE);


      // The space left after margins, frame and padding on both sides. Example: 1080 wide with
      // margin 64, frame 2 and padding 69 leaves 1080 − 128 − 4 − 138 = 810.
      int viewHeight = container.getMeasuredHeight() - margin * 2 - frameWidth * 2
      - padding * 2;
      int viewWidth = container.getMeasuredWidth() - margin * 2 - frameWidth * 2 - padding * 2;
      SizeCatalog.SizeDescription sd = SizeCatalog.sharedController().findSize(sizeName);
      float w = sd.width;
      float h = sd.height;
      float imageViewWidth = viewWidth;
      float imageViewHeight = viewHeight;

      // For an almost-square bitmap and a portrait size, the height becomes width × w / h. With
      // width 4 and height 6, an 810-pixel area gets 540.
      if (PhotoEditHelper.isAlmostSquareBitmap(bitmap) && w < h) {
        imageViewHeight = imageViewWidth * w / h;
      } else {
        // The print size is turned to match the bitmap's orientation before fitting, so a
        // landscape photo never gets a portrait frame.
        if ((bitmap.getWidth() > bitmap.getHeight() && w < h)
        || (bitmap.getWidth() < bitmap.getHeight() && w > h)) {
          float temp1 = w;
          w = h;
          h = temp1;
        }
        // Shrinks the limiting side to keep the w:h ratio. Example: area 810x600 with w 6 and h 4
        // gives 3600 > 3240, so the height becomes 4 × 810 / 6 = 540.
        if (w * imageViewHeight > h * imageViewWidth) {
          imageViewHeight = h * imageViewWidth / w;
        } else {
          imageViewWidth = w * imageViewHeight / h;
        }
        // the view size below takes the orientation-adjusted sizes in swapped order
        float temp2 = h;
        h = w;
        w = temp2;
      }

      // Removes the first view whose class is exactly CustomPhotoView, so placing again does not
      // stack photos; subclasses are not matched.
      for (int i = 0; i < temp.getChildCount(); ++i) {
        View v = temp.getChildAt(i);
        if (v.getClass().equals(CustomPhotoView.class)) {
          temp.removeView(v);
          break;
        }
      }

      // The box is the fitted image plus frame and padding on each side, the same size as the
      // backdrop bitmap built below.
      FrameLayout.LayoutParams boxParams = (FrameLayout.LayoutParams) select_size_box.getLayoutParams();
      boxParams.width = (int) (imageViewWidth + frameWidth * 2 + padding * 2);
      boxParams.height = (int) (imageViewHeight + frameWidth * 2 + padding * 2);
      select_size_box.setLayoutParams(boxParams);

      FrameLayout.LayoutParams bgParams = (FrameLayout.LayoutParams) temp.getLayoutParams();
      bgParams.leftMargin = padding;
      bgParams.topMargin = padding;
      bgParams.rightMargin = padding;
      bgParams.bottomMargin = padding;
      temp.setLayoutParams(bgParams);

      // Index 0 puts the photo behind any other children of the inner frame.
      temp.addView(imageV, 0, new ViewGroup.LayoutParams((int) imageViewWidth,
      (int) imageViewHeight));

      // The helper gets the fitted view size, zero padding, the size in swapped order, the frame
      // name, the bitmap size, and optionally the cart item. The meta is applied after
      // setEditedPhoto, and the matrix below is built from the final meta.
      PhotoEditHelper pem = new PhotoEditHelper();
      pem.setContainerSize(new SizeF(imageViewWidth, imageViewHeight));
      pem.setPadding(new RectF(0, 0, 0, 0));
      pem.setViewSize(new SizeF(h, w));
      pem.setFrameName(sd.name);
      pem.setBitmapSize(new PhotoEditHelper.ImageSize(bitmap.getWidth(), bitmap.getHeight()));
      if (pItem != null) {
        pem.setFromCartItem(pItem);
      }
      imageV.setEditedPhoto(pem, bitmap);
      // Without saved meta the placement is reset to defaults; otherwise the relative meta is
      // applied.
      if (meta == null) {
        pem.resetMeta();
      } else {
        pem.applyRelativeMeta(meta);
      }
      // API 11 and later take a 0–1 float alpha; older versions take a 0–255 int, where 125 is
      // about half.
      if (needAlpha) {
        if (Build.VERSION.SDK_INT >= 11) {
          imageV.setAlpha(0.5f);
        } else {
          imageV.setAlpha(125);
        }
      } else {
        if (Build.VERSION.SDK_INT >= 11) {
          imageV.setAlpha(1.0f);
        } else {
          imageV.setAlpha(255);
        }
      }
      PhotoEditHelper.ImageMeta imgMeta = pem.getMeta();
      imageV.setSizeDescription(sd);
      imageV.setImageMatrix(pem.buildMatrix(imgMeta));
      imageV.setCustomPhotoViewMode(CustomPhotoView.ViewMode.NORMAL_MODE);
      // Gray and sepia filters replace the drawable with a filtered copy after the matrix is set;
      // other filter values leave the original bitmap.
      if (imgMeta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
        imageV.setImageDrawable(PhotoEditHelper.grayBitmap(getResources(),
        (BitmapDrawable) imageV.getDrawable()));
      } else if (imgMeta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
        imageV.setImageDrawable(PhotoEditHelper.sepiaBitmap(getResources(),
        (BitmapDrawable) imageV.getDrawable()));
      }
      imageV.drawFrame = imgMeta.hasFrameThickness();
      if (imageV.drawFrame) {
        select_size_box.setBackgroundColor(PhotoEditHelper.noFilter);
      } else {
        select_size_box.setBackgroundResource(R.color.transparent);
      }

      // Clears the old backdrop before the new one is built; the setter method depends on API
      // level.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        imgv.setBackground(null);
      } else {
        imgv.setBackgroundDrawable(null);

      }
      imgv.setVisibility(View.VISIBLE);
      // The backdrop bitmap is exactly the box size computed above, with the fitted image size as
      // the tilted rectangle inside it.
      Bitmap bg = buildPhotoFrameBitmap((int) imageViewWidth, (int) imageViewHeight,
      (int) (imageViewWidth + frameWidth * 2 + padding * 2),
      (int) (imageViewHeight + frameWidth * 2 + padding * 2), bitmap);
      BitmapDrawable bmpDrawable = new BitmapDrawable(bg);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        imgv.setBackground(bmpDrawable);
      } else {
        imgv.setBackgroundDrawable(bmpDrawable);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
