/*
 * Runs the email-and-password sign-in page hosted by SigninActivity: it validates the two fields,
 * calls Account.tryLogin behind a progress dialog, and on success registers the push token, greets
 * the user and asks the host activity to finish the login flow. Failures show either an error
 * dialog or, for error code 30, a dialog offering Facebook login. The typed email and the
 * show-password choice are written to AppPreferences in onStop and read back in onStart. The
 * password is kept only in an in-memory field. The terms and privacy text gets clickable spans at
 * creation time. Its overlay buttons and region-dependent info icon are positioned from the
 * laid-out text inside a one-shot layout listener. submit() lets the host re-run the same
 * attemptSignIn path that the button and keyboard Done action use.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.analytics.PushRegistrar;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.MergeApiRequest;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fptiles.ww.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Login page of SigninActivity. submit() re-runs the sign-in attempt with the current field
 * contents.
 */
public class LoginFragment extends FBYBaseFragment implements Refreshable {

    private EditText emailField;
    private EditText passwordField;
    private TextView termsText;
    private FrameLayout termsContainer;
    private TextView signUpDescriptionText;
    private TextView createAccountInfoText;
    private AppCompatCheckBox showPasswordCheckBox;

    /**
     * Created lazily in onStart or attemptSignIn and set back to null by dismissProgressDialog
     * after a dismiss, so the next sign-in attempt builds a fresh dialog.
     */
    private ProgressDialog progressDialog = null;
    private Handler handler;
    /**
     * Holds the password text between onStop and the next onStart, so it survives the page going
     * to the background without being written to preferences.
     */
    private String enteredPassword = null;

    /**
     * Weak so the fragment does not keep the host activity alive; it stays null until setActivity
     * is called, and the create-account link does nothing in that case.
     */
    private WeakReference<SigninActivity> activityRef;

