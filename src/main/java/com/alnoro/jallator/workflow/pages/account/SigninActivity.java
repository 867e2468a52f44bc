/*
 * Shows sign-up (page 0, CreateAccountFragment) and login (page 1, LoginFragment) as the two pages
 * of a NonScrollViewPager, and runs Facebook and Google sign-in from them. The field pageIndex is
 * the shared state: it starts from the "SelectPage" extra, the page-switch methods change it, and
 * it chooses the title, the analytics events, and whether a social login is reported as a sign-up
 * or a login. The social helpers report through callbacks set up in onCreate, and error 25 opens
 * an email dialog whose confirm listeners retry and call back into this activity. Both success
 * paths end in finishLoginFlow, which returns RESULT_OK, finishes, and may open the page named by
 * the "ForwardPage" extra. Social logins depend on onActivityResult passing results to the
 * helpers.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.analytics.PushRegistrar;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.MergeApiRequest;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.FeedbackQuestionTempActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.model.PageEntry;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SigninActivity extends FBYActivity implements ErrorDialogFragment.DialogActionListener{

    public static String actionBarAction = "com.example.appshell.actionbarcreateaccountsign";
	protected NonScrollViewPager viewPager;
	protected SigninPagerAdapter pagerAdapter;
    /**
     * One progress dialog is shared by showLoadingDialog and both helpers' loading callbacks. It
     * is created lazily, reused on every show, and released in onDestroy.
     */
    ProgressDialog progressDialog = null;
    public static boolean notificationFlag = false;

    protected Context activityContext;
	private TextView titleView;
	/**
	 * 0 means the sign-up page and 1 the login page. Title and tracking code treat any value other
	 * than 0 as login. onStop saves it to preferences.
	 */
	private int pageIndex;
	private ActionBar actionBar;
    /**
     * Null unless the intent carries "ForwardPage". It decides where finishLoginFlow and the back
     * button go, and each pager fragment receives a copy with the package prefix removed.
     */
    private String forwardPage;
	GoogleLoginHelper googleLogin;
    private FacebookLoginHelper facebookLogin;
    /**
     * Defaults to true. onCreate overwrites it only when the intent has an "IsShowNextButton"
     * extra, and onCreateOptionsMenu reads it to decide whether to add the next item.
     */
    private boolean showNextButton = true;

    /**
     * These two come from the launch extras and are passed on when the forward target is
     * OrderSummaryActivity.
     */
    private String notificationInfo;
    private String orderId;
	
    @Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// All view and extras setup shares one try. If anything throws, such as extras.getString
		// on an intent with no extras, the catch forces the login page and logs the exception, and
		// every step after the failure is skipped.
		try {
			setContentView(R.layout.activity_signin_createaccount);
            titleView = (TextView)findViewById(R.id.toolbar_title);
            initToolbar(R.id.accountbar);
			ActivityNavigator.CommonSetActionbarIcon(this);
			activityContext = this;

            Intent intent = getIntent();
            Bundle extras = intent.getExtras();

			actionBar = getSupportActionBar();
			actionBar.setNavigationMode(0);
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (actionBar != null){
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayOptions(0,8);
			}
			if (titleView != null){
                titleView.setText(getResources().getString(R.string.signin_alnoro));
			}

			// The pager must exist before the pages are added. selectPage, onStart and
			// getFragmentAt check viewPager for null because this block can fail earlier.
			viewPager = (NonScrollViewPager)findViewById(R.id.signincreate_viewpager);
			pagerAdapter = new SigninPagerAdapter(this);
			viewPager.setAdapter(pagerAdapter);

			String defaultEmail = extras.getString("DefaultEmail");
			Bundle loginParamBundle = new Bundle();
			// DefaultEmail reaches LoginFragment only when it is non-empty. fromDeepLink is always
			// set and defaults to false.
			if (defaultEmail != null && defaultEmail.length() > 0){
				loginParamBundle.putString("DefaultEmail", defaultEmail);
			}
            loginParamBundle.putBoolean("fromDeepLink", extras.getBoolean("fromDeepLink", false));

			// The order of these two calls defines the indexes: 0 is sign-up and 1 is login.
			// pageIndex, getItem's casts and the livechat tracking all depend on it.
			pagerAdapter.addPage(getString(R.string.TXT_SIGN_UP), CreateAccountFragment.class, null);
			pagerAdapter.addPage(getString(R.string.TXT_LOGIN), LoginFragment.class, loginParamBundle);

			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            notificationInfo = extras.getString("notification_info");
            orderId = extras.getString("orderId");

            // Bundle.getInt returns 0 for a missing key, so the sign-up page is the default when
            // "SelectPage" is absent.
            pageIndex = extras.getInt("SelectPage");

            if (extras.containsKey("IsShowNextButton")) {
                showNextButton = extras.getBoolean("IsShowNextButton");
            }

		}catch (Exception e) {
			pageIndex = 1;
			AppLogger.sendExceptionToGA(e);
		}

        // ForwardPage is read in its own try after a null check on the extras, so it is still set
        // even if the block above failed partway.
        try {
            Bundle args = getIntent().getExtras();
            if (args != null && args.containsKey("ForwardPage")) {
                forwardPage = args.getString("ForwardPage");
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
        // Both helpers receive the saved-state bundle, which is null on a fresh start. They must
        // exist before onActivityResult can forward results to them.
        initFacebookSignIn(bundle);
        initGoogleSignIn(bundle);
        showNotificationDialog(getIntent());
        TrackerHelper.sendView(this, "and_account_sign");
        TrackerHelper.sendView(this, "com_account_sign");

	}


    /**
     * Animates to the page, puts the email into the login field and moves focus to the password.
     * It sends no tracking. The fields are found in the activity's views, so each one is skipped
     * while its fragment view does not exist.
     */
    public void showPageWithEmail(int pageIndex, String email) {
        viewPager.setCurrentItem(pageIndex, true);
        this.pageIndex = pageIndex;
        titleView.setText(pageIndex == 0 ? R.string.TXT_SIGN_UP : R.string.signin_alnoro);

        EditText editEmail = (EditText) findViewById(R.id.edtEmail_login);
        EditText editPassword = (EditText) findViewById(R.id.edtPassword_login);
        if (editEmail != null) {
            editEmail.setText(email);
        }
        if (editPassword != null) {
            editPassword.setFocusable(true);
            editPassword.setFocusableInTouchMode(true);
            editPassword.requestFocus();
        }
    }

	/**
	 * Only indexes 0 and 1 are handled; any other value is ignored. Like gotoPage, this also
	 * updates pageIndex and the title.
	 */
	public void selectPage(int pageIndex) {
        if (viewPager != null) {
            // The whole method does nothing while viewPager is null. Otherwise the keyboard is
            // hidden before the page changes.
            LegacyUtils.hideSoftKeyboard(this, getCurrentFocus());

            if (pageIndex == 0) {
                viewPager.setCurrentItem(0);
                this.pageIndex = 0;
                titleView.setText(R.string.TXT_SIGN_UP);
                ExperimentConfig.trackSignPageDisplayed();
                trackSignUpPageOpened();
                // When moving to sign-up, the login screen is reported hidden. The page 1 branch
                // mirrors this by reporting sign-up hidden.
                AnalyticsTracker.accountLogInScreenHidden();
                TrackerHelper.sendView(this, "and_sign_up");
                TrackerHelper.sendView(this, "com_sign_up");

            } else if (pageIndex == 1) {
                viewPager.setCurrentItem(1);
                this.pageIndex = 1;
                titleView.setText(R.string.signin_alnoro);
                AnalyticsTracker.accountSignUpScreenHidden();
                TrackerHelper.sendView(this, "and_login");
                TrackerHelper.sendView(this, "com_login");
            }
        }
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing a dialog that is still showing before the window goes away. Setting it to
		// null makes the next show create a fresh dialog.
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
	
    private void initGoogleSignIn(Bundle bundle) {
        googleLogin = new GoogleLoginHelper(this);
        googleLogin.setup(bundle, new GoogleLoginHelper.LoginCallback() {
            @Override
            public void onResultReceived() {
                try {
                    // Same lazy create-and-show as showLoadingDialog. A BadTokenException, which a
                    // dialog throws when its window is no longer valid, is silently ignored.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(SigninActivity.this);
                    }
                    progressDialog.setTitle(RegionHelper.getString(R.string.TXT_LOADING) + "...");
                    progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
                    progressDialog.show();
                } catch (WindowManager.BadTokenException e) {
                }
            }
            @Override
            public void onLoginResult(boolean result, String idToken, String accessToken, String email, JSONObject errorJson) {
                hideLoadingDialog();
                // When result is true, the callback only hides the spinner and stops.
                if (result) {
                    return;
                }
                // A login recorded in Account wins over any error JSON.
                if(Account.hasLogin()) {
                    onGoogleLoginSuccess();
                } else {
                    //25 - need user provide a valid email.
                    int errorCode = errorJson == null ? Integer.MIN_VALUE : errorJson.optInt("error");
                    // A null error JSON maps to Integer.MIN_VALUE, so it never equals 25. It falls
                    // to the else branch, whose null check then shows nothing.
                    if(errorCode == 25) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        final LinearLayout root = (LinearLayout) LayoutInflater.from(SigninActivity.this).inflate(R.layout.dialog_enter_email, null);
                        // The message and title views stay hidden unless the server supplies
                        // non-empty text for them.
                        if(!TextUtils.isEmpty(errorJson.optString("message"))) {
                            TextView tvContent = (TextView) root.findViewById(R.id.tv_message);
                            tvContent.setText(errorJson.optString("message"));
                            tvContent.setVisibility(View.VISIBLE);
                        }
                        final EditText emailInput = (EditText) root.findViewById(R.id.edt_email);

                        if(!TextUtils.isEmpty(errorJson.optString("title"))) {
                            TextView tvTitle = (TextView) root.findViewById(R.id.tv_title);
                            tvTitle.setText(errorJson.optString("title"));
                            tvTitle.setVisibility(View.VISIBLE);
                        }
                        // The dialog cannot be cancelled by back or outside taps. OK and Cancel
                        // get null listeners here, and their handling is left to the show listener
                        // set below.
                        builder.setCancelable(false).setView(root).setPositiveButton(R.string.TXT_OK, null)
                                .setNegativeButton(R.string.TXT_CANCEL, null);
                        final AlertDialog dialog = builder.create();
                        // Passing this callback into the dialog listener lets a failed retry
                        // report back through onLoginResult. result is passed on unchanged.
                        dialog.setOnShowListener(new GoogleEmailDialogListener(SigninActivity.this, this, emailInput, idToken, accessToken, email, result));
                        dialog.show();
                    } else {
                        // Any other error shows an alert only when there is a non-empty message
                        // and the activity is not finishing.
                        if(errorJson != null && !TextUtils.isEmpty(errorJson.optString("message"))) {
                            if (!isFinishing()) {
                                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(SigninActivity.this)
                                        .setMessage(errorJson.optString("message"))
                                        .setPositiveButton(R.string.TXT_OK, new GoogleLoginErrorListener(this));
                                if (!TextUtils.isEmpty(errorJson.optString("title"))) {
                                    alert.setTitle(errorJson.optString("title"));
                                }
                                alert.create().show();
                            }
                            // Google sign-out runs whenever a message exists, even if the alert
                            // was skipped because the activity was finishing. An error without a
                            // message leaves the Google session alone.
                            googleLogin.signOut();
                        }
                    }
                }
            }
        });
    }
    private void initFacebookSignIn(Bundle bundle) {
        // Any exception from creating or initialising the Facebook helper is only logged, and the
        // activity keeps running.
        try {
            facebookLogin = new FacebookLoginHelper();
            facebookLogin.init(this, bundle, new FacebookLoginHelper.LoginCallback() {
                @Override
                public void onLoading() {
                    try {
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(SigninActivity.this);
                        }
                        progressDialog.setTitle(RegionHelper.getString(R.string.TXT_LOADING) + "...");
                        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
                        progressDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                    }
                }

                @Override
                public void onResult(boolean result, String token, String refreshToken, String email, JSONObject errorJson) {
                    hideLoadingDialog();
                    // When result is true, only the spinner is hidden.
                    if (result) {
                        return;
                    }
                    if (Account.hasLogin()) {
                        onFacebookLoginSuccess();
                    } else {
                        //25 - need user provide a valid email.
                        int error = errorJson == null ? Integer.MIN_VALUE : errorJson.optInt("error");
                        // Error 25 opens the same email dialog as the Google flow. A null error
                        // JSON became Integer.MIN_VALUE above, so it cannot reach this branch.
                        if (error == 25) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            final LinearLayout root = (LinearLayout) LayoutInflater.from(SigninActivity.this).inflate(R.layout.dialog_enter_email, null);

                            if (!TextUtils.isEmpty(errorJson.optString("message"))) {
                                TextView tvContent = (TextView) root.findViewById(R.id.tv_message);
                                tvContent.setText(errorJson.optString("message"));
                                tvContent.setVisibility(View.VISIBLE);
                            }
                            final EditText emailInput = (EditText) root.findViewById(R.id.edt_email);

                            if (!TextUtils.isEmpty(errorJson.optString("title"))) {
                                TextView tvTitle = (TextView) root.findViewById(R.id.tv_title);
                                tvTitle.setText(errorJson.optString("title"));
                                tvTitle.setVisibility(View.VISIBLE);
                            }
                            builder.setCancelable(false).setView(root).setPositiveButton(R.string.TXT_OK, null)
                                    .setNegativeButton(R.string.TXT_CANCEL, null);
                            final AlertDialog dialog = builder.create();
                            // Argument order here is email, token, refresh token, then result.
                            // This callback is passed in so a failed retry lands back in onResult.
                            dialog.setOnShowListener(new FacebookEmailDialogListener(SigninActivity.this, this, emailInput, email, token, refreshToken, result));
                            dialog.show();
                        } else {
                            // Unlike the Google path, there is no sign-out after a Facebook error.
                            if (errorJson != null && !TextUtils.isEmpty(errorJson.optString("message"))) {
                                if (!isFinishing()) {
                                    androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(SigninActivity.this)
                                            .setMessage(errorJson.optString("message"))
                                            .setPositiveButton(R.string.TXT_OK, new FacebookLoginErrorListener(this));
                                    if (!TextUtils.isEmpty(errorJson.optString("title"))) {
                                        alert.setTitle(errorJson.optString("title"));
                                    }
                                    alert.create().show();
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

	/**
	 * The email confirm listeners call this before retrying. The single dialog is reused, and any
	 * failure to show it is printed and ignored.
	 */
	final void showLoadingDialog() {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setTitle(RegionHelper.getString(R.string.TXT_LOADING) + "...");
			progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void hideLoadingDialog() {
		try {
			// The dialog is dismissed only while it is showing, and the instance is kept for
			// reuse.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Reached from the Google callback or from GoogleEmailConfirmListener once Account.hasLogin()
     * is true.
     */
    final void onGoogleLoginSuccess() {
        try {
            ScreenLog.s("Action", "Login By Google");
            // The push token upload and the merged "register" plus "ab" request are
            // fire-and-forget, with empty callbacks. Exceptions in this block are dropped so that
            // tracking and finishLoginFlow still run.
            PushRegistrar.uploadPushTokenDirectly(this);
            List<String> methods = new ArrayList<>();
            methods.add("register");
            methods.add("ab");

            // Send register and ab requests through the merge api
            MergeApiRequest.getInstance().requestMerged(true, false, methods,
                    new ServerApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                        }

                        @Override
                        public void onError(JSONObject result) {
                        }
                    }
            );

        } catch (Exception e) {

        }
        ExperimentConfig.trackUserRegisteredByGoogle();
        ExperimentConfig.trackUserRegisteredFromAll();
        // A login from page 0 is counted as a Google sign-up and account creation. Any other page
        // is reported as a login.
        if (pageIndex == 0){ // login from sign up
            ExperimentConfig.trackGoogleSignUps();
            ExperimentConfig.trackAccountCreated();
            ServerApi.getsInstance().trackPoStatus("enter_screen", "google_sign_up", null);
        } else {
            ServerApi.getsInstance().trackPoStatus("enter_screen", "google_login", null);
        }
        // The welcome toast uses the first name when one is known, and otherwise appends "~~". A
        // duration of 0 is Toast.LENGTH_SHORT.
        String firstName = Account.getAccountFirstName();
        if (firstName != null) {
            ToastMessage.makeText(
                    this,
                    RegionHelper.getString(R.string.TXT_WELCOME)
                            + " " + firstName + " !",
                    0).show();
        } else {
            ToastMessage.makeText(
                    this,
                    RegionHelper.getString(R.string.TXT_WELCOME)
                            + "~~", 0).show();
        }
        // Local instance info is cleared before the flow finishes, and this step runs on every
        // success.
        Account.clearLocalInstanceInfo();
        finishLoginFlow();
    }

    final void onFacebookLoginSuccess() {
        // Unlike the Google path, this records the success analytics and updates user properties
        // before anything else runs.
        AnalyticsTracker.accountLogInLogInReceivedSuccess("Facebook");
        AnalyticsTracker.updateUserProperty();
        try {
            ScreenLog.s("Action", "Login By Facebook");
            PushRegistrar.uploadPushTokenDirectly(this);
            List<String> methods = new ArrayList<>();
            methods.add("register");
            methods.add("ab");

            // Send register and ab requests through the merge api
            MergeApiRequest.getInstance().requestMerged(true, false, methods,
                    new ServerApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                        }

                        @Override
                        public void onError(JSONObject result) {
                        }
                    }
            );
        } catch (Exception e) {

        }
        ExperimentConfig.trackUserRegisteredByFacebook();
        ExperimentConfig.trackUserRegisteredFromAll();
        // Page 0 means the Facebook login came from the sign-up screen and is tracked as an
        // account creation.
        if (pageIndex == 0){ // login from sign up
            ExperimentConfig.trackFacebookSignUps();
            ExperimentConfig.trackAccountCreated();
            ServerApi.getsInstance().trackPoStatus("enter_screen", "facebook_sign_up", null);
        } else {
            ServerApi.getsInstance().trackPoStatus("enter_screen", "facebook_login", null);
        }
        // The Facebook token refresh happens only on this path, after tracking and before the
        // toast.
        FacebookGalleryProvider.refreshFacebookToken();

        String firstName = Account.getAccountFirstName();
        if (firstName != null) {
            ToastMessage.makeText(this,
                    RegionHelper.getString(R.string.TXT_WELCOME) + " " + firstName + " !",
                    0).show();
        } else {
            ToastMessage.makeText(this,
                    RegionHelper.getString(R.string.TXT_WELCOME) + "~~", 0).show();
        }

        Account.clearLocalInstanceInfo();
        finishLoginFlow();
    }


	protected void finishLoginFlow() {
        // facebook app event
        AppEventsLogger.setUserData(Account.getEmail(), null, null, null, null, null, null, null, null, null);

        // The cart-id request is fire-and-forget, and its callbacks only log.
        ServerApi.getsInstance().collectCartId(new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ScreenLog.d("collectCartId", "onSuccess");
            }

            @Override
            public void onError(JSONObject object) {
                ScreenLog.d("collectCartId", "onFailed");
            }
        });

        try {
            // The result must be set before finish() so the caller sees RESULT_OK. finish() does
            // not stop this method, so the code below still runs and can start the next activity.
            setResult(RESULT_OK);
            finish();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Deep-link open time is reported only when a promo code is stored.
        if (!TextUtils.isEmpty(DeepLinkManager.sharedController().getPromoCode())) {
            ServerApi.getsInstance().trackDeeplinkOpenTime(DeepLinkManager.sharedController().getPromoCode(),
                    DeepLinkManager.sharedController().getDeepLinkUrl(), new ServerApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            ScreenLog.d("trackingDeeplinkOpentime-onSuccess", (result != null ? result.toString() : ""));
                        }

                        @Override
                        public void onError(JSONObject result) {
                            ScreenLog.d("trackingDeeplinkOpentime-onFailed", (result != null ? result.toString() : ""));
                        }
                    });
        }

        // The forward target is matched by substring, and the checks run in this order. Every
        // exception inside, including a failed class lookup, is silently swallowed, so nothing
        // opens.
        if (forwardPage != null) {
            try {
                if (forwardPage.contains("ShippingAddressActivity")) {
                    if (UpsellManager.getInstance().getOrderType() == UpsellManager.OrderType.NEW_ORDER) {
                        Intent intent = getIntent();
                        Bundle bundle = intent.getBundleExtra("jumpParam");
                        if (bundle != null) {
                            Serializable cartParam = bundle.getSerializable("INTENT_PARAM_PRODUCT");
                            // The stored Serializable is cast to CartType. Any other type throws
                            // ClassCastException, which the outer catch absorbs. Only a new
                            // upsell-mug order goes back to StartActivity; otherwise the address
                            // book opens.
                            if (cartParam != null && ((CheckoutFactory.CartType) cartParam == CheckoutFactory.CartType.UPSELL_MUG)) {
                                Intent intentStart = new Intent(this, StartActivity.class);
                                intentStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentStart);
                                return;
                            }
                        }
                    }
                    // No return follows, so after the address book opens, execution continues to
                    // the class-name launch at the end of this block.
                    Account.getAddressBook().open(this);

                } else if (forwardPage.contains("OrderSummaryActivity") ){
                    // OrderSummaryActivity opens only with a non-empty orderId, and its
                    // notification dialog is turned off. A missing id is just logged. Both cases
                    // return.
                    if (orderId != null && orderId.length() > 0 ) {
                        Intent intent = new Intent(this, OrderSummaryActivity.class);
                        intent.putExtra("notification_info", notificationInfo);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("needshowNotificationDialog", false);

                        startActivity(intent);

                    } else {
                        ScreenLog.e(SigninActivity.class.getSimpleName(), "jumpAfterLogin--->error! OrderSummaryActivity, m_order_id==null");
                    }
                    return;
                }  else if  (forwardPage.contains("StartActivity")) {
                    Intent intent = new Intent(SigninActivity.this, StartActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    return;
                } else if (forwardPage.contains("FeedbackQuestionTempActivity")) {
                    Intent intent = new Intent(SigninActivity.this, FeedbackQuestionTempActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("title", "Contact Us");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    return;
                } else if (forwardPage.contains("OrderHistoryActivity")) {
                    //  => Order History Page
                    Intent intent = new Intent(SigninActivity.this, OrderHistoryActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("select_order_state", "reprint");
                    intent.putExtra("from_where", "from_contact_us");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    return;
                }
                // Any other value is a class name. The package prefix is added when absent, e.g.
                // "workflow.X" becomes "com.alnoro.jallator.workflow.X"; a com.zalrolix class (the
                // holiday-card push) is already named in full.
                String intentstring = forwardPage;
                if (!forwardPage.startsWith("com.alnoro.jallator.") && !forwardPage.startsWith("com.zalrolix.")) {

                    intentstring = "com.alnoro.jallator." + forwardPage;
                }
                // An unknown class name makes Class.forName throw, and the catch below swallows
                // it, so no activity opens.
                Intent intent = new Intent(this, Class.forName(intentstring));

                Intent current = getIntent();
                Bundle bundle = current.getBundleExtra("jumpParam");

                // The caller's "jumpParam" bundle is passed through to the forwarded activity when
                // there is one.
                if (bundle != null) {
                    intent.putExtra("jumpParam", bundle);
                }
                startActivity(intent);
            } catch (Exception e) {
            }

        }
	}
	
    @Override
    protected void onPause(){
		super.onPause();
	}

    @Override
	protected void onResume(){
        super.onResume();
        TrackerHelper.sendTaplyticsView(activityContext, "Account-CreateAccount");
	}

    @Override
    protected void onStart() {
        super.onStart();

        // The page is restored from pageIndex on each start, and the title follows. Anything other
        // than 0 shows the sign-in title.
        AppPreferences.instance().getInt("CreateAccountSign_page_number", pageIndex);

        if (viewPager != null) {
            viewPager.setCurrentItem(pageIndex);
        }

        if (pageIndex == 0) {
            titleView.setText(R.string.TXT_SIGN_UP);
        } else {
            titleView.setText(R.string.signin_alnoro);
        }


        // setElevation exists only from API 21, so older devices keep the default toolbar shadow.
        if (android.os.Build.VERSION.SDK_INT >= 21 && getToolbar() != null) {
            getToolbar().setElevation(0.0f);
        }

        // "Displayed" events are sent on every start and pair with the "hidden" events in onStop.
        if (pageIndex == 0) {
            ExperimentConfig.trackSignPageDisplayed();
            trackSignUpPageOpened();
            AnalyticsTracker.accountSignUpScreenDisplayed(AnalyticsTracker.getSource());
            TrackerHelper.sendView(this, "and_sign_up");
            TrackerHelper.sendView(this, "com_sign_up");

        } else {
            AnalyticsTracker.accountLogInScreenDisplayed(AnalyticsTracker.getSource());
            TrackerHelper.sendView(this, "and_login");
            TrackerHelper.sendView(this, "com_login");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pageIndex == 0) {
            AnalyticsTracker.accountSignUpScreenHidden();

        } else {
            AnalyticsTracker.accountLogInScreenHidden();

        }
        // pageIndex is saved after the hidden event under "CreateAccountSign_page_number".
        AppPreferences.instance().putInt("CreateAccountSign_page_number", pageIndex);
    }

	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for the Facebook SDK's login request code go to the Facebook helper. Without
        // this forwarding, the Facebook callbacks set up in onCreate never fire.
        if (CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() == requestCode) {
            if (facebookLogin != null) {
                facebookLogin.handleActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 291) {
            // Request code 291 is passed to the Google helper only when the result is not
            // RESULT_CANCELED.
            if (googleLogin != null && resultCode != RESULT_CANCELED) {
                googleLogin.onActivityResult(requestCode, resultCode, data, this);
            }
        }
	}

    /**
     * Starts the Facebook login. If init failed, facebookLogin is null and
     * the exception is only logged.
     */
    public void startFacebookLogin() {
        try {
            facebookLogin.login(this);
        } catch (Exception e) {

            AppLogger.sendExceptionToGA(e);
        }
    }

    public void startGoogleLogin() {
        try {
            // The helper connects to this activity before signing in. Any exception is silently
            // dropped, so the tap does nothing.
            googleLogin.connectWithActivity(this);
            googleLogin.signIn(this);
        } catch (Exception e){

        }
    }

	/**
	 * Animates to the page and tracks it. pageIndex and the title are updated to match.
	 */
	public void gotoPage(int pageIndex){
		viewPager.setCurrentItem(pageIndex, true);
		this.pageIndex = pageIndex;
		titleView.setText(pageIndex == 0 ? R.string.TXT_SIGN_UP : R.string.signin_alnoro);

        // Unlike selectPage, this neither hides the keyboard nor sends "hidden" events. Every
        // index other than 0 is tracked as the login screen.
        if (pageIndex == 0) {
            ExperimentConfig.trackSignPageDisplayed();
            trackSignUpPageOpened();
            AnalyticsTracker.accountSignUpScreenDisplayed(AnalyticsTracker.getSource());
            TrackerHelper.sendView(this, "and_sign_up");
            TrackerHelper.sendView(this, "com_sign_up");
        } else {
            AnalyticsTracker.accountLogInScreenDisplayed(AnalyticsTracker.getSource());
            TrackerHelper.sendView(this, "and_login");
            TrackerHelper.sendView(this, "com_login");
        }
	}


	/**
	 * Builds the pager's fragments from a list of PageEntry items and keeps the two typed
	 * fragments that getItem creates.
	 */
	class SigninPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<PageEntry> pageEntries = new ArrayList<PageEntry>();
        private CreateAccountFragment createAccountFragment;
        private LoginFragment loginFragment;

		public SigninPagerAdapter(FragmentActivity activity) {
            super(activity.getSupportFragmentManager());
		}

        public void addPage(String title, Class<? extends Fragment> className,
                            Bundle bundle) {
            PageEntry info = new PageEntry(className, bundle, title);
            // Notifying after each add keeps getCount and the pager in step as pages are added in
            // onCreate.
            pageEntries.add(info);
            // tell the pager that the page list changed
            notifyDataSetChanged();
        }

        // Creates the fragment shown at the given position
		@Override
		public Fragment getItem(int position) {
			// Each fragment is built from its entry's class name and arguments. Entries come in
			// the order they were added.
			try {
                PageEntry info = pageEntries.get(position);
                Fragment fragment = Fragment.instantiate(SigninActivity.this,
                        info.fragmentClass.getName(), info.args);

                // Every page gets the forward target with the package prefix stripped, e.g.
                // "com.alnoro.jallator.StartActivity" becomes "StartActivity".
                if(forwardPage != null) {
                    // The sign-up entry has null arguments, so a bundle is created here before
                    // ForwardPage is written.
                    if(fragment.getArguments() == null){
                        fragment.setArguments(new Bundle());
                    }
                    fragment.getArguments().putString("ForwardPage",
                            forwardPage.replace("com.alnoro.jallator.", ""));
                }

                // The casts rely on the order used in onCreate: position 0 must be
                // CreateAccountFragment and position 1 LoginFragment. Each fragment is handed this
                // activity.
                if (position == 0) {
                    createAccountFragment = (CreateAccountFragment) fragment;
                    createAccountFragment.attachActivity(SigninActivity.this);
                } else if (position == 1) {
                    loginFragment = (LoginFragment) fragment;
                    loginFragment.setActivity(SigninActivity.this);
                }
                return fragment;
            } catch (Exception e) {

			}
			// On any failure the pager gets an empty Fragment instead of a crash, and the cached
			// fragment fields stay unset.
			return new Fragment();
		}

        // Number of pages
		@Override
		public int getCount() {
            return pageEntries != null ? pageEntries.size() : 0;
		}

        // Page title
		@Override
		public CharSequence getPageTitle(int position) {
            // The position wraps over the entry list before the title is upper-cased, so with 2
            // pages position 3 gives entry 1.
            return pageEntries.get(position % pageEntries.size()).title.toUpperCase();
        }
    }

    private void trackSignUpPageOpened() {
        ScreenLog.d("SigninActivity", "onPageSelected: ");
        // Sends the server's open-sign-up event each time the sign-up page is shown. Both
        // callbacks only log.
        ServerApi.getsInstance().openSignUp(new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                ScreenLog.d("SigninActivity", "open sign up onSuccess: ");
            }

            @Override
            public void onError(JSONObject result) {
                ScreenLog.d("SigninActivity", "open sign up onFailed: ");
            }
        });
    }


    @Override
    public void onBackPressed() {
        try {
            // Back is recorded as a cancel on whichever page is current.
            if (pageIndex == 0) {
                AnalyticsTracker.accountSignUpScreenCancelButtonTapped();
            } else {
                AnalyticsTracker.accountLogInScreenCancelButtonTapped();
            }

            //  => Home Page need to go back to home page after back pressed.
            if (forwardPage != null && forwardPage.contains("StartActivity")) {

                Intent intent = new Intent(SigninActivity.this, StartActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

            } else {
                super.onBackPressed();
            }

        } catch (Exception e) {
            super.onBackPressed();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch with the help item. The next item is added only when
        // showNextButton allows it.
        menu.clear();
        super.addHelpMenuItem(menu);
        if (showNextButton) {
            ActivityNavigator.CommonMenuCreation(menu, true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.navigate_next) {
            // "Next" submits the fragment on the current page. It is found by the pager's fragment
            // tag and cast to Refreshable, and nothing happens when that fragment is not created
            // yet.
            Refreshable fragment = (Refreshable) getFragmentAt(viewPager, pageIndex);
            if (fragment != null) {
                fragment.submit();
            }
        } else if (item.getItemId() == 10001) {
            // Item 10001 stores the current page's fragment name under "livechat_track_param"
            // before showing the help sheet. Other items go to the shared menu handler.
            if (pageIndex == 0) {
                AppPreferences.instance().putString("livechat_track_param", CreateAccountFragment.class.getSimpleName());
            } else if(pageIndex == 1) {
                AppPreferences.instance().putString("livechat_track_param", LoginFragment.class.getSimpleName());

            }
            super.showDefaultHelpSheet();
        }  else {
            ActivityNavigator.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }

    public Fragment getFragmentAt(ViewPager viewPager, int position) {
        if(viewPager == null) {
            return null;
        }
        // Builds the tag that FragmentPagerAdapter gives its fragments, for example
        // "android:switcher:<pager id>:1" for the login page. It returns null when that fragment
        // does not exist.
        String name = makeFragmentTag(viewPager.getId(), position);

        return getSupportFragmentManager().findFragmentByTag(name);
    }

    private String makeFragmentTag(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // The screen is forced back to portrait after every configuration change. Failures are
            // only logged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }
    }

    @Override
    public void onDismissRequested(DialogFragment dialog) {
        // Called by ErrorDialogFragment. It simply closes the dialog.
        dialog.dismiss();
    }

    private void showNotificationDialog(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The notification dialog is shown at most once, tracked by a preference flag. It
            // needs launch extras that contain "notification_info".
            if (!AppPreferences.instance().getBoolean("hasShownNotificationDialog", false)) {
                if (bundle.containsKey("notification_info")) {
                    String notificationInfo = bundle.getString("notification_info");

                    ScreenLog.i(SigninActivity.class.getSimpleName(), "processNotification: " + notificationInfo);
                    try {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(notificationInfo)
                                .setPositiveButton(R.string.TXT_OK, null);
                        builder.show();
                        // The flag is set only after show() succeeds, so a failed show lets the
                        // dialog appear on a later launch.
                        AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }



}
