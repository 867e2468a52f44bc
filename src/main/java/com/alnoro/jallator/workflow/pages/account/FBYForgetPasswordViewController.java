/*
 * Screen that requests a password reset for an email address. onCreate sets up the toolbar, the
 * email field and the reset button. The field enables text input on first touch, shows a clear
 * icon while it has text, and submits on the Send key. The Send key and the reset button both call
 * resetPassword. resetPassword checks the address locally, shows a progress dialog and calls
 * Account.tryResetPassword. On success it shows the server's message and leaves the screen; on
 * failure it shows an ErrorDialogFragment whose OK press returns through onDismissRequested.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONObject;

/**
 * Implementing the listener lets ErrorDialogFragment's attach-time cast succeed when the failure
 * dialog is shown from here.
 */
public class FBYForgetPasswordViewController extends FBYActivity implements ErrorDialogFragment.DialogActionListener {
    private EditText emailField;
    private Button resetButton;
    private ProgressDialog progressDialog;
    /**
     * Drawn at the right end of emailField while it has text; its intrinsic width also sets the
     * width of the tap zone that clears the field.
     */
    private Drawable clearIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fbyforgetpassword_activity);
        initToolbar(R.id.forgetpasswordbar);
        setupEmailField();
        setupResetButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Account-ForgetPassword");
    }

    private void setupResetButton() {
        // Only wires the reset button to resetPassword.
        resetButton = (Button) findViewById(R.id.forgetpassword_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    private void setupEmailField() {
        ActivityNavigator.CommonSetActionbarIcon(this);

        TextView tView = (TextView) findViewById(R.id.toolbar_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (tView != null) {
                tView.setText(R.string.forget_password);
            }
        }
        emailField = (EditText) findViewById(R.id.forgetpassword_email);
        if (emailField == null){
            return;
        }
        // With TYPE_NULL no keyboard opens until the first touch switches the field to a text
        // input type.
        emailField.setInputType(InputType.TYPE_NULL);

        clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        // Bounds must be set by hand because setCompoundDrawables, unlike the WithIntrinsicBounds
        // variant, draws the drawable at its current bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // The field starts without the icon; the TextWatcher below adds it once the field has
        // text.
        emailField.setCompoundDrawables(null, null, null, null);

        if (emailField == null){
            return;
        }
        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch re-enables text input; the listener always returns false, so
                // EditText still handles focus and the cursor itself.
                emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
                // Index 2 is the right-hand drawable; when it is absent there is no clear zone to
                // test.
                if (emailField.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // Tapping the clear icon at the right edge empties the field
                if (event.getX() > emailField.getWidth() - emailField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                    emailField.setText("");
                    emailField.setCompoundDrawables(null, null, null, null);
                }
                return false;
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The listener reads the field instead of s; empty text removes the icon, which
                // also turns off the clear zone in the touch listener.
                boolean isEmpty = emailField.getText().toString().equals("");
                emailField.setCompoundDrawables(null, null, isEmpty ? null : clearIcon, null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Send IME action submits. Returning true consumes it, and other actions
                // fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    resetPassword();
                    return true;
                }
                return false;
            }
        });
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Each configuration change re-requests portrait; any exception from either call is
            // only logged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } catch (Exception ex) {
            AppLogger.error(ex.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        // Returns true for every item, including ids it does not handle.
        return true;
    }

    private void resetPassword() {
        // Trimming means an address typed with surrounding spaces still passes validation and is
        // sent without them.
        final String email = emailField.getText().toString().trim();
        // An invalid address shows a plain alert whose OK only closes it, and the method returns
        // before any progress dialog or request.
        if (!DeviceUtils.isValidEmail(email)) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.DLG_TITLE_CART_ERROR);
                builder.setMessage(RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL)).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            catch(Exception e) { }
            return;
        }

        // Kept in a field so hideProgress can dismiss it from whichever callback runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(RegionHelper.getString(R.string.forget_password_reset) + "...");
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
        Account.tryResetPassword(email, new Account.AccountCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    hideProgress();
                    // The toast text is the message field of the response JSON.
                    ToastMessage.makeText(FBYForgetPasswordViewController.this, data.optString(HttpHelper.KEY_MESSAGE), 1).show();
                    // Both calls close the screen; any exception in this block is reported and
                    // logged instead of propagating out of the callback.
                    onBackPressed();
                    finish();
                } catch (Exception e) {
                    AppLogger.sendExceptionToGA(e);
                    ScreenLog.error("error", "onSuccess: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(JSONObject data) {
                hideProgress();
                // The dialog text comes from Account.getFailReason rather than from the failure
                // JSON; its OK press comes back to onDismissRequested.
                ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance(Account.getFailReason());
                newFragment.show(getSupportFragmentManager(), "ErrorDialogFragment");
            }
        });
    }

    private void hideProgress() {
        // Once the activity is finishing, the dialog is left alone and the field is not cleared.
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field makes a second call a no-op.
            progressDialog = null;
        }
    }

    @Override
    public void onDismissRequested(DialogFragment f) {
        // The host closes the dialog here because the fragment's OK button only reports the press.
        f.dismiss();
    }
}
