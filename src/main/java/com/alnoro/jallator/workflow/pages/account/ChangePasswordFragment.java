/*
 * Shows the signed-in user's profile fields, checks them on the device and sends changes to the
 * server. onResume clears the inputs, refills them from Account and refreshes the
 * email-verification notice through updateVerifyState. The Change button runs submitChanges, which
 * shows the collected errors, calls changeAccount directly, or first asks for the current password
 * through showPasswordDialog. changeAccount and the resend-verification handler each open the
 * progress dialog kept in progressDialog and dismiss it in the server callback before showing any
 * message. Every input also carries an EmojiTextWatcher that strips emoji while the user types.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.InputSanitizer;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.MergeApiRequest;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Account settings screen: edits name, email, phone, password and invite code, and can resend the
 * email verification. Every dialog here is built on the hosting activity, taken in onCreate.
 */
public class ChangePasswordFragment extends FBYBaseFragment {
    private static final String TAG = "ChangePasswordFragment";

    /**
     * Set by newInstacne, then replaced in onCreate by the attached activity; every AlertDialog
     * and ProgressDialog here is built on it, so it must be set before any click handler runs.
     */
    private Context context;
    /**
     * Only read in onDestroy, which cancels it when it holds a task.
     */
    private AsyncTask<String, Void, JSONObject> asyncTask = null;

    /**
     * Only one reference is kept: showProgress overwrites it and dismissProgress sets it back to
     * null after dismissing.
     */
    private ProgressDialog progressDialog;

    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText oldPasswordInput;
    /**
     * Old-password text captured by submitChanges and passed on to changeAccount or
     * showPasswordDialog.
     */
    private String password;
    /**
     * Trimmed email captured by submitChanges on each submit.
     */
    private String email;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private EditText inviteCodeInput;
    private TextView titleText;
    private Button resendButton;
    private Button changeButton;

