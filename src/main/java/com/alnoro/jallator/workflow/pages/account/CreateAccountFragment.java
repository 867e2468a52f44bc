/*
 * Drives the sign-up page of the sign-in flow: it inflates the form, strips emoji (and angle
 * brackets in the name fields) as the user types, and scrolls the focused field into view above
 * the soft keyboard. Password rules come from DeveloperPreferences as a JSON array;
 * loadPasswordRules turns them into PasswordRule objects, buildPasswordTips makes one tip view per
 * displayable rule, and validatePassword colours those tips on each edit and starts a one-second
 * timer that shows the tip panel. The create button, or submit(), runs attemptSignUp, which
 * validates the fields and may offer a corrected email domain before submitSignUp calls
 * Account.tryCreateAccount on a background thread. handleSignUpResult posts the outcome back
 * through a Handler, and the signingUp flag keeps at most one request in flight.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.InputSanitizer.AngleBracketFilter;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.PriceLoadCallback;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.analytics.PushRegistrar;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.MergeApiRequest;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.model.UserModel;
import com.alnoro.wrenda.commonlibrary.tools.AdTracker;
import com.alnoro.wrenda.commonlibrary.tools.AppEventTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fptiles.ww.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements PriceLoadCallback so the fragment can be handed to DeveloperPreferences.requestUpdate
 * when rules are not ready, and Refreshable so that submit() runs the same sign-up path as the
 * create button.
 */
public class CreateAccountFragment extends FBYBaseFragment implements PriceLoadCallback, Refreshable {

    /**
     * Set by attachActivity; only the login link in makeLoginInfo reads it, while the other
     * handlers cast getActivity() to SigninActivity directly.
     */
    private WeakReference<SigninActivity> activityRef;

    //this view holder is used to toggle between show/hide plain text
    private CheckBox showPasswordCheckBox;
    /**
     * Headline above the rule tips; it is drawn in errorColor until the password meets the rules,
     * then in validColor.
     */
    private TextView passwordTipMessage;

    /**
     * Created by submitSignUp (and as an unshown instance in onResume); handleSignUpResult and
     * onDestroyView dismiss it and set it back to null.
     */
    private ProgressDialog progressDialog = null;
    /**
     * True from submitSignUp until handleSignUpResult's finally block runs on the main thread;
     * attemptSignUp returns at once while it is set.
     */
    private boolean signingUp = false;
    /**
     * The welcome dialog's dismiss, cancel and OK listeners can each fire for one closing (an OK
     * tap is followed by a dismiss), so continueAfterSignUp uses this flag to finish the login
     * flow once.
     */
    private boolean welcomeContinued = false;
    /**
     * Created lazily in submitSignUp, which runs from click handlers on the main thread, so
     * results posted to it run on the main thread.
     */
    private Handler handler;

    private LinearLayout informationContainer;
    private ScrollView scrollView;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView signUpDescription;

