/*
 * Shows a dialog that either applies a promo code to the shared Cart or removes the current one,
 * depending on the hasPromoCode argument. onCreate reads the order summary and that flag from the
 * fragment arguments. onCreateView sets the info text, input field and button label to match the
 * mode. Both the keyboard send action and the button call applyOrRemovePromo, which updates the
 * Cart, notifies the listener if one is set, and dismisses the dialog.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.zalrolix.fptiles.ww.R;

public class PromoCodeDialog extends DialogFragment {
	/**
	 * Set by the caller. While it is null, only the Cart changes.
	 */
	public PromoCodeListener listener = null;

	protected EditText promoCodeField;
	protected TextView infoText;
	protected CartOrderInfo orderSummary;
	protected boolean hasPromoCode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If reading the arguments fails, the error is logged and the dialog still opens.
		// hasPromoCode then stays false, so it opens in apply mode.
		try {
			Bundle bundle = getArguments();
			orderSummary = (CartOrderInfo) bundle.getSerializable("OrderSummary");
			hasPromoCode = bundle.getBoolean("hasPromoCode");
		} catch (Exception ex) {
			AppLogger.sendExceptionToGA(ex);
		}

		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_NoActionBar);
		// Keeps the soft keyboard hidden when the dialog first appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_promo_code, container, false);

		infoText = (TextView)v.findViewById(R.id.editText1);

		promoCodeField = (EditText)v.findViewById(R.id.text_promo_code);
		// In remove mode the field is both disabled and, further down, hidden.
		promoCodeField.setEnabled(!hasPromoCode);

		if (RegionHelper.isIT()) {  // hack reduce hint size
			setHintTextSize(promoCodeField, getString(R.string.promo_code_hint_final), 15);
		}
		promoCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the send action applies the code. Other actions return false so the default
				// handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					applyOrRemovePromo();
					handled = true;
				}
				return handled;
			}
		});

		if (hasPromoCode) {
			// Remove mode shows the code currently held by the Cart in the info text.
			infoText.setText(getString(R.string.TXT_REMOVECODE, Cart.getInstance().getPromoCode()));
			promoCodeField.setVisibility(View.GONE);

		} else {
			infoText.setText(R.string.promo_code);
			promoCodeField.setVisibility(View.VISIBLE);
		}

		AppCompatButton btnApp = (AppCompatButton)v.findViewById(R.id.btnEnterPromoCode);
		if (null != btnApp) {

			if (!hasPromoCode) {
				btnApp.setText(R.string.apply);
			} else {
				btnApp.setText(R.string.str_remove);
			}

			btnApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyOrRemovePromo();
				}
			});
		}
		
		AppCompatButton btnCancel = (AppCompatButton)v.findViewById(R.id.btnCancel);
		if (null != btnCancel) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		return v;
	}
	
	/**
	 * Spans the whole hint with an AbsoluteSizeSpan. The true flag measures size in dip, so 15
	 * means 15 dp. Wrapping the result in SpannedString keeps the span when it is set as the hint.
	 */
	public static void setHintTextSize(EditText editText, String hint, int size) {
		SpannableString hintText = new SpannableString(hint);
		AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(size, true);
		hintText.setSpan(sizeSpan, 0, hintText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		editText.setHint(new SpannedString(hintText));
	}

	public void applyOrRemovePromo() {
		// Remove mode clears the code by setting an empty string. Apply mode trims the input, so "
		// SAVE10 " becomes "SAVE10", and blank input changes nothing. Only apply mode hides the
		// keyboard.
		if (hasPromoCode) {
			Cart.getInstance().setPromoCode("");
			if (listener != null) {
				listener.onStateChanged(false);
			}
		} else {
			String code = promoCodeField.getEditableText().toString().trim();
			if (!code.isEmpty()) {
				Cart.getInstance().setPromoCode(code);
				InputMethodManager imm= (InputMethodManager)PurpleRainApp.getLastInstance().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(promoCodeField.getWindowToken(), 0);
				if (listener != null) {
					listener.onStateChanged(false);
				}
			}
		}
		// Dismisses on every path, so a blank apply closes the dialog without changing the Cart.
		dismiss();
	}

}