    /**
     * onCreate replaces the given context with the activity the fragment is attached to, so a
     * fragment the system recreates through the default constructor has one too.
     */
    public static ChangePasswordFragment newInstacne(Context context) {
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        changePasswordFragment.context = context;
        return changePasswordFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the host would not call onCreateOptionsMenu, and the Log out item would not
        // appear.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.activity_changepassword, container, false);

        // The layout's own action bar is hidden; the log-out entry comes from the host's options
        // menu instead.
        v.findViewById(R.id.actionbar).setVisibility(View.GONE);

        v.findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitChanges();
            }
        });

        firstNameInput = (EditText) v.findViewById(R.id.accountsetting_firstname);
        // setFilters replaces the whole filter array, so this angle-bracket filter is the only
        // InputFilter left on the name fields.
        firstNameInput.setFilters(new InputFilter[] {new InputSanitizer.AngleBracketFilter()});
        lastNameInput = (EditText) v.findViewById(R.id.accountsetting_lastname);
        lastNameInput.setFilters(new InputFilter[] {new InputSanitizer.AngleBracketFilter()});

        emailInput = (EditText) v.findViewById(R.id.accountsetting_edtEmail);
        phoneInput = (EditText) v.findViewById(R.id.accountsetting_phonenumber);
        oldPasswordInput = (EditText) v.findViewById(R.id.accountsetting_edtOldPass);
        newPasswordInput = (EditText) v.findViewById(R.id.accountsetting_edtNewPass);
        confirmPasswordInput = (EditText) v.findViewById(R.id.accountsetting_edtConfirmNewPass);
        inviteCodeInput = (EditText) v.findViewById(R.id.edtInviteCode);
        titleText = v.findViewById(R.id.update_address_notice_title);
        resendButton = v.findViewById(R.id.btnResendEmail);
        changeButton = v.findViewById(R.id.btnChange);

        // The three password fields take the email field's typeface, so all inputs render in the
        // same font.
        oldPasswordInput.setTypeface(emailInput.getTypeface());
        newPasswordInput.setTypeface(emailInput.getTypeface());
        confirmPasswordInput.setTypeface(emailInput.getTypeface());

        // Add the TextWatcher to sanitize the input from Emojis
        firstNameInput.addTextChangedListener(new EmojiTextWatcher(firstNameInput));
        // Each field gets its own watcher because the watcher rewrites the EditText it holds.
        lastNameInput.addTextChangedListener(new EmojiTextWatcher(lastNameInput));
        emailInput.addTextChangedListener(new EmojiTextWatcher(emailInput));
        phoneInput.addTextChangedListener(new EmojiTextWatcher(phoneInput));
        oldPasswordInput.addTextChangedListener(new EmojiTextWatcher(oldPasswordInput));
        newPasswordInput.addTextChangedListener(new EmojiTextWatcher(newPasswordInput));
        confirmPasswordInput.addTextChangedListener(new EmojiTextWatcher(confirmPasswordInput));
        inviteCodeInput.addTextChangedListener(new EmojiTextWatcher(inviteCodeInput));
        // Help dialog with a single OK button; the null listener only closes it.
        v.findViewById(R.id.btnInviteCodeHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(
                    context.getResources().getString(R.string.str_invite_code_help_title));
                builder.setPositiveButton(R.string.TXT_OK, null);
                builder.setMessage(
                    context.getResources().getString(R.string.str_invite_code_help_msg));
                builder.create().show();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // The resend path validates the trimmed email first; an invalid email shows an
                // error dialog and sends no request.
                String email = emailInput.getText().toString().trim();
                boolean validEmail = DeviceUtils.isValidEmail(email);
                String msgError = "";
                if (!validEmail) {
                    msgError += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
                }
                if (!msgError.isEmpty()) {
                    builder.setMessage(msgError);
                    builder.create().show();
                    return;
                }
                // Both callbacks below dismiss this progress dialog before doing anything else.
                showProgress(R.string.TXT_PAYPAL_SUBMITTING, R.string.TXT_GETTING_HISTORY_MSG);
                ServerApi.getsInstance().resendEmailVerification(email, new ServerApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        dismissProgress();
                        String message = response.optString(HttpHelper.KEY_MESSAGE);
                        // A response without a non-empty message ends the callback silently, after
                        // the progress dialog is gone.
                        if (response == null || TextUtils.isEmpty(message)) {
                            return;
                        }
                        // The title comes from the "title" key; showMessage leaves the title off
                        // when it is empty.
                        showMessage(response.optString("title"), message);
                    }

                    @Override
                    public void onError(JSONObject errObj) {
                        dismissProgress();
                        String message = errObj.optString(HttpHelper.KEY_MESSAGE);
                        if (errObj == null || TextUtils.isEmpty(message)) {
                            return;
                        }
                        showMessage(errObj.optString("title"), message);
                    }
                });
            }
        });
        return v;
    }

    /**
     * The title resource id goes straight to setTitle, while the message is resolved through
     * RegionHelper.
     */
    private void showProgress(int title, int msg) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(RegionHelper.getString(msg));
        progressDialog.show();
    }

    private void dismissProgress() {
        // Does nothing when no dialog is showing, so calling it twice is harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Used when the email was changed and no old password was typed. The work happens in the
     * dismiss listener, so pressing OK, going back or tapping outside all attempt the request. A
     * non-empty typed password calls changeAccount; an empty one only shows the "input password"
     * message and sends nothing.
     */
    private void showPasswordDialog(final String email, final String oldPassword, final String newPassword, final String firstName, final String lastName,
                                    final String phone, final String inviteCode) {
        AlertDialog.Builder dialog = new
                AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_input_password, null);
        final EditText passwordInput = (EditText) dialogView.findViewById(R.id.accountsetting_edtOldPass);
        // OK only dismisses; the dismiss listener below decides what to send.
        dialog.setView(dialogView).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (passwordInput == null) {
                    return;
                }
                if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
                    // With no new password, the typed password is sent as both old and new, so
                    // only the profile fields change. Example: email edited, "abc12345" typed,
                    // giving changeAccount(email, "abc12345", "abc12345", ...).
                    if (TextUtils.isEmpty(newPassword)) {
                        changeAccount(email, passwordInput.getText().toString(), passwordInput.getText().toString(), firstName,
                                lastName, phone, inviteCode);
                    } else {
                        changeAccount(email, passwordInput.getText().toString(), newPassword, firstName, lastName, phone, inviteCode);
                    }
                } else {
                    showMessage(null, getString(R.string.TXT_INPUT_PASSWORD));
                }
            }
        }).create().show();
    }

    /**
     * The title is fixed; the message is the list of "\r\n"-ended lines built by submitChanges.
     */
    private void showError(String message) {
        (new AlertDialog.Builder(context))
                .setTitle(R.string.DLG_TITLE_UNABLE_CHANGE_PASSWORD).setMessage(message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    private void changeAccount(final String email, final String oldPassword, final String newPassword, String firstName, String lastName,
                               String phone, String inviteCode) {
        showProgress(R.string.DLG_TITLE_CHANGING, R.string.TXT_GETTING_HISTORY_MSG);
        // An empty new password is replaced by the old one, so the server always receives a
        // new-password value.
        ServerApi.getsInstance().changeAccountInfo(email, oldPassword, TextUtils.isEmpty(newPassword) ? oldPassword : newPassword,
                firstName, lastName, phone, inviteCode,
                new ServerApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        dismissProgress();
                        String message = "";
                        // Falls back to the local success text when the server sends no message,
                        // so a success always shows a dialog.
                        if (response.has(HttpHelper.KEY_MESSAGE) && !TextUtils.isEmpty(response.optString(HttpHelper.KEY_MESSAGE))) {
                            message = response.optString(HttpHelper.KEY_MESSAGE);
                        } else {
                            message = RegionHelper.getString(R.string.TXT_UPDAATED_USER_PASSWORD);
                        }
                        // The response is applied to the in-memory Account and then saved, before
                        // updateVerifyState reads the email status back from Account.
                        Account.updateAccountInfo(response);
                        Account.saveAccountInfo(response);
                        if (response != null && !TextUtils.isEmpty(message)) {
                            showMessage(response.optString("title"), message);
                        }
                        try {
                            // The password fields are cleared after success; any exception is
                            // swallowed so updateVerifyState still runs.
                            clearPasswordFields();
                        } catch (Exception e) {
                        }
                        // An email change can change the email status, so the notice and the
                        // Change button are refreshed.
                        updateVerifyState();
                    }

                    @Override
                    public void onError(JSONObject errObj) {
                        dismissProgress();
                        // An error without a message only dismisses the progress dialog and shows
                        // nothing.
                        if (errObj == null || TextUtils.isEmpty(errObj.optString(HttpHelper.KEY_MESSAGE))) {
                            return;
                        }
                        showMessage(errObj.optString("title"), errObj.optString(HttpHelper.KEY_MESSAGE));
                    }
                });
    }

    /**
     * Runs every check and appends each failure as its own line ending in "\r\n", so the user sees
     * all problems at once. Example: an invalid email and an empty last name produce a two-line
     * message.
     */
    private void submitChanges() {
        email = emailInput.getText().toString().trim();
        boolean validEmail = DeviceUtils.isValidEmail(email);
        String msgError = "";
        if (!validEmail) {
            msgError += RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL) + "\r\n";
        }
        String firstName = firstNameInput.getText().toString();
        if (firstName.length() < 1) {
            msgError = msgError + RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_FN)
                    + "\r\n";
        }
        String lastName = lastNameInput.getText().toString();
        if (lastName.length() < 1) {
            msgError = msgError + RegionHelper.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_LN)
                    + "\r\n";
        }
        String phone = phoneInput.getText().toString();
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        // Kept in the field as well as the local variable; it is what gets forwarded below.
        password = oldPassword;
        // Password rules apply only when the old or the new password field has text; with both
        // empty this is a profile-only update.
        if (!oldPassword.isEmpty() || !newPassword.isEmpty()) {
            if (!Account.isValidPassword(oldPassword)) {
                msgError = msgError +
                        RegionHelper.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_CPIC) + "\r\n";
            }
            if (!Account.isValidPassword(newPassword)) {
                msgError = msgError +
                        RegionHelper.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_NPLC) + "\r\n";
            }
        }
        // Runs even with empty passwords: "" against "" passes, but text typed only in the confirm
        // field fails.
        if (newPassword.compareTo(confirmPassword) != 0) {
            msgError = msgError + RegionHelper.getString(R.string.DLG_TEXT_UNABLE_CHANGE_PASSWORD_PNM)
                    + "\r\n";
        }
        String inviteCode = inviteCodeInput.getText().toString();
        // Any error stops here. Otherwise the change is sent directly when the email matches
        // Account.getEmail() exactly (case-sensitive) or an old password was typed; if not, the
        // current password is asked for first.
        if (!TextUtils.isEmpty(msgError)) {
            showError(msgError);
        } else if ((Account.getEmail().compareTo(email) == 0) || !TextUtils.isEmpty(oldPassword)) {
            changeAccount(email, password, newPassword, firstName, lastName, phone, inviteCode);
        } else {
            showPasswordDialog(email, password, newPassword, firstName, lastName, phone, inviteCode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing first drops stale text, including passwords and the invite code, which is never
        // refilled.
        clearFields();

        if (Account.hasLogin()) {
            firstNameInput.setText(Account.getAccountFirstName());
            lastNameInput.setText(Account.getAccountLastName());
            emailInput.setText(Account.getEmail());
            phoneInput.setText(Account.getAccountPhoneNumber());
        }
        // Runs after the setText calls above; the email watcher's afterTextChanged would otherwise
        // reset the status-1 tint.
        updateVerifyState();
    }

    /**
     * Email status 1 shows the verify notice and tints the email. Status 2 shows the "email sent"
     * notice and the resend button, and disables saving. Any other status hides both. When logged
     * out, or when an answer arrives after the page was left, nothing is changed.
     */
    private void updateVerifyState() {
        if (Account.hasLogin() && isAdded()) {
            // Re-enabled first so that only the status-2 branch leaves it disabled.
            changeButton.setEnabled(true);
            if (Account.getEmailStatus() == 1) {
                titleText.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.GONE);
                titleText.setText(R.string.TXT_ACCOUNT_VERIFY_TITLE);
                // The tint lasts until the user edits the email, when
                // EmojiTextWatcher.afterTextChanged restores the normal colour.
                emailInput.setTextColor(getResources().getColor(R.color.update_address_missing_color));
            } else if (Account.getEmailStatus() == 2) {
                titleText.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.VISIBLE);
                changeButton.setEnabled(false);
                titleText.setText(getString(R.string.TXT_ACCOUNT_VERIFY_TITLE_EMAIL_SENT, Account.getEmail()));
            } else {
                resendButton.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A failure while cancelling is logged, and super.onDestroy still runs.
        try {
            if (asyncTask != null) {
                asyncTask.cancel(true);
            }
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }

        super.onDestroy();
    }

    @Override
    protected void release() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces whatever newInstacne stored with the activity the fragment is now attached to.
        context = getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops the host's items and adds one whose item id is the string resource id itself,
        // which onOptionsItemSelected matches on.
        menu.clear();
        menu.add(0, R.string.TXT_LOG_OUT, 0, RegionHelper.getString(R.string.TXT_LOG_OUT));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.TXT_LOG_OUT) {
            ScreenLog.debug(TAG, "onOptionsItemSelected: ");
            // After logout a merged refresh is requested for three named sections, back navigation
            // runs, and a StartActivity host is sent home.
            Account.logoutByUser();
            List<String> sectionHwList = new ArrayList<>();
            sectionHwList.add("ab");
            sectionHwList.add("register");
            sectionHwList.add("preferences");
            MergeApiRequest.getInstance().requestMerged(true, false, sectionHwList, null);
            PurpleRainApp.getLastInstance().handleBackNavigation(
                    PurpleRainApp.BackNavigationAction.Default);
            if (getActivity() != null && (getActivity() instanceof StartActivity)) {
                ((StartActivity) getActivity()).returnToHome();
            }
            return true;
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void clearFields() {
        firstNameInput.setText("");
        lastNameInput.setText("");
        emailInput.setText("");
        phoneInput.setText("");
        inviteCodeInput.setText("");
        // Shared with the success path of changeAccount, which clears only the passwords.
        clearPasswordFields();
    }

    private void clearPasswordFields() {
        oldPasswordInput.setText("");
        newPasswordInput.setText("");
        confirmPasswordInput.setText("");
    }

    /**
     * The title is optional. Any exception while building or showing the dialog goes to
     * AppLogger.sendExceptionToGA instead of propagating.
     */
    private void showMessage(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            builder.setMessage(message)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    // Text watcher to sanitize the string from Emojis
    class EmojiTextWatcher implements TextWatcher {
        // The watched EditText
        EditText editText;

        public EmojiTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The listener is removed around setText so the rewrite does not call this method
            // again, and is then re-added.
            String resultText = LegacyUtils.removeEmoji(s.toString());
            int removedEmojiCount = s.toString().length() - resultText.length();
            if (!resultText.equals(s.toString())) {
                editText.removeTextChangedListener(this);
                editText.setText(resultText);
                // Calc the change of the index
                int newPosIdx = start + count - removedEmojiCount;
                editText.setSelection(newPosIdx >= resultText.length() ? resultText.length() : newPosIdx);
                editText.addTextChangedListener(this); // re-bind
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reset the email text color once it is edited
            if (editText == emailInput && emailInput != null) {
                // Restores the normal colour by copying the first-name field's colour list,
                // undoing the tint set in updateVerifyState.
                emailInput.setTextColor(firstNameInput.getTextColors());
            }
        }
    }
}