    //password tip info
    private LinearLayout passwordTipContainer;
    /**
     * Holds views only for displayable rules, so its indexes can be smaller than those of
     * passwordRules; setRuleColorForRule converts one to the other.
     */
    private List<TextView> passwordTipViews = new ArrayList<>();
    /**
     * Kept in the order of the JSON array; validatePassword's match array and setRuleColorForRule
     * both index into it.
     */
    private List<PasswordRule> passwordRules = new ArrayList<>();
    private FrameLayout buttonContainer;
    /**
     * At most one pending timer: scheduleUpdate creates it only when this is null, and
     * cancelUpdate cancels and clears it.
     */
    private Timer updateTimer;
    private PasswordUpdateTask updateTask = null;
    /**
     * Kept so onDestroyView can unregister the listener added by setupKeyboardListener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Both colours are resolved from the application's resources when the fragment object is
     * constructed, before any view exists.
     */
    private int errorColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.password_tip_txt_red);
    private int validColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.password_tip_txt);

    private Button createAccountButton;

    /**
     * Keyed by a correct domain; each value is a comma-separated list of misspellings, which
     * attemptSignUp splits and compares against the email's domain.
     */
    private Map<String, String> illegalDomains = DeviceUtils.getIllegalDomains(RegionHelper.getCountry());//Domains
    /**
     * The iteration order of this list decides which suggestion wins, because attemptSignUp stops
     * at the first misspelling that matches.
     */
    private List<String> correctDomains = DeviceUtils.getCorrectDomains(RegionHelper.getCountry());//Correct domains
    private FrameLayout termsContainer;
    private TextView termsAndPrivacyText;
    private TextView loginInfoText;

    View rootView;

    /**
     * The cast throws ClassCastException if the activity is not a SigninActivity; only a weak
     * reference is held so the fragment does not keep the activity alive.
     */
    public void attachActivity(Activity activity) {
        activityRef = new WeakReference<SigninActivity>((SigninActivity) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_createaccount_a, container, false);

        createAccountButton = (Button) rootView.findViewById(R.id.btnCreateAccount);
        buttonContainer = rootView.findViewById(R.id.button_container);
        informationContainer = rootView.findViewById(R.id.createaccount_information);
        //first name field
        firstNameEdit = rootView.findViewById(R.id.edtFirstname);
        // setFilters replaces the whole filter array, so any filter declared on the field in the
        // layout (such as a maxLength) no longer applies.
        firstNameEdit.setFilters(new InputFilter[]{
            new AngleBracketFilter()
        });
        // Emoji removal runs in onTextChanged and rewrites the field; see EmojiStripWatcher for
        // how the cursor is placed afterwards.
        firstNameEdit.addTextChangedListener(new EmojiStripWatcher(firstNameEdit));

        firstNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field's top is added to informationContainer's top, treating it as relative
                // to that container, to get a position in the scroll content.
                scrollToView(rootView, informationContainer.getTop() + firstNameEdit.getTop());
            }
        });

        firstNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) scrollToView(rootView, informationContainer.getTop() + firstNameEdit.getTop());
            }
        });

        // Last name field
        lastNameEdit = rootView.findViewById(R.id.edtLastname);
        lastNameEdit.setFilters(new InputFilter[]{
            new AngleBracketFilter()
        });

        lastNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) scrollToView(rootView, informationContainer.getTop() + lastNameEdit.getTop());
            }
        });

        lastNameEdit.addTextChangedListener(new EmojiStripWatcher(lastNameEdit));
        if (lastNameEdit != null) {
            // Moves focus to the email field on the IME Next action and consumes the event; other
            // actions fall through to the default handling.
            lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        emailEdit.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }

        // Email address fields
        emailEdit = rootView.findViewById(R.id.edtEmail);
        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unlike the name fields, the email field's own top is used without a container
                // offset.
                if(hasFocus) scrollToView(rootView, emailEdit.getTop());
            }
        });
        emailEdit.addTextChangedListener(new EmojiStripWatcher(emailEdit));
        if (emailEdit != null) {
            // Same Next handling as the last name field, here moving focus on to the password
            // field.
            emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        passwordEdit.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }

        scrollView = rootView.findViewById(R.id.viewparent);

        // Password Tip
        passwordTipContainer = rootView.findViewById(R.id.passwordtipcontainer);
        // Positions the rule-tip panel relative to the button container and caps its width at
        // 600dp; it keeps running on each layout until the panel has a measured height and an
        // activity exists, then removes itself.
        ViewTreeObserver vto = passwordTipContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(passwordTipContainer.getMeasuredHeight() > 0 && buttonContainer != null && getActivity() != null) {
                    int width = DeviceUtils.getScreenWidth(getActivity());
                    if (width >= DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 600)) {
                        width = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 600);
                    }

                    // The offset scales with the panel's height: a 334 px panel gives 80 px, so
                    // topMargin becomes the button container's top minus 254; a 167 px panel gives
                    // 40 px.
                    int marginH = (int)(passwordTipContainer.getMeasuredHeight()/334.0f*80);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) passwordTipContainer.getLayoutParams();
                    params.topMargin = buttonContainer.getTop() - passwordTipContainer.getMeasuredHeight() + marginH;
                    params.width = width;
                    passwordTipContainer.setLayoutParams(params);
                    passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Password field
        passwordEdit = rootView.findViewById(R.id.edtPassword);
        // Gaining focus validates the current text, which may schedule the tip panel; losing focus
        // hides the panel and stops any pending timer so it cannot reappear for a field that is
        // not focused.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    validatePassword(passwordEdit.getEditableText().toString());
                }else {
                    passwordTipContainer.setVisibility(View.INVISIBLE);
                    cancelUpdate();
                }
            }
        });
        passwordEdit.addTextChangedListener(new EmojiStripWatcher(passwordEdit));
        // Copies the email field's font so both fields start with the same typeface before the
        // password input type is applied.
        passwordEdit.setTypeface(emailEdit.getTypeface());

        // Added after the emoji watcher; that watcher works in onTextChanged and this one in
        // afterTextChanged, so validation sees the text after emoji are removed.
        passwordEdit.addTextChangedListener(passwordWatcher);

        //handle the show password option
        showPasswordCheckBox = rootView.findViewById(R.id.chkShowPassword);
        if (showPasswordCheckBox != null) {
            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (passwordEdit != null) {
                            // The typeface is set after the input type because a password input
                            // type changes the field's typeface; resetting it keeps the font the
                            // same in both states.
                            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordEdit.setTypeface(Typeface.DEFAULT);
                        }
                    } else {
                        if (passwordEdit != null) {
                            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordEdit.setTypeface(Typeface.DEFAULT);

                        }
                    }
                    if (passwordEdit != null) {
                        // Re-applies the text and moves the cursor to the end, since a new input
                        // type can leave the selection at the start; this also fires the text
                        // watchers, so the password is validated again.
                        passwordEdit.setText(passwordEdit.getEditableText().toString());
                        passwordEdit.setSelection(passwordEdit.getEditableText().length());
                    }
                    // Persists the choice so the next visit opens in the same mode.
                    AppPreferences.instance().putBoolean("CreateAccount_page_show_password", isChecked);
                }
            });

            //Read show password value from save
            if (AppPreferences.instance().getBoolean("CreateAccount_page_show_password", true)) {
                showPasswordCheckBox.setChecked(true);
                if (passwordEdit != null) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordEdit.setTypeface(Typeface.DEFAULT);
                }
            } else {
                showPasswordCheckBox.setChecked(false);
                if (passwordEdit != null) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordEdit.setTypeface(Typeface.DEFAULT);
                }
            }
        }



        // Switches the SigninActivity to page 1 from the "have an account" button.
        rootView.findViewById(R.id.btnHaveAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SigninActivity) getActivity()).gotoPage(1);
            }
        });
        // Reported once when the view is created and again on each create-account tap with the
        // same arguments.
        ServerApi.getsInstance().trackPoStatus("enter_screen", "sign_up", null);

        rootView.findViewById(R.id.btnCreateAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerApi.getsInstance().trackPoStatus("enter_screen", "sign_up", null);
                AnalyticsTracker.accountSignUpScreenSignUpButtonTapped();
                attemptSignUp();
            }
        });

        ThirdPartSignView thirdPartSignView = rootView.findViewById(R.id.mThirdPartSignView);
        // Fills the third-party sign-in view with the buttons described by ThirdPartLoginConfig.
        thirdPartSignView.updateLoginButtons(ThirdPartLoginConfig.INSTANCE.getThirdPartInfo());


        passwordTipMessage=(TextView) rootView.findViewById(R.id.passwordtipmessage);
        passwordTipMessage.setTextColor(errorColor);
        // When DeveloperPreferences is ready the rules, tips and keyboard listener are set up at
        // once; otherwise the fragment is passed to requestUpdate and onComplete here is empty, so
        // this view keeps an empty rule list and no keyboard listener.
        if (DeveloperPreferences.isReady()) {
            loadPasswordRules();
            buildPasswordTips(passwordTipContainer);
            resetRuleColors();
            setupKeyboardListener();
        } else {
            DeveloperPreferences.requestUpdate(this, null);
        }

        LinearLayout passwordTipParent = rootView.findViewById(R.id.passwordtipparent);
        // One-shot check after the first layout: when the tip row has no children, the panel is
        // sized for two lines of 18sp text plus the same scaled offset. For example, at 3 px per
        // sp that is 54 * 2 = 108 px plus the offset.
        passwordTipMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                passwordTipMessage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if(passwordTipParent.getChildCount() <= 0) {
                    int marginH = (int)(passwordTipContainer.getMeasuredHeight()/334.0f*80);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) passwordTipContainer.getLayoutParams();
                    params.height = DeviceUtils.sp2px(PurpleRainApp.getLastInstance(),18) * 2 + marginH;
                    params.topMargin = buttonContainer.getTop() - params.height + marginH;
                    passwordTipContainer.setLayoutParams(params);
                }
            }
        });

        termsAndPrivacyText = rootView.findViewById(R.id.tvTermsAndPrivacy);
        signUpDescription = rootView.findViewById(R.id.txtSignUpDescription);
        termsContainer = rootView.findViewById(R.id.containerTermsAndPrivacy);
        
        // In these language or country settings a single description text with its own terms and
        // privacy links replaces the terms container.
        if(RegionHelper.isLaunguageFR() || RegionHelper.isIT() || RegionHelper.isDE() || RegionHelper.isES() || RegionHelper.isAT()) {
            signUpDescription.setVisibility(View.VISIBLE);
            termsContainer.setVisibility(View.GONE);
            signUpDescription.setText(makeSignUpDescription());
            signUpDescription.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            signUpDescription.setVisibility(View.GONE);
            termsContainer.setVisibility(View.VISIBLE);
        }

        // The terms text is built in every region, even where its container is hidden.
        termsAndPrivacyText.setText(makeTermsAndPrivacy());

        termsAndPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());
        // Waits until the terms text has a width and a context, then removes itself and places
        // overlays using the bounds of the text's second line (line index 1).
        termsAndPrivacyText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (termsAndPrivacyText.getWidth() <= 0) {
                    return;
                }

                if (getContext() == null) {
                    ScreenLog.e("CreateAccountFragment", "onGlobalLayout: context is null");
                    return;
                }

                termsAndPrivacyText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Rect rect = new Rect();
                //get line 2 bounds
                termsAndPrivacyText.getLineBounds(1, rect);

                // Adds a tappable info icon at the end of the second line for the US and UK. With
                // a first character 10 px wide and a 40 px line, wordspacing is 20, the view is 72
                // x 112 px with 20 px and 40 px padding, and its top margin is 40 + 8 - 40 = 8.
                if (RegionHelper.isUS() || RegionHelper.isUK()) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setImageResource(R.drawable.info);
                    int padding = rect.height();
                    Layout layout = termsAndPrivacyText.getLayout();
                    float position1 = layout.getPrimaryHorizontal(0);
                    float position2 = layout.getPrimaryHorizontal(1);
                    // The width of the first character, doubled, serves as horizontal padding so
                    // the tap area is wider than the icon.
                    int wordspacing = (int)(position2 - position1) * 2;
                    int width = (int)(wordspacing * 2 + rect.height() * 0.8f);
                    int height = (int)(padding * 2 + rect.height() * 0.8f);
                    float startY = rect.height() + rect.height() * 0.2f ;
                    if(RegionHelper.isDE() || RegionHelper.isAT()) {
                        startY = rect.height() * 2 * 0.2f + rect.height() * 2;
                    }
                    startY = startY - padding;
                    // Aligns the icon's right side, less its horizontal padding, with the right
                    // end of the second line, offset by the text view's left edge inside the
                    // container.
                    int left = (int)(rect.right + termsAndPrivacyText.getLeft() - (rect.height() * 0.8f + wordspacing));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    params.leftMargin = left;
                    params.topMargin = (int)startY;
                    imageView.setPadding(wordspacing, padding, wordspacing, padding);

                    termsContainer.addView(imageView, params);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getContext() == null) {
                                ScreenLog.e("CreateAccountFragment", "onClick: context is null");
                                return;
                            }
                            // The icon opens a one-button dialog; OK only dismisses it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.TXT_EMAIL)
                                    .setMessage(R.string.TXT_PRIVACY_MSG)
                                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                }

                // Lays transparent buttons over the terms and privacy words as larger tap targets;
                // both calls share and overwrite the same rect's left and right.
                addTermsLink(rect, RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS), RegionHelper.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                addTermsLink(rect, RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY), RegionHelper.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
            }
        });
        
        loginInfoText = rootView.findViewById(R.id.createAccountLoginInfo);
        if (loginInfoText != null) {
            loginInfoText.setText(makeLoginInfo());
            loginInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        
        return rootView;
    }

    /**
     * Builds the description with underlined, clickable and coloured ranges for two substrings
     * found by indexOf. If a substring is missing, indexOf gives -1, setSpan throws, and the catch
     * leaves the spans applied so far, so a missing privacy word still leaves the terms link
     * working.
     */
    private SpannableString makeSignUpDescription() {
        String terms = RegionHelper.getString(R.string.TXT_SIGN_UP_S_1);
        SpannableString text = new SpannableString(terms);
        try {
            int wordSpan = terms.indexOf(RegionHelper.getString(R.string.TXT_SIGN_UP_S_2));
            int to = wordSpan + RegionHelper.getString(R.string.TXT_SIGN_UP_S_2).length();
            text.setSpan(new UnderlineSpan(), wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //Need to show the terms page
                    if(getActivity() != null) {
                        AnalyticsTracker.accountSignUpScreenLogInButtonTapped();
                        // This terms link also logs the log-in-button analytics event before
                        // opening the terms page.
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#8a000000"));
            text.setSpan(colorSpan, wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            wordSpan = terms.indexOf(RegionHelper.getString(R.string.TXT_SIGN_UP_S_3));
            to = wordSpan + RegionHelper.getString(R.string.TXT_SIGN_UP_S_3).length();
            text.setSpan(new UnderlineSpan(), wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //Need to show the privacy page
                    if(getActivity() != null) {
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("privacy_policy.php"), RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }, wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            colorSpan = new ForegroundColorSpan(Color.parseColor("#8a000000"));
            text.setSpan(colorSpan, wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
            e.printStackTrace();
        }


        return text;
    }


    /**
     * Makes the login phrase clickable without an underline and colours it by app edition; a tap
     * asks the activity held in activityRef to select page 1, and nothing happens once that
     * reference is cleared.
     */
    private SpannableString makeLoginInfo(){
        String loginText=RegionHelper.getString(R.string.create_account_login_info);
        SpannableString spannableText=new SpannableString(loginText);
        try {
            final int wordSpan = loginText.indexOf(RegionHelper.getString(R.string.create_account_login));
            int to = wordSpan + RegionHelper.getString(R.string.create_account_login).length();

            spannableText.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
                @Override
                public void onClick(View widget) {
                    if(activityRef != null && activityRef.get() != null) {
                        activityRef.get().selectPage(1);
                    }
                }
            }, wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(PurpleRainApp.getLastInstance().getResources().getColor(AppEdition.isET()
                    ? R.color.fpt_coral_secondary : R.color.fpt_coral));
            spannableText.setSpan(colorSpan, wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannableText;
    }

    /**
     * Same span pattern as makeSignUpDescription for the terms text: each of the two words gets an
     * underline, a click that opens its static page in a web view, and a colour.
     */
    private SpannableString makeTermsAndPrivacy() {
        String terms = RegionHelper.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
        SpannableString text = new SpannableString(terms);
        try {
            int wordSpan = terms.indexOf(RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
            int to = wordSpan + RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length();
            text.setSpan(new UnderlineSpan(), wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //Need to show the terms page
                    if(getActivity() != null) {
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#8a000000"));
            text.setSpan(colorSpan, wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            wordSpan = terms.indexOf(RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            to = wordSpan + RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length();
            text.setSpan(new UnderlineSpan(), wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //Need to show the privacy page
                    if(getActivity() != null) {
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("privacy_policy.php"), RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }, wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            colorSpan = new ForegroundColorSpan(Color.parseColor("#8a000000"));
            text.setSpan(colorSpan, wordSpan, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Finds the word's horizontal extent in the laid-out text and adds a transparent button over
     * it. Vertically the rect's top and height (from the second line) are used: with rect.top 50
     * and height 40, the button is 80 px tall at a 30 px top margin. A word at positions 100 to
     * 160 px gives a 60 px wide button.
     */
    private void addTermsLink(Rect rect, String word, String terms) {
        Layout layout = termsAndPrivacyText.getLayout();
        double indexOfTearm = terms.indexOf(word);
        double indexOfPrivacterms = indexOfTearm + word.length();
        double position1 = layout.getPrimaryHorizontal((int)indexOfTearm);
        double position2 = layout.getPrimaryHorizontal((int)indexOfPrivacterms);
        // Converts the layout offset to container coordinates by adding the text view's left edge
        // and its left compound padding.
        rect.left = (int)(termsAndPrivacyText.getLeft() + position1 + termsAndPrivacyText.getCompoundPaddingLeft());
        rect.right = (int)(rect.left + position2 - position1);
        Button button = new Button(getContext());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    // The target page is chosen by comparing the word with the two string
                    // resources; any other word makes the button do nothing.
                    if(RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(word)) {
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TAB_TERMS));
                    } else if (RegionHelper.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(word)) {
                        ActivityNavigator.StartCommonWebViewActivity(getActivity(), ServerUrls.urlForStaticPage("privacy_policy.php"), RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }
        });
        button.setBackgroundResource(R.color.transparent);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(position2 - position1), rect.height() * 2);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = rect.left;
        params.topMargin = (int)(rect.top - (rect.height() / 2f));

        termsContainer.addView(button, params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Scrolls toward the given content position, but no further than the point where the bottom of
     * the create button meets the bottom of the visible window. For example, a button bottom of
     * 100 inside a container at 1500 gives 1600; with the visible frame ending at 1200 and the
     * root at 200 on screen, 1000 px are visible, so a target of 800 is clamped to 600.
     */
    private void scrollToView(View rootView, int top) {
        if (scrollView != null) {
            Rect rect = new Rect();
            scrollView.getWindowVisibleDisplayFrame(rect);
            int scrollViewLocation[] = new int[2];
            rootView.getLocationOnScreen(scrollViewLocation);

            top = Math.min(top, createAccountButton.getBottom() + buttonContainer.getTop() - (rect.bottom - scrollViewLocation[1]));
            scrollView.smoothScrollTo(0, top);
        }
    }

    /**
     * Validates on every non-empty change; when the field is cleared it stops the timer, hides the
     * panel and returns every tip to the error colour.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (!TextUtils.isEmpty(text.toString())) {
                validatePassword(text);
            }else{
                cancelUpdate();
                hidePasswordTip();
                resetRuleColors();
            }
        }
    };

    /**
     * String.matches needs the whole password to match each rule's regex. With rules [A required,
     * B, C] and a minimum of 2, a password matching A and C is accepted, while one matching B and
     * C fails because A is required. With no rules the count stays 0, so the outcome rests on
     * passwordRequirementMin alone.
     */
    private void validatePassword(Editable text) {
        if (!TextUtils.isEmpty(text)) {
            int count = 0;
            boolean allRequiredMatched = true;
            String password = text.toString();
            if (passwordRules != null && passwordRules.size() > 0) {
                boolean match[] = new boolean[passwordRules.size()];

                for (int i=0; i < passwordRules.size(); i++) {
                    if (password.matches(passwordRules.get(i).getRule())) {
                        match[i] = true;
                    } else {
                        match[i] = false;
                        //check if this is a required rule
                        if (passwordRules.get(i).isRequired()) {
                            allRequiredMatched = false;
                        }
                    }
                }

                // Match indices follow passwordRules, which includes rules hidden from display.
                // setRuleColorForRule maps each index to its tip view and skips hidden rules.
                for (int i =0; i < match.length; i++) {
                    if (match[i]) {
                        ++count;
                        setRuleColorForRule(i, true);
                    } else {
                        setRuleColorForRule(i, false);
                    }

                }
            } else {
                resetRuleColors();
            }

            //check validate
            if (count >= DeveloperPreferences.passwordRequirementMin && allRequiredMatched) {
                // Once the password is accepted every tip turns valid, including rules that did
                // not match, and no panel update is pending.
                setAllRuleColors(true);
                passwordTipMessage.setTextColor(validColor);
                cancelUpdate();
            } else {
                passwordTipMessage.setTextColor(errorColor);
                // Cancelling before scheduling restarts the one-second delay on each rejected
                // edit, so the panel appears one second after the last change.
                cancelUpdate();
                scheduleUpdate();
            }
        } else {
            resetRuleColors();
        }

    }




    /**
     * Same steps as the Editable overload; the focus listener calls this one with the field's text
     * as a String.
     */
    private void validatePassword(String password) {
        if (!TextUtils.isEmpty(password)) {
            int count = 0;
            boolean allRequiredMatched = true;
            if (passwordRules != null && passwordRules.size() > 0) {
                boolean match[] = new boolean[passwordRules.size()];

                for (int i=0; i < passwordRules.size(); i++) {
                    if (password.matches(passwordRules.get(i).getRule())) {
                        match[i] = true;
                    } else {
                        match[i] = false;
                        //check if this is a required rule
                        if (passwordRules.get(i).isRequired()) {
                            allRequiredMatched = false;
                        }
                    }
                }

                for (int i =0; i < match.length; i++) {
                    if (match[i]) {
                        ++count;
                        setRuleColorForRule(i, true);
                    } else {
                        setRuleColorForRule(i, false);
                    }

                }
            } else {
                resetRuleColors();
            }

            //check validate
            if (count >= DeveloperPreferences.passwordRequirementMin && allRequiredMatched) {
                setAllRuleColors(true);
                passwordTipMessage.setTextColor(validColor);
                cancelUpdate();
            } else {
                passwordTipMessage.setTextColor(errorColor);
                cancelUpdate();
                scheduleUpdate();
            }
        } else {
            resetRuleColors();
        }

    }

    /**
     * java.util.Timer runs the task once, after 1000 ms, on its own background thread; nothing is
     * scheduled while a timer already exists.
     */
    private void scheduleUpdate() {
        if(updateTimer == null){
            updateTimer = new Timer();
            updateTask = new PasswordUpdateTask();
            updateTimer.schedule(updateTask, 1000L);
        }
    }

    /**
     * Cancelling the timer as well as the task ends the timer's thread; both fields are nulled so
     * scheduleUpdate can create a new pair.
     */
    private void cancelUpdate() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        if(updateTimer != null){
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Runs on the timer thread and hands the UI work to the activity's main thread. There it shows
     * the panel if there are rules, hides it if there are none or preferences are not ready, and
     * scrolls the password field into view; exceptions at either level are swallowed.
     */
    class PasswordUpdateTask extends TimerTask{
        @Override
        public void run(){
            try {
                if (CreateAccountFragment.this != null && CreateAccountFragment.this.getActivity() != null) {
                    CreateAccountFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AppLogger.log("PasswrodUpdateTimertask run");
                                if (DeveloperPreferences.isReady()) {

                                    if (passwordRules == null || passwordRules.isEmpty()) {
                                        passwordTipContainer.setVisibility(View.INVISIBLE);
                                    } else {
                                        passwordTipContainer.setVisibility(View.VISIBLE);
                                    }
                                    scrollToView(rootView, passwordEdit.getTop() + buttonContainer.getTop());
                                } else {
                                    passwordTipContainer.setVisibility(View.INVISIBLE);

                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (Exception e) {}

        }
    }

    /**
     * Posts the hide to the main thread through getActivity().
     */
    private void hidePasswordTip() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    passwordTipContainer.setVisibility(View.INVISIBLE);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Registers a layout listener on the scroll view that, while the keyboard is up, scrolls so
     * that the relevant field stays visible.
     */
    private void setupKeyboardListener() {
        if(scrollView != null) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    scrollView.getWindowVisibleDisplayFrame(r);
                    // A difference of more than 100 px between the root height and the visible
                    // frame is taken as the soft keyboard being open. For example, 2000 - 1200 =
                    // 800 px counts as open. The listener stays registered until the view is
                    // destroyed, so this runs on every layout pass.
                    int heightDiff = scrollView.getRootView().getHeight() - (r.bottom - r.top);
                    if (heightDiff > 100) {
                        // Posting defers the scroll until after the current layout pass, so the
                        // scroll view works with sizes that already account for the keyboard.
                        scrollView.post(new Runnable() {
                            public void run() {
                                // A visible tip panel takes priority: the password field is kept
                                // in view; otherwise the target is chosen from the currently
                                // focused view.
                                if (passwordTipContainer.getVisibility() == View.VISIBLE) {
                                    if (getView() == null) {
                                        ScreenLog.e("CreateAccountFragment", "on keyboard shown, focused view = null");
                                        // Without a fragment view it falls back to scrolling just
                                        // below the email field.
                                        scrollView.scrollTo(0, emailEdit.getTop() + emailEdit.getHeight());
                                    } else {
                                        scrollToView(getView(), passwordEdit.getTop() + buttonContainer.getTop());
                                    }
                                } else {
                                    if (getView() == null || getActivity() == null || getActivity().getCurrentFocus() == null) {
                                        ScreenLog.e("CreateAccountFragment", "on keyboard shown, focused view = null");
                                        return;
                                    }

                                    View view = getActivity().getCurrentFocus();
                                    // Each field gets the offset of the container it sits in,
                                    // matching the focus handlers above; the invite code id gets
                                    // the same offset as the password field.
                                    switch (view.getId()) {
                                        case R.id.edtFirstname:
                                            scrollToView(getView(), informationContainer.getTop() + firstNameEdit.getTop());
                                            break;
                                        case R.id.edtLastname:
                                            scrollToView(getView(), informationContainer.getTop() + lastNameEdit.getTop());
                                            break;
                                        case R.id.edtEmail:
                                            scrollToView(getView(), view.getTop());
                                            break;
                                        case R.id.edtPassword:
                                        case R.id.edtInviteCode:
                                            scrollToView(getView(), view.getTop() + buttonContainer.getTop());
                                            break;
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Index is into passwordTipViews; an index past its end is ignored.
     */
    private void setRuleColor(int index, boolean valid) {
        if (passwordTipViews.size() > index) {
            TextView textView = passwordTipViews.get(index);

            if (valid) {
                textView.setTextColor(validColor);
            } else {
                textView.setTextColor(errorColor);
            }
        }
    }

    /**
     * Does nothing when there are no tip views, so the headline colour is then left as it was.
     */
    private void resetRuleColors() {
        if (passwordTipViews.size() > 0) {
            passwordTipMessage.setTextColor(errorColor);
            for (TextView textView : passwordTipViews) {
                textView.setTextColor(errorColor);
            }
        }
    }

    /**
     * Skips hidden rules and counts the displayable rules before ruleIndex to find the view. With
     * rules [Length, Upper, Digit], Length has no view and Digit (rule 2) maps to view 1.
     */
    private void setRuleColorForRule(int ruleIndex, boolean valid) {
        if (!passwordRules.get(ruleIndex).isDisplayable()) {
            return;
        }
        int viewIndex = 0;
        for (int i = 0; i < ruleIndex; i++) {
            if (passwordRules.get(i).isDisplayable()) {
                viewIndex++;
            }
        }
        setRuleColor(viewIndex, valid);
    }

    /**
     * Colours every tip view the same way, whether or not its rule matched.
     */
    private void setAllRuleColors(boolean valid) {
        int count = passwordTipViews.size();
        for (int i=0; i< count; i++) {
            setRuleColor(i, valid);
        }
    }

    /**
     * Clears first so a repeated load does not duplicate rules. Each element gives a regex and
     * title via optString (an empty string when missing), and a rule is required only when its
     * "required" value equals "YES" ignoring case.
     */
    private void loadPasswordRules() {

        if (passwordRules.size() > 0){
            passwordRules.clear();
        }

        JSONArray requirement = DeveloperPreferences.getPasswordRequirement();
        if (requirement == null) {
            return;
        }

        int count = requirement.length();
        for (int i =0; i < count; i++) {
            JSONObject jsonObject = requirement.optJSONObject(i);
            String rule = jsonObject.optString("rule");
            boolean required = false;
            String title = jsonObject.optString("title");
            if ("YES".equalsIgnoreCase(jsonObject.optString("required"))) {
                required= true;
            }

            PasswordRule passwordRule = new PasswordRule(rule, title, required);
            passwordRules.add(passwordRule);
        }


    }

    /**
     * Sets the headline from preferences, then rebuilds the tip row: one auto-fitting text view
     * per displayable rule, each followed by a thin divider. With three displayable rules the row
     * ends with five children once the trailing divider is removed.
     */
    private void buildPasswordTips(LinearLayout out) {
        if (out == null || passwordRules.size() <= 0) {
            return;
        }

        if (passwordTipMessage!= null) {
            String message = DeveloperPreferences.getPasswordRequirementErrMsg();
            passwordTipMessage.setText(message);
        }

        LinearLayout content = (LinearLayout) out.findViewById(R.id.passwordtipparent);
        if (null == content) {
            return;
        }

        if (passwordTipViews.size() > 0){
            passwordTipViews.clear();
        }
        content.removeAllViews();

        if (passwordRules.isEmpty()) {
            content.setVisibility(View.GONE);
            return;
        }
        LinearLayout.LayoutParams params;

        for (int i = 0; i < passwordRules.size(); i++) {
            PasswordRule rule = passwordRules.get(i);
            if (rule == null || !rule.isDisplayable()) {
                continue;
            }
            // Shrink text in case length of the text is larger than width of the text box
            AutofitTextView textView = new AutofitTextView(getContext());
            textView.setTextSize(11);
            textView.setText(rule.getTitle());
            textView.setGravity(Gravity.CENTER);
            textView.setMaxLines(1);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.weight = 1;
            // Margins are chosen by the rule's position in passwordRules: the first gets only a
            // right margin, the last only a left one, the rest both.
            if(i==0) {
                params.rightMargin=DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
            } else if (i == passwordRules.size() -1) {
                params.leftMargin=DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
            } else {
                params.rightMargin=DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                params.leftMargin=DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
            }

            // Views are added in rule order, which is the order setRuleColorForRule relies on when
            // it counts displayable rules.
            passwordTipViews.add(textView);
            content.addView(textView, params);

            View divider = new View(getContext());
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.8f),DeviceUtils.sp2px(PurpleRainApp.getLastInstance(), 12));
            dividerParams.gravity = Gravity.CENTER_VERTICAL;
            divider.setBackgroundResource(R.drawable.black_vertical_divider);
            content.addView(divider, dividerParams);
        }

        // Each view was followed by a divider, so the last child is always a divider here and is
        // removed.
        if (content.getChildCount()>1) {
            // Remove the last divider
            content.removeViewAt(content.getChildCount() -1);
        }

        if(passwordTipViews != null && !passwordTipViews.isEmpty()) {
            // Drops the right margin of the last tip so the row ends flush.
            TextView lastRuleView = passwordTipViews.get(passwordTipViews.size() -1);
            LinearLayout.LayoutParams lastRulesParams = (LinearLayout.LayoutParams)lastRuleView.getLayoutParams();
            lastRulesParams.rightMargin = 0;
            lastRuleView.setLayoutParams(lastRulesParams);
        }

        if (content.getChildCount() <= 0) {
            content.setVisibility(View.GONE);
        } else {
            content.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onComplete() {

    }

    @Override
    protected void release(){

    }

    @Override
    public void onPause(){
        // Hides the soft keyboard through LoginFragment's static helper before the fragment
        // pauses.
        LoginFragment.hideKeyboard(getActivity());
        super.onPause();
    }


    /**
     * Collects every problem into one message and shows it in a dialog, returning false; returns
     * true only when the message stays empty. An empty name and a whitespace-only name give
     * different messages, so first "  " and last "" give the invalid-first and missing-last texts.
     * The email is trimmed before the check; the password is not checked here.
     */
    public boolean validateFields() {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS);

        String errorMsg = "";
        builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        try {
            String firstName = firstNameEdit.getText().toString();
            String lastName = lastNameEdit.getText().toString();
            String emailAddress = emailEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString();

            if (firstName.isEmpty()) {
                errorMsg += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN);
            } else if (firstName.trim().isEmpty()) {
                errorMsg += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);
            }

            if (lastName.isEmpty()) {

                errorMsg += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN);
            } else if (lastName.trim().isEmpty()) {
                errorMsg += RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);
            }

            if (!DeviceUtils.isValidEmail(emailAddress)) {
                    errorMsg += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
            }

            if (!errorMsg.isEmpty()) {
                builder.setMessage(errorMsg);
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }
            return true;
        } catch (Exception e) {
            // On an exception the error is reported, any messages collected so far are shown, and
            // the method returns false.
            AppLogger.sendExceptionToGA(e);
            if (!errorMsg.isEmpty()) {
                builder.setMessage(errorMsg);
                builder.create().show();
            }
        }

        return false;
    }

    public void attemptSignUp() {

        // signingUp becomes true only in submitSignUp and is cleared in the finally block of
        // handleSignUpResult. This blocks a second tap or submit() while a request is in flight.
        // Returning early for validation or the suggestion dialog leaves it false.
        if (signingUp) {
            return;
        }

        if (!validateFields()) {
            signingUp = false;
            return;
        }

        if (DeveloperPreferences.getToggleEmailCheck()) {
            String currentEmail = emailEdit.getText().toString();
            boolean showSuggestedEmailAlert = false;
            String suggestedEmail = null;
            for (String correctDomain : correctDomains) {
                String[] illegalDomain = null;

                String illegalValue = illegalDomains.get(correctDomain);
                if (illegalValue != null) {
                    illegalDomain = illegalValue.split(",");
                }

                if (illegalDomain != null && illegalDomain.length > 0) {
                    for (String anIllegalDomain : illegalDomain) {
                        if (currentEmail.contains("@")) {

                            int domainIndex = currentEmail.indexOf("@");
                            if (domainIndex < currentEmail.length() - 1) {
                                ++domainIndex;
                                if (currentEmail.substring(domainIndex).equalsIgnoreCase(anIllegalDomain)) {
                                    suggestedEmail = currentEmail.replace(currentEmail.substring(domainIndex), correctDomain);
                                    showSuggestedEmailAlert = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Leaves the outer loop as soon as the inner loop has found a suggestion, so the
                // first matching correct domain wins.
                if (showSuggestedEmailAlert) {
                    break;
                }
            }

            if (showSuggestedEmailAlert) {
                // The title removes the two-character text backslash-n from the resource string
                // rather than a newline character.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL).replace("\\n",""));
                final String finalSuggestedEmail = suggestedEmail;

                final String finalCurrentEmail = currentEmail;
                // Choosing the suggestion writes it into the field and submits straight away; the
                // field is not validated again.
                builder.setNegativeButton(String.format(RegionHelper.getString(R.string.TXT_USE_SUGGEST_EMAIL), suggestedEmail),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        emailEdit.setText(finalSuggestedEmail);
                        submitSignUp();
                    }
                });


                // The edit button only closes the dialog; the user corrects the email and taps
                // create again.
                builder.setPositiveButton(R.string.TXT_EDIT_EMAIL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setMessage(new StringBuilder(RegionHelper.getString(R.string.TXT_YOU_ENTER))
                            .append("\n")
                            .append(finalCurrentEmail)
                            .append("\n\n")
                            .append(RegionHelper.getString(R.string.TXT_DID_YOU_MEAN))
                            .append("\n")
                            .append(finalSuggestedEmail)
                            .toString());
                AlertDialog dialog = builder.create();
                dialog.show();
                // The buttons exist only once the dialog is shown, so their all-caps style is
                // switched off after show().
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);

                // Returns without submitting; signingUp is still false, so another attempt is
                // allowed.
                return;
            }
        }


        submitSignUp();
    }

    private void submitSignUp () {
        // Set before the request starts so a second tap returns early; cleared only when
        // handleSignUpResult runs.
        signingUp = true;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.freeprint_login);
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();

        // create account
        final String firstName = firstNameEdit.getEditableText().toString();
        final String lastName = lastNameEdit.getEditableText().toString();
        final String email = emailEdit.getEditableText().toString().trim();
        final String password = passwordEdit.getEditableText().toString();



        // Without an invite code both the code and the invite URL are sent as empty strings.
        String refcode = DeepLinkManager.sharedController().getInviteCode();
        String inviteTitle;
        if (TextUtils.isEmpty(refcode)) {
            refcode = "";
            inviteTitle = "";
        } else {
            inviteTitle = DeepLinkManager.sharedController().getInviteUrl();
        }

        final String finalInviteCode = refcode;
        final String finalInviteUrl = inviteTitle;

        // Created here, on the main thread, so that handleSignUpResult posts back to this thread.
        if (handler == null) {
            handler = new Handler();
        }
        AnalyticsTracker.accountSignUpSignUpRequested();
        // The account call runs on a new thread at maximum priority; both success and failure
        // callbacks go to handleSignUpResult.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Account.tryCreateAccount(email, password, firstName, lastName, finalInviteCode, finalInviteUrl,
                        new Account.AccountCallback() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                AnalyticsTracker.accountSignUpSignUpReceivedSuccessful();
                                AnalyticsTracker.updateUserProperty();
                                handleSignUpResult(jsonObject);
                            }

                            @Override
                            public void onFailure(JSONObject jsonObject) {
                                AnalyticsTracker.accountSignUpSignUpReceivedFailure();
                                handleSignUpResult(jsonObject);
                            }
                        });
            }
        });

        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Runs on the handler's thread and decides the outcome with Account.hasLogin() rather than by
     * which callback fired. Each step sits in its own try so a tracking failure does not stop the
     * keyboard hiding or the end of the login flow. The finally block clears signingUp on every
     * path.
     */
    private void handleSignUpResult(JSONObject jsonObject) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    if (Account.hasLogin()) {
                        try {
                            // create new user will clean the invite information
                            DeepLinkManager.sharedController().clearInviteData();

                            ExperimentConfig.trackUserRegisteredBySignUp();
                            ExperimentConfig.trackUserRegisteredFromAll();
                            ExperimentConfig.trackAccountCreated();

                            //upload push token
                            PushRegistrar.uploadPushTokenDirectly(getActivity());

                            AppEventTracker.trackRegistration(UserModel.RegistrationInfo.Manual);

                            AdTracker.trackRegistration(UserModel.RegistrationInfo.Manual);
                        } catch (Exception e) {
                        }

                        // hide the keyboard
                        try {
                            InputMethodManager imm = (InputMethodManager) PurpleRainApp.getLastInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(firstNameEdit.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(lastNameEdit.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            ScreenLog.s("Action", "Create Account");
                            List<String> sessionIds = new ArrayList<String>();
                            sessionIds.add("register");
                            sessionIds.add("ab");
                            // Requests merged data for the "register" and "ab" session ids after
                            // account creation.
                            MergeApiRequest.getInstance().requestMerged(true, false, sessionIds, null);


                            String accoutFirstName = Account.getAccountFirstName();
                            if (accoutFirstName != null) {
                                // Greets by first name when the account has one, otherwise with a
                                // fixed suffix.
                                ToastMessage.makeText(getActivity(), RegionHelper.getString(R.string.TXT_WELCOME) + " " + accoutFirstName + " !", Toast.LENGTH_SHORT).show();
                            } else {
                                ToastMessage.makeText(getActivity(), RegionHelper.getString(R.string.TXT_WELCOME) + "~~", Toast.LENGTH_SHORT).show();
                            }

                            Account.clearLocalInstanceInfo();

                            // A welcome dialog is shown only when the response has ref_invite_code
                            // plus a non-empty title and message; otherwise the login flow ends
                            // straight away.
                            if(jsonObject != null && !TextUtils.isEmpty(jsonObject.optString("ref_invite_code"))) {
                                String inviteTitle = jsonObject.optString("invite_code_title");
                                String inviteMessage = jsonObject.optString("invite_code_message");
                                if(!TextUtils.isEmpty(inviteTitle) && !TextUtils.isEmpty(inviteMessage)) {
                                    showWelcomeDialog(inviteTitle, inviteMessage);
                                } else {
                                    ((SigninActivity) getActivity()).finishLoginFlow();
                                }
                            } else {
                                //end login finish
                                ((SigninActivity) getActivity()).finishLoginFlow();
                            }

                        } catch (Exception e) {
                            AppLogger.sendExceptionToGA(e);
                        }
                    } else {
                        try {

                            JSONObject jsonDict = Account.getFailLoginJson();
                            if (jsonDict != null) {
                                // Error 16 offers to log in with the entered email, error 30 shows
                                // the existing-account dialog, and any other code shows the
                                // server's title (or a default title) with its message.
                                if (jsonDict.optInt("error") == 16) {
                                    showLoginPrompt(jsonDict);
                                } else if (jsonDict.optInt("error") == 30) {
                                    showExistingAccountDialog(jsonDict);
                                } else {//show alert
                                    try {
                                        String title = (jsonDict.has("title") && !TextUtils.isEmpty(jsonDict.optString("title"))) ? jsonDict.optString("title") : getResources().getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT);
                                        String message = jsonDict.optString(HttpHelper.KEY_MESSAGE);
                                        showErrorDialog(title, message);

                                    } catch (IllegalStateException ex) {
                                        AppLogger.error(ex.toString());
                                    }
                                }
                            } else if (!TextUtils.isEmpty(Account.getFailReason())) {
                                //show alert
                                showErrorDialog(getResources().getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT), Account.getFailReason());
                            }
                        } catch (IllegalStateException ex) {
                            AppLogger.error(ex.toString());
                        }
                    }

                } finally {
                    signingUp = false;
                }
            }
        });
    }



    /**
     * One-button error dialog; OK only closes it.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.TXT_OK), null)
                .create().show();
    }

    //show welcome dialog if user register with invite code
    private void showWelcomeDialog(String title, String message) {
        // Reset before showing so the next closing of this dialog ends the login flow once.
        welcomeContinued = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        continueAfterSignUp();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        continueAfterSignUp();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.TXT_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                continueAfterSignUp();
                            }
                        })
                .create().show();
    }

    /**
     * Runs at most once per welcome dialog, whichever listener fires first, then ends the login
     * flow through SigninActivity.
     */
    private void continueAfterSignUp(){
        if (welcomeContinued) {
            return;
        }
        welcomeContinued = true;
        //end login finish
        ((SigninActivity) getActivity()).finishLoginFlow();
    }

    /**
     * Uses the server's title and message; the log-in button opens page 1 with the trimmed email
     * filled in, and cancel only closes the dialog.
     */
    private void showLoginPrompt(JSONObject jsonObject) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(jsonObject.optString("title"))
                .setMessage(jsonObject.optString(HttpHelper.KEY_MESSAGE))
                .setPositiveButton(getResources().getString(R.string.str_log_in),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    SigninActivity signInActivity = (SigninActivity) activity;
                                    if (signInActivity != null) {
                                        signInActivity.showPageWithEmail(1, emailEdit.getText().toString().trim());
                                    }
                                }
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null)
                .create().show();
    }

    /**
     * isNull is true both for a missing key and for a JSON null, so either case falls back to the
     * built-in title and message; the positive button hands off to a login method on
     * SigninActivity, the negative opens page 1 with the trimmed email.
     */
    private void showExistingAccountDialog(JSONObject jsonObject) {
        if(getActivity()!= null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = jsonObject.isNull("title") ? RegionHelper.getString(R.string.TXT_ACCOUNT_EXISTS) : jsonObject.optString("title");
            String message = jsonObject.isNull(HttpHelper.KEY_MESSAGE) ? RegionHelper.getString(R.string.TXT_FACEBOOK_EXIST) : jsonObject.optString(HttpHelper.KEY_MESSAGE);
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(RegionHelper.getString(R.string.TXT_FACEBOOK_LOGIN),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((SigninActivity) getActivity()).startFacebookLogin();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.TXT_LOGIN_MANUALLY),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        SigninActivity signInActivity = (SigninActivity) activity;
                                        if (signInActivity != null) {
                                            signInActivity.showPageWithEmail(1, emailEdit.getText().toString().trim());
                                        }
                                    }
                                }
                            })
                    .create().show();
        }
    }

    /**
     * Runs the same checks and in-flight guard as the create button.
     */
    @Override
    public void submit() {
        attemptSignUp();
    }

    /**
     * One password rule from the requirement JSON: a regex the whole password must match, a title
     * shown as a tip, and whether it must pass regardless of the minimum count.
     */
    private class PasswordRule {
        private String rule;
        private String title;
        private boolean required;

        public String getRule(){
            return rule;
        }

        public String getTitle(){
            return title;
        }

        public boolean isRequired() {
            return required;
        }

        /**
         * A rule titled "Length", ignoring case, gets no tip view but still counts in validation.
         */
        public boolean isDisplayable() {
            return !"Length".equalsIgnoreCase(title);
        }

        public PasswordRule(String rule, String title, boolean required){
            this.rule = rule;
            this.title = title;
            this.required = required;
        }
    }


    @Override
    public void onResume() {
        // Creates a dialog without showing it when none exists.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Dismisses a visible progress dialog, stops the password timer and removes the keyboard
        // listener so none of them act on a view that is being destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        cancelUpdate();

        if (scrollView != null && keyboardListener != null) {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            keyboardListener = null;
        }

        super.onDestroyView();
    }

    /**
     * Removes emoji from the watched field in onTextChanged and keeps the cursor near the edit.
     */
    class EmojiStripWatcher implements TextWatcher {
        EditText editText;
        public EmojiStripWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String formated = LegacyUtils.removeEmoji(s.toString());
            // Number of characters removed, used to shift the cursor back.
            int changedCount = s.toString().length() - formated.length();

            if (!formated.equals(s.toString())) {
                // The watcher removes itself before setText so its own change does not run it
                // again; other watchers on the field still run.
                editText.removeTextChangedListener(this);
                editText.setText(formated);
                // For example, typing a two-character emoji after "ab" gives start 2 and count 2;
                // two characters are removed, so the cursor lands at 2 + 2 - 2 = 2, and is clamped
                // to the new length if that is shorter.
                int position = (start + count) - changedCount;
                if (position >= formated.length()) {
                    position = formated.length();
                }
                editText.setSelection(position);
                editText.addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
