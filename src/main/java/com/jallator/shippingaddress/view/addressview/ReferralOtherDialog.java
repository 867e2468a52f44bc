/*
 * A dialog fragment that lets the current user type a free-text referral and stores it in
 * SecurePreferences under "referralOther_" plus the user's email. onCreateView loads any stored
 * value into the input. OK and the keyboard's send action both save and dismiss, while Cancel
 * dismisses without saving. Every dismissal hides the soft keyboard and then calls the listener
 * set through setDismissListener.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.ResourceIds;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;

public class ReferralOtherDialog extends DialogFragment {

    private EditText referralInput;
    /**
     * Optional callback run after this dialog's own dismiss handling; null means there is none.
     */
    private DialogInterface.OnDismissListener dismissListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // No title bar; the dialog's look comes from the app's dialog theme.
        setStyle(STYLE_NO_TITLE, ResourceIds.style.dialogTheme);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState){
        View contentView = inflater.inflate(ResourceIds.layout.referralOtherDialog, container, false);
        referralInput = (EditText) contentView.findViewById(ResourceIds.id.referralInput);
        referralInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the send action is handled; returning false for any other action leaves it
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    saveReferral();
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        
        // The key is per user, so each account sees only its own saved referral; a missing or
        // empty value leaves the input as laid out.
        String referral = SecurePreferences.instance().getString("referralOther_" + CurrentUser.getUserEmail(), (String) null);
        if(!TextUtils.isEmpty(referral)){
            referralInput.setText(referral);
        }
        
        AppCompatButton okButton = (AppCompatButton) contentView.findViewById(ResourceIds.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveReferral();
                dismiss();
            }
        });
        
        AppCompatButton cancelButton = (AppCompatButton) contentView.findViewById(ResourceIds.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return contentView;
    }
    
    /**
     * Stores the typed text as is, without trimming; an empty field stores null, e.g. clearing a
     * saved "friend" and pressing OK replaces it with null.
     */
    private void saveReferral(){
        String referralInputText = referralInput.getEditableText().toString();
        if(!TextUtils.isEmpty(referralInputText)){
            SecurePreferences.instance().putString("referralOther_" + CurrentUser.getUserEmail(), referralInputText);
        } else {
            SecurePreferences.instance().putString("referralOther_" + CurrentUser.getUserEmail(), null);
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialogInterface){
        super.onDismiss(dialogInterface);
        // Runs after the fragment's own dismiss handling and closes the keyboard the input may
        // have opened.
        StatusBarUtils.Keyboard.hideSoftKeyboard(getContext(),referralInput);
        // Copied to a local before the null check and the call.
        DialogInterface.OnDismissListener listener = dismissListener;
        if(listener != null){
            listener.onDismiss(dialogInterface);
        }
    }
    
    public void setDismissListener(DialogInterface.OnDismissListener onDismissListener){
        dismissListener = onDismissListener;
    }
}