    /**
     * Casts to SigninActivity, so passing any other Activity type throws ClassCastException here.
     */
    public void setActivity(Activity activity) {
        activityRef = new WeakReference<SigninActivity>((SigninActivity) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // Any exception while building the view is reported through AppLogger and the method then
        // returns null instead of a view.
        try {
            View view = inflater.inflate(R.layout.signin_fragment_a, container, false);

            emailField = (EditText) view.findViewById(R.id.edtEmail_login);
            if (emailField != null) {
                // The keyboard's Next action on the email field moves focus to the password field
                // and consumes the event; other actions return false so the default handling runs.
                emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            passwordField.requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }
            // The password field takes the email field's typeface so both fields render alike
            // before the show-password state resets it to Typeface.DEFAULT.
            passwordField = (EditText) view.findViewById(R.id.edtPassword_login);
            passwordField.setTypeface(emailField.getTypeface());
            if (passwordField != null) {
                // The keyboard's Done action on the password field starts the same sign-in path as
                // the sign-in button.
                passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            attemptSignIn();
                            return true;
                        }
                        return false;
                    }
                });
            }
            showPasswordCheckBox = (AppCompatCheckBox) view.findViewById(R.id.chkShowPassword);
            if (showPasswordCheckBox != null) {
                // Every check change goes through setPasswordVisible, so programmatic setChecked
                // calls in the layout listener and in onStart also switch the input type and reset
                // the cursor.
                showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setPasswordVisible(isChecked);
                    }
                });
                // This listener removes itself on its first call, so it applies the saved
                // preference once, at the first layout pass after the view is attached.
                showPasswordCheckBox.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                showPasswordCheckBox.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                                // Reads the CreateAccount_page_show_password key, which defaults
                                // to true when unset; onStart reads a different key,
                                // Sign_page_show_password, which defaults to false.
                                if (AppPreferences.instance().getBoolean("CreateAccount_page_show_password", true)) {
                                    showPasswordCheckBox.setChecked(true);
                                    if (passwordField != null) {
                                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                        passwordField.setTypeface(Typeface.DEFAULT);
                                    }
                                } else {
                                    showPasswordCheckBox.setChecked(false);
                                    if (passwordField != null) {
                                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        passwordField.setTypeface(Typeface.DEFAULT);
                                    }
                                }
                            }
                        });
            }
            // Forgot password.
            view.findViewById(R.id.btnForgetPassword).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    startActivity(
                            new Intent(getActivity(), FBYForgetPasswordViewController.class));
                }
            });

            // Reports the screen-entry event once when the view is created; the sign-in button
            // reports the same event again on every tap.
            ServerApi.getsInstance().trackPoStatus("enter_screen",
                    "login", null);
            // Login button.
            view.findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Track "Enter login screen" event.
                    ServerApi.getsInstance().trackPoStatus("enter_screen",
                            "login", null);
                    AnalyticsTracker.accountLogInScreenLogInButtonTapped();

                    // Validation, the progress dialog and the network call all happen inside
                    // attemptSignIn, so this handler only adds the button-specific analytics
                    // first.
                    attemptSignIn();
                }
            });
            ((ThirdPartSignView) view.findViewById(R.id.mThirdPartSignView)).updateLoginButtons(
                    ThirdPartLoginConfig.INSTANCE.getThirdPartInfo());
            // The create-account sentence needs LinkMovementMethod, or its ClickableSpan would
            // draw but never receive taps.
            createAccountInfoText = view.findViewById(R.id.loginCreateAccountInfo);
            if (createAccountInfoText != null) {
                createAccountInfoText.setText(buildCreateAccountText());
                createAccountInfoText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            termsText = view.findViewById(R.id.tvTermsAndPrivacy);
            signUpDescriptionText = view.findViewById(R.id.txtSignUpDescription);
            termsContainer = view.findViewById(R.id.containerTermsAndPrivacy);
            // For French-language, Italian, German, Spanish or Austrian regions the sign-up
            // description with its own links replaces the terms block.
            if (RegionHelper.isLaunguageFR() || RegionHelper.isIT() || RegionHelper.isDE() || RegionHelper.isES() || RegionHelper.isAT()) {
                signUpDescriptionText.setVisibility(View.VISIBLE);
                termsContainer.setVisibility(View.GONE);
                signUpDescriptionText.setText(buildSignUpDescription());
                signUpDescriptionText.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                // INVISIBLE rather than GONE keeps the description's space in the layout while the
                // terms container is shown.
                signUpDescriptionText.setVisibility(View.INVISIBLE);
                termsContainer.setVisibility(View.VISIBLE);
            }
            // The terms text is built and linked in every region, even when its container is
            // hidden.
            termsText.setText(buildTermsText());
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            termsText.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // A zero width means the text has not been measured yet; returning
                            // without removing the listener lets the next layout pass try again.
                            if (termsText.getWidth() <= 0) {
                                return;
                            }
                            if (getContext() != null) {
                                // The listener is removed only when a context exists, so a
                                // detached fragment keeps the listener and logs an error on each
                                // layout pass.
                                termsText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                Rect bounds = new Rect();
                                // Line index 1 is the second line of the terms text; its height
                                // and top become the reference for the icon size and for the
                                // overlay buttons added below.
                                termsText.getLineBounds(1, bounds);
                                // Only US and UK regions get the tappable info icon; all regions
                                // get the two transparent link buttons.
                                if (RegionHelper.isUS() || RegionHelper.isUK()) {
                                    ImageView imageView = new ImageView(getContext());
                                    imageView.setImageResource(R.drawable.info);
                                    int padding = bounds.height();
                                    Layout layout = termsText.getLayout();
                                    float start_space = layout.getPrimaryHorizontal(0);
                                    float end_space = layout.getPrimaryHorizontal(1);
                                    // The cast applies before the doubling: if the first
                                    // character's width is 10.6 pixels, the cast gives 10 and
                                    // space becomes 20.
                                    int space = (int) (end_space - start_space) * 2;
                                    // Using a line height of 40 and a space of 20, the icon is 32
                                    // + 40 = 72 wide and 32 + 80 = 112 tall, because padding
                                    // equals the line height and is added on both sides.
                                    int img_width = (int) (bounds.height() * 0.8f + space * 2f);
                                    int img_height = (int) (bounds.height() * 0.8f + padding * 2f);
                                    int img_top;
                                    if (RegionHelper.isDE() || RegionHelper.isAT()) {
                                        // For DE or AT the line height is doubled in the offset;
                                        // with a line height of 40 this gives 16 + 80 - 40 = 56,
                                        // against 8 + 40 - 40 = 8 in the other branch.
                                        img_top = (int) (bounds.height() * 2 * 0.2f + bounds.height() * 2 - padding);
                                    } else {
                                        img_top = (int) (bounds.height() * 0.2f + bounds.height() - padding);
                                    }
                                    int img_left =
                                            (int) (bounds.right + termsText.getLeft() - (bounds.height() * 0.8f + space));
                                    FrameLayout.LayoutParams layoutParams =
                                            new FrameLayout.LayoutParams(img_width, img_height);
                                    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                                    layoutParams.leftMargin = img_left;
                                    layoutParams.topMargin = img_top;
                                    // The padding enlarges the touch area around the image without
                                    // changing the image's drawn size.
                                    imageView.setPadding(space, padding, space, padding);
                                    termsContainer.addView(imageView, layoutParams);
                                    // Tapping the icon opens a simple dialog with a privacy
                                    // message and an OK button; without a context it only logs.
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (getContext() != null) {
                                                new AlertDialog.Builder(getContext()).setTitle(
                                                        R.string.TXT_EMAIL).setMessage(R.string.TXT_PRIVACY_MSG).setPositiveButton(
                                                        R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }).create().show();
                                            } else {
                                                ScreenLog.error("LoginFragment", "onClick: context is null");
                                            }
                                        }
                                    });
                                }

                                // These calls must follow the icon code because addTermsLink
                                // overwrites bounds.left and bounds.right, which the icon position
                                // reads.
                                addTermsLink(bounds, RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS),
                                        RegionHelper.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                                addTermsLink(bounds,
                                        RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY),
                                        RegionHelper.getString(
                                                R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                            } else {
                                ScreenLog.error("LoginFragment", "onGlobalLayout: context is null");
                            }
                        }
                    });
            // Arguments are optional; without them the email stays empty until onStart and the
            // special-offer text keeps its layout visibility.
            Bundle bundle = getArguments();
            if (null != bundle) {
                // onStart runs after this, so a non-empty saved Sign_page_name value replaces this
                // prefilled email.
                String defaultEmailStr = bundle.getString("DefaultEmail");
                if (null != defaultEmailStr && defaultEmailStr.length() > 0) {
                    emailField.setText(defaultEmailStr);
                }
                TextView specialOfferTextView = (TextView) view.findViewById(R.id.text_special_offer);
                // Only a true fromDeepLink flag shows the special-offer text; a missing flag
                // counts as false and hides it.
                boolean isFromDeepLink = bundle.getBoolean("fromDeepLink", false);
                if (isFromDeepLink) {
                    specialOfferTextView.setVisibility(View.VISIBLE);
                } else {
                    specialOfferTextView.setVisibility(View.GONE);
                }
            }
            return view;
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
        return null;
    }

    @Override
    public void onPause() {
        // Hiding the keyboard before super.onPause keeps it from staying open over the next
        // screen.
        hideKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps a showing progress dialog from outliving the fragment's view.
        dismissProgressDialog();
        super.onDestroyView();
    }

    /**
     * Hide Keyboard
     */
    public static void hideKeyboard(Activity context) {
        try {
            // Any exception, such as a null activity, is swallowed, so this helper never throws to
            // its caller.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            View focusView = context.getCurrentFocus();
            if (focusView == null) {
                // When nothing has focus a new, unattached View stands in to supply a window
                // token.
                focusView = new View(context);
            }
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            // Also sets the window's soft input mode so the keyboard stays hidden when the window
            // regains focus.
            context.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is created here so that the sign-in callbacks can find it; attemptSignIn
        // still recreates it if it was dismissed and cleared.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(getActivity());
        }
        //Retrieve the values from SharedPreference
        String name =
                AppPreferences.instance().getString("Sign_page_name", null);
        // Restores the email saved by onStop, only when the stored value is non-empty.
        if (this.emailField != null && name != null && !name.isEmpty()) {
            this.emailField.setText(name);
        }
        // Restores the password from memory only, so after the fragment instance is recreated the
        // password field starts empty.
        String password = this.enteredPassword;
        if (this.passwordField != null && password != null && !password.isEmpty()) {
            this.passwordField.setText(password);
        }
        // The stored value defaults to false; when it is true, the checkbox change also triggers
        // setPasswordVisible through the listener.
        boolean isShowPassword =
                AppPreferences.instance().getBoolean("Sign_page_show_password",
                        false);
        if (isShowPassword) {
            showPasswordCheckBox.setChecked(true);
            if (passwordField != null) {
                passwordField.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        } else {
            if (passwordField != null) {
                passwordField.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The views are null when onCreateView failed, so the resulting NullPointerException is
        // caught here rather than crashing onStop.
        try {
            //In order to keep the checkbox and email field statements
            AppPreferences.instance().putString("Sign_page_name",
                    this.emailField.getText().toString().trim());
            // The password goes only to the in-memory field; the preference under
            // Sign_page_password receives an empty string instead.
            this.enteredPassword = this.passwordField.getText().toString();
            AppPreferences.instance().putString("Sign_page_password", "");
            AppPreferences.instance().putBoolean(
                    "Sign_page_show_password",
                    this.showPasswordCheckBox.isChecked());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void release() {
    }

    /**
     * Validates the fields, shows the progress dialog, calls Account.tryLogin and routes its
     * result to onLoginSucceeded, showExistingAccountDialog or an ErrorDialogFragment.
     */
    private void attemptSignIn() {
        String email = this.emailField.getText().toString().trim();
        String password = this.passwordField.getText().toString();

        String messageString = "";
        // If both fields are empty, the dialog lists both the email and the password messages on
        // separate lines and focus goes to the email field.
        if (email.trim().isEmpty() && password.trim().isEmpty()) {
            messageString += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
            messageString += "\r\n";
            messageString += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_PASSWORD);
            this.emailField.requestFocus();
        } else if (!DeviceUtils.isValidEmail(email)) {
            messageString += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
            this.emailField.requestFocus();
        }
        // A non-blank message means validation failed: the dialog is shown and the method returns
        // before any network call.
        if (!messageString.trim().isEmpty()) {
            try {
                AlertDialog.Builder bd = new AlertDialog.Builder(getActivity());
                bd.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN);
                bd.setMessage(messageString).setPositiveButton(R.string.TXT_OK,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog bait = bd.create();
                bait.show();
            } catch (Exception e) {
                ScreenLog.error(LoginFragment.class.getSimpleName(),
                        "loginprocess--->AlertDialog showing is error!");
                AppLogger.sendExceptionToGA(e);
            }
            return;
        }
        // onStart normally creates the dialog, but dismissProgressDialog nulls it after each
        // result, so a second attempt needs a new one.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(getActivity());
        }
        this.progressDialog.setTitle(R.string.freeprint_login);
        this.progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        this.progressDialog.show();
        if (this.handler == null) {
            this.handler = new Handler();
        }
        AnalyticsTracker.accountLogInLogInRequested();
        // The callbacks run while the progress dialog is showing, so each path dismisses it first.
        Account.tryLogin(email, password, new Account.AccountCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                AnalyticsTracker.accountLogInLogInReceivedSuccess("Manual");
                dismissProgressDialog();
                // A success callback is treated as a login only if Account.hasLogin() then reports
                // true; otherwise the page just stays open with the dialog closed.
                if (Account.hasLogin()) {
                    onLoginSucceeded();
                    AnalyticsTracker.updateUserProperty();
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(JSONObject result) {
                AnalyticsTracker.accountLogInLogInReceivedFailure();
                dismissProgressDialog();

                try {
                    // optInt returns 0 when the key is missing, so a response without an error
                    // field takes the generic error dialog path.
                    int error = result.optInt("error");

                    // Error code 30 is handled separately with the existing-account dialog instead
                    // of the generic error dialog.
                    if (error == 30) {
                        showExistingAccountDialog(result);
                    } else {
                        // Uses the server's title when it is non-empty, falling back to the
                        // default unable-to-sign-in title.
                        String failTitle = !TextUtils.isEmpty(result.optString("title"))
                                ? result.optString("title")
                                : getString(R.string.DLG_TITLE_UNABLE_SIGN_IN);
                        final ErrorDialogFragment errDialog = ErrorDialogFragment.newInstance(
                                failTitle, Account.getFailReason());
                        // The error dialog is shown only while the fragment is attached to an
                        // activity.
                        if (getActivity() != null) {
                            errDialog.show(getFragmentManager(), "ErrorDialogFragment");
                        }
                    }
                } catch (Exception e) {
                    AppLogger.sendExceptionToGA(e);
                }
            }
        });
    }

    /**
     * Runs after a confirmed login: the first try block does optional follow-up work, and the
     * second, separate block makes sure the flow still finishes if that work throws.
     */
    void onLoginSucceeded() {
        try {

            // Sends the device's push token right away so it is tied to the newly signed-in
            // account.
            PushRegistrar.uploadPushTokenDirectly(getActivity());
            try {
                // The keyboard is hidden through the application context, with the window tokens
                // of both input fields.
                InputMethodManager imm = (InputMethodManager) PurpleRainApp.getLastInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ScreenLog.appendLog("Action", "Login");

            List<String> requestActs = new ArrayList<>();
            requestActs.add("register");
            requestActs.add("ab");
            // Requests the register and ab data in one merged call; both callbacks are empty, so
            // the result does not affect this page.
            MergeApiRequest.getInstance()
                    .requestMerged(true, false, requestActs, new ServerApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                        }

                        @Override
                        public void onError(JSONObject result) {
                        }
                    });

            // With a first name of Ann the toast reads the welcome string followed by ", Ann!";
            // without a first name it uses the welcome string followed by two tildes.
            String firstName = Account.getAccountFirstName();
            if (firstName != null) {
                String message = RegionHelper.getString(R.string.TXT_WELCOME_BACK) + ", "
                        + firstName + "!";
                ToastMessage.makeText(getActivity(), message, Toast.LENGTH_SHORT)
                        .show();
            } else {
                String message = RegionHelper.getString(R.string.TXT_WELCOME_BACK) + "~~";
                ToastMessage.makeText(getActivity(), message, Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {

        }
        // clearLocalInstanceInfo runs before finishLoginFlow, and the cast means the host activity
        // must be a SigninActivity.
        try {
            Account.clearLocalInstanceInfo();
            ((SigninActivity) getActivity()).finishLoginFlow();
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    private void dismissProgressDialog() {
        try {
            if (!(getActivity() == null || getActivity().isFinishing())) {
            }

            // Only a dialog that is currently showing is dismissed and cleared; a null or hidden
            // dialog is left as it is.
            if (this.progressDialog == null || !this.progressDialog.isShowing()) {

            } else {
                this.progressDialog.dismiss();
                // Clearing the field makes the next attemptSignIn or onStart create a new dialog
                // rather than reuse this one.
                this.progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void submit() {
        // Re-runs the same validation and sign-in path with whatever the fields currently contain.
        attemptSignIn();
    }

    /**
     * Builds the terms sentence with two underlined, colored, clickable parts that open the static
     * terms and privacy pages in a web view.
     */
    private SpannableString buildTermsText() {
        final String fullTermsText = RegionHelper.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);

        SpannableString substring = new SpannableString(fullTermsText);
        try {
            // The span range comes from finding the localized terms phrase inside the full
            // sentence; if the phrase is absent, indexOf gives -1, setSpan throws, and the catch
            // returns the text with whatever spans were set earlier.
            final int termsStart = fullTermsText.indexOf(RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
            final int termsEnd =
                    termsStart + RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length();
            substring.setSpan(new UnderlineSpan(), termsStart, termsEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The link opens the web page only while the fragment has an activity.
            substring.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (getActivity() != null) {
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(),
                                ServerUrls.urlForStaticPage("terms.php"),
                                RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The color span is applied over the same range, so the link color does not depend on
            // the theme's link color.
            substring.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#8a000000")),
                    termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            final int privacyStart = fullTermsText.indexOf(RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            final int privacyEnd = privacyStart + RegionHelper.getString(
                    R.string.TXT_CREATE_ACCOUNT_PRIVACY).length();
            substring.setSpan(new UnderlineSpan(), privacyStart, privacyEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            substring.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (getActivity() != null) {
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(),
                                ServerUrls.urlForStaticPage("privacy_policy.php"),
                                RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            substring.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#8a000000")),
                    privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return substring;
    }

    /**
     * Builds the create-account sentence with one clickable, colored, non-underlined part that
     * switches the host activity to page 0.
     */
    private SpannableString buildCreateAccountText() {
        final String fullText = RegionHelper.getString(R.string.login_creat_account_info);
        SpannableString substring = new SpannableString(fullText);
        try {
            final int createAccountStart = fullText.indexOf(RegionHelper.getString(R.string.login_create_account));
            final int createAccountEnd =
                    createAccountStart + RegionHelper.getString(R.string.login_create_account).length();
            substring.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // The weak reference may be unset or already cleared, and in either case the
                    // tap does nothing.
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().selectPage(0);

                        // add for analytics
                        AnalyticsTracker.accountLogInScreenCreateAnAccountButtonTapped();
                    }
                }

                // The super call applies the default link styling, and underlining is then turned
                // off again.
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // don't show underline
                    ds.setUnderlineText(false);
                }
            }, createAccountStart, createAccountEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The link color depends on the app edition: AppEdition.isET() picks the secondary
            // coral color.
            substring.setSpan(new ForegroundColorSpan(
                            PurpleRainApp.getLastInstance().getResources().getColor(AppEdition.isET() ?
                                    R.color.fpt_coral_secondary : R.color.fpt_coral)),
                    createAccountStart, createAccountEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }
        return substring;
    }

    /**
     * Lays a transparent clickable button over the part of the terms text that matches textToFind.
     */
    private void addTermsLink(Rect bounds, String textToFind, String spannableText) {
        final Layout privacyPolicyTextLayout = termsText.getLayout();
        // Requires textToFind to occur in spannableText; the offsets are looked up in the terms
        // TextView's own layout, so spannableText must be the same sentence the view shows.
        final double startOffsetOfClickablePart = spannableText.indexOf(textToFind);
        final double endOffsetOfClickablePart =
                startOffsetOfClickablePart + textToFind.length();
        // getPrimaryHorizontal gives x positions relative to the text layout, so the view's left
        // edge and left compound padding are added to get container coordinates.
        final double xCoordinateOfLeftSideOfView =
                privacyPolicyTextLayout.getPrimaryHorizontal((int) startOffsetOfClickablePart);
        final double xCoordinateOfRightSideOfView =
                privacyPolicyTextLayout.getPrimaryHorizontal((int) endOffsetOfClickablePart);

        bounds.left = (int) (termsText.getLeft() + xCoordinateOfLeftSideOfView +
                termsText.getCompoundPaddingLeft());
        bounds.right = (int) (bounds.left + xCoordinateOfRightSideOfView - xCoordinateOfLeftSideOfView);

        // A transparent Button placed over the phrase gives a larger tap target than the span
        // itself.
        final Button clickableArea = new Button(getContext());
        clickableArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View widget) {
                if (getActivity() != null) {
                    // The target page is chosen by comparing textToFind with the two localized
                    // phrases; any other text produces a button that does nothing.
                    if (RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(textToFind)) {
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(),
                                ServerUrls.urlForStaticPage("terms.php"),
                                RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    } else if (RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(
                            textToFind)) {
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(),
                                ServerUrls.urlForStaticPage("privacy_policy.php"),
                                RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }
        });
        clickableArea.setBackgroundResource(R.color.transparent);// 背景设置为透明
        // The button is as wide as the phrase and twice the line height, for example 80 pixels
        // tall for a 40-pixel line.
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                (int) (xCoordinateOfRightSideOfView - xCoordinateOfLeftSideOfView),
                bounds.height() * 2);
        textParams.gravity = Gravity.LEFT | Gravity.TOP;
        textParams.leftMargin = bounds.left;
        // Shifting up by half a line height centers the taller button around the line: with a top
        // of 50 and a height of 40, the button spans 30 to 110.
        textParams.topMargin = (int) (bounds.top - bounds.height() / 2.0f);
        termsContainer.addView(clickableArea, textParams);
    }

    /**
     * Builds the sign-up description shown in the listed European regions, with the same terms and
     * privacy link styling as buildTermsText but using the TXT_SIGN_UP_S_2 and TXT_SIGN_UP_S_3
     * phrases.
     */
    private SpannableString buildSignUpDescription() {
        final String fullTermsText = RegionHelper.getString(R.string.TXT_SIGN_UP_S_1);
        SpannableString substring = new SpannableString(fullTermsText);
        try {
            // A phrase missing from the sentence makes setSpan throw, and the text is returned
            // with only the spans set before that point.
            final int termsStart = fullTermsText.indexOf(RegionHelper.getString(R.string.TXT_SIGN_UP_S_2));
            final int termsEnd =
                    termsStart + RegionHelper.getString(R.string.TXT_SIGN_UP_S_2).length();
            substring.setSpan(new UnderlineSpan(), termsStart, termsEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            substring.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (getActivity() != null) {
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(),
                                ServerUrls.urlForStaticPage("terms.php"),
                                RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            substring.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#8a000000")),
                    termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            final int privacyStart = fullTermsText.indexOf(RegionHelper.getString(R.string.TXT_SIGN_UP_S_3));
            final int privacyEnd = privacyStart + RegionHelper.getString(
                    R.string.TXT_SIGN_UP_S_3).length();
            substring.setSpan(new UnderlineSpan(), privacyStart, privacyEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            substring.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (getActivity() != null) {
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(),
                                ServerUrls.urlForStaticPage("privacy_policy.php"),
                                RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            substring.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#8a000000")),
                    privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return substring;

    }

    /**
     * The text is reset after the input type and typeface change; setSelection then moves the
     * cursor to the end, so with abc typed it sits at index 3.
     */
    public void setPasswordVisible(boolean visible) {
        // Typeface.DEFAULT is set in both branches so that switching between visible and hidden
        // keeps the same font.
        if (visible) {
            if (passwordField != null) {
                passwordField.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        } else {
            if (passwordField != null) {
                passwordField.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordField.setTypeface(Typeface.DEFAULT);
            }
        }
        if (passwordField != null) {
            passwordField.setText(passwordField.getEditableText().toString());
            passwordField.setSelection(passwordField.getEditableText().length());
        }
    }

    /**
     * Shows a dialog with a Facebook login button and a manual login button, using the server's
     * title and message when they are present and localized defaults otherwise.
     */
    private void showExistingAccountDialog(JSONObject jsonObject) {
        if (this.getActivity() != null) {
            final String acc_exist_mesage;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

            String facebookLoginTitle = "";
            String existingAcoountTitle = "";
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // falls back to the localized title.
            if (jsonObject.isNull("title")) {
                existingAcoountTitle = RegionHelper.getString(R.string.TXT_ACCOUNT_EXISTS);
            } else {
                existingAcoountTitle = jsonObject.optString("title");
            }
            if (jsonObject.isNull(HttpHelper.KEY_MESSAGE)) {
                acc_exist_mesage = RegionHelper.getString(R.string.TXT_FACEBOOK_EXIST);
            } else {
                acc_exist_mesage = jsonObject.optString(HttpHelper.KEY_MESSAGE);
            }
            facebookLoginTitle = RegionHelper.getString(R.string.TXT_FACEBOOK_LOGIN);

            // The positive button casts the host activity to SigninActivity and starts Facebook
            // login there before closing the dialog.
            builder.setTitle(existingAcoountTitle).setMessage(acc_exist_mesage).setPositiveButton(
                    facebookLoginTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((SigninActivity) LoginFragment.this.getActivity()).startFacebookLogin();
                            dialog.dismiss();
                        }
                    });
            // The manual-login button only closes the dialog, leaving the fields as they were for
            // another attempt.
            builder.setNegativeButton(this.getResources().getString(R.string.TXT_LOGIN_MANUALLY),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }
}
