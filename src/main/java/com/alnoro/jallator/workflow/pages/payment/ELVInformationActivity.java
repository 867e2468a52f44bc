/*
 * Collects ELV bank details in a form, pre-fills the form from stored account data when that data
 * validates, and starts an ELV checkout through CheckoutFactory. onCreate reads the order summary,
 * cart type, order id, checkout type and policy flag from the intent. initViews then binds the
 * fields and loads the stored details into elvInfo. On the first resume, onResume writes those
 * details into the fields and then attaches clear icons and text watchers. The first edit of a
 * pre-filled form wipes every field. The pay button is disabled during a submission and re-enabled
 * on validation errors, checkout exceptions, cancellation, finish or retry, and network updates
 * also toggle it.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONObject;

public class ELVInformationActivity extends BasePaymentActivity {

	public static String ELV_TAG = "ELVINFORMATION";

	public static String ACCOUNT_HOLDER_NAME_EXTRA = "elv_account_holder_name";
	public static String BANK_ACCOUNT_NUMBER_EXTRA = "elv_bank_account_number";
	public static String BANK_NAME_EXTRA = "elv_bank_name";
	public static String BANK_LOCATION_ID_EXTRA = "elv_bank_location_id";
	public static String BANK_LOCATION_EXTRA = "elv_bank_location";

	/**
	 * Holds values across loading, pre-fill and submission. submitElv overwrites each field from
	 * the form before validating.
	 */
	private ElvPaymentInfo elvInfo = new ElvPaymentInfo();

	private Drawable clearIcon;
	private EditText accountHolderField = null;
	private EditText accountNumberField = null;
	private EditText accountNumberConfirmField = null;
	private EditText bankNameField = null;
	private EditText bankLocationIdField = null;
	private EditText bankLocationField = null;

	/**
	 * Makes clearFields run at most once per activity, so later edits never wipe the form again.
	 */
	private boolean fieldsCleared = false;
	/**
	 * True only while the stored details validated and no field has been edited yet. The same flag
	 * is passed to validate on submit.
	 */
	private boolean prefilled = false;
	private boolean policyAccepted = false;
	/**
	 * After the first onResume, later resumes skip pre-filling, so text the user typed is not
	 * overwritten.
	 */
	private boolean watchersAttached = false;

	/**
	 * Passed to processPaymentResult when a payment succeeds.
	 */
	private CheckoutFactory.PaymentMethod paymentMethod2 = CheckoutFactory.PaymentMethod.ELV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elv_details);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Setting the class loader lets getSerializable rebuild the app's own classes, such as
		// CartOrderInfo and the CheckoutFactory enums.
		bundle.setClassLoader(getClass().getClassLoader());
		if (intent != null) {
			Serializable ser = bundle.getSerializable("OrderSummary");
			// Each value is assigned only when present, so a missing extra leaves its field
			// unchanged.
			if (ser != null) {
				orderSummary = (CartOrderInfo) ser;
			}
			policyAccepted = bundle.getBoolean("policy_accepted", false);
			ser = bundle.getSerializable("INTENT_PARAM_PRODUCT");
			if (ser != null) {
				cartType = (CheckoutFactory.CartType) ser;
			}
			originalOrderId = bundle.getString("INTENT_PARAM_ORDER_ID");

			ser = bundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
			if (ser != null) {
				paymentFlow = (CheckoutFactory.CheckoutType) ser;
			}
		}

		initViews();
	}

	private void initViews() {
		ActivityNavigator.CommonSetActionbarIcon(ELVInformationActivity.this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.title_activity_elv);

		accountHolderField = (EditText) findViewById(R.id.elv_account_holder_name);
		accountNumberField = (EditText) findViewById(R.id.elv_bank_account_number);
		accountNumberConfirmField = (EditText) findViewById(R.id.elv_bank_account_number2);

		bankNameField = (EditText) findViewById(R.id.elv_bank_name);
		bankLocationIdField = (EditText) findViewById(R.id.elv_bank_location_id);
		bankLocationField = (EditText) findViewById(R.id.elv_bank_location);

		RelativeLayout cardBtn = (RelativeLayout) findViewById(R.id.btnCreditCardPay);
		if (cardBtn != null) {
			cardBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is disabled before submitting so a second tap cannot start
					// another checkout.
					ELVInformationActivity.this.findViewById(R.id.btnCreditCardPay).setEnabled(false);
					submitElv();
				}
			});
		}

		this.prefilled = false;
		// Pre-fill is attempted only when developer preferences are ready and the account returns
		// stored ELV details.
		if (DeveloperPreferences.isReady()) {
			HashMap<String, String> elvInfo = Account.getELVInforamtions();
			if (elvInfo != null) {
				if (this.elvInfo == null) {
					this.elvInfo = new ElvPaymentInfo();
				}
				this.elvInfo.accountHolderName = elvInfo.get("accountHolderName");
				this.elvInfo.bankAccountNumber = elvInfo.get("accountNumber");
				this.elvInfo.bankName = elvInfo.get("bankName");
				this.elvInfo.bankLocationId = elvInfo.get("bankLocationId");
				this.elvInfo.bankLocation = elvInfo.get("bankLocation");
				this.elvInfo.rechargeAgreementId = elvInfo.get("recharge_agreement_id");

				// validate returns 0 for valid data and otherwise a string resource id. Only a 0
				// result marks the form pre-filled. While pre-filled, the location id field
				// accepts up to 40 characters, and clearFields later narrows this to 8.
				this.prefilled = this.elvInfo.validate(true) == 0 ? true : false;
				if (this.prefilled) {
					InputFilter[] filters = new InputFilter[1];
					filters[0] = new InputFilter.LengthFilter(40);
					bankLocationIdField.setFilters(filters);
				}
			}
		}

	}

	/**
	 * Sets the input type, shows a clear icon on the right while the field has text, and empties
	 * the field on a tap inside that icon's width. For example, with a 48 px icon, a 400 px field
	 * and 16 px right padding, an ACTION_UP at x above 336 clears it.
	 */
	private void setupClearableField(final EditText field, int inputType) {
		field.setInputType(inputType);
		// Every call replaces the shared clearIcon, and the listeners read it at event time, so
		// all fields use the drawable created last.
		clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		// Fields start with no icon, even when pre-filled. The watcher adds the icon after the
		// first change.
		field.setCompoundDrawables(null, null, null, null);
		field.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (field.getCompoundDrawables()[2] == null) {
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				float clearIconEdgeWidth = clearIcon.getIntrinsicWidth();
				if (event.getX() > field.getWidth() - field.getPaddingRight() - clearIconEdgeWidth) {
					field.setText("");
					field.setCompoundDrawables(null, null, null, null);
				}
				// Returning false lets the EditText handle the touch normally, so focus and the
				// cursor still work.
				return false;
			}
		});

		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Any change while pre-filled wipes the whole form. The setText calls inside
				// clearFields re-enter this watcher while prefilled is still true, and
				// fieldsCleared stops that second run.
				if (prefilled) {
					clearFields();
					prefilled = false;
				}
				boolean isEmpty = field.getText().toString().equals("");
				field.setCompoundDrawables(null, null, isEmpty ? null : clearIcon, null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	@Override
	protected void onResume() {
		try {
			// Runs only on the first resume. A null or empty stored value leaves its field
			// untouched, and the confirmation field receives the same account number.
			if (this.prefilled && !this.watchersAttached) {
				if ((this.elvInfo.accountHolderName != null) && (!this.elvInfo.accountHolderName.isEmpty())) {
					if (accountHolderField != null) {
						accountHolderField.setText(this.elvInfo.accountHolderName);
					}
				}

				if ((this.elvInfo.bankAccountNumber != null) && (!this.elvInfo.bankAccountNumber.isEmpty())) {
					if (accountNumberField != null) {
						accountNumberField.setText(this.elvInfo.bankAccountNumber);
					}
				}
				if ((this.elvInfo.bankAccountNumber != null) && (!this.elvInfo.bankAccountNumber.isEmpty())) {
					if (accountNumberConfirmField != null) {
						accountNumberConfirmField.setText(this.elvInfo.bankAccountNumber);
					}
				}

				if ((this.elvInfo.bankName != null) && (!this.elvInfo.bankName.isEmpty())) {
					if (bankNameField != null) {
						bankNameField.setText(this.elvInfo.bankName);
					}
				}

				if ((this.elvInfo.bankLocationId != null) && (!this.elvInfo.bankLocationId.isEmpty())) {
					if (bankLocationIdField != null) {
						bankLocationIdField.setText(this.elvInfo.bankLocationId);
					}

				}

				if ((this.elvInfo.bankLocation != null) && (!this.elvInfo.bankLocation.isEmpty())) {
					if (bankLocationField != null) {
						bankLocationField.setText(this.elvInfo.bankLocation);
					}

				}

			}
			// Watchers are attached after the pre-fill setText calls, so filling the fields is not
			// treated as an edit and does not trigger clearFields.
			if (accountHolderField != null) {
				setupClearableField(accountHolderField, InputType.TYPE_CLASS_TEXT);
			}
			if (accountNumberField != null) {
				setupClearableField(accountNumberField, InputType.TYPE_CLASS_NUMBER);
			}
			if (accountNumberConfirmField != null) {
				setupClearableField(accountNumberConfirmField, InputType.TYPE_CLASS_NUMBER);
			}
			if (bankNameField != null) {
				setupClearableField(bankNameField, InputType.TYPE_CLASS_TEXT);
			}
			if (bankLocationIdField != null) {
				setupClearableField(bankLocationIdField, InputType.TYPE_CLASS_NUMBER);
			}
			if (bankLocationField != null) {
				setupClearableField(bankLocationField, InputType.TYPE_CLASS_TEXT);
			}
			this.watchersAttached = true;

		} catch (Exception e) {
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		DeviceUtils.hideSoftKeyboard(this, getCurrentFocus());
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		// Every menu item is reported as consumed. Only home has an action, which goes back.
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// Any configuration change forces portrait orientation, and errors are only logged.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception ex) {
			AppLogger.error(ex.toString());
		}
	}

	/**
	 * Copies each form field into elvInfo and validates it with the prefilled flag. It then checks
	 * that the two account numbers match, ignoring case, before starting checkout. Callers get
	 * false on every path; the outcome shows through the toast, the button and the checkout
	 * callbacks.
	 */
	private boolean submitElv() {
		try {
			if (elvInfo == null) {
				elvInfo = new ElvPaymentInfo();
			}

			if (accountHolderField != null) {
				elvInfo.accountHolderName = accountHolderField.getEditableText().toString();
			}
			if (accountNumberField != null) {
				elvInfo.bankAccountNumber = accountNumberField.getEditableText().toString();
			}
			if (accountNumberConfirmField != null) {
				elvInfo.accountNumberConfirmation = accountNumberConfirmField.getEditableText().toString();
			}
			if (bankNameField != null) {
				elvInfo.bankName = bankNameField.getEditableText().toString();
			}
			if (bankLocationIdField != null) {
				elvInfo.bankLocationId = bankLocationIdField.getEditableText().toString();
			}
			if (bankLocationField != null) {
				elvInfo.bankLocation = bankLocationField.getEditableText().toString();
			}

			int errorId = elvInfo.validate(prefilled);

			// Focus moves to the field matching the returned string id. An id with no branch still
			// shows its toast, just without moving focus.
			if (errorId != 0) {
				if (errorId == R.string.elv_bankAccountNumber_invalid) {
					accountNumberField.requestFocus();
				} else if (errorId == R.string.elv_accountHolderName_invalid) {
					accountHolderField.requestFocus();
				} else if (errorId == R.string.elv_bankName_invalid) {
					bankNameField.requestFocus();
				} else if (errorId == R.string.elv_bankLocationId_invalid || errorId == R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR) {
					bankLocationIdField.requestFocus();
				} else if (errorId == R.string.elv_bankLocation_invalid) {
					bankLocationField.requestFocus();
				} else if (errorId == R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID) {
					accountNumberConfirmField.requestFocus();
				}
				ToastMessage.makeText(this, getResources().getString(errorId), Toast.LENGTH_LONG).show();
				findViewById(R.id.btnCreditCardPay).setEnabled(true);
				return false;
			}

			if (accountNumberField != null && accountNumberConfirmField != null) {
				// Runs only after validation passes. For example, "123" against "124" fails here
				// and focuses the confirmation field.
				if (accountNumberField.getEditableText().toString().compareToIgnoreCase(accountNumberConfirmField.getEditableText().toString()) != 0) {
					accountNumberConfirmField.requestFocus();
					ToastMessage.makeText(this, getResources().getString(R.string.DLG_TEXT_Bank_Account_Number_NOT_MATCH), Toast.LENGTH_LONG).show();
					findViewById(R.id.btnCreditCardPay).setEnabled(true);
					return false;
				}
			}

			startCheckout();
		} catch (Exception ex) {
			AppLogger.sendExceptionToGA(ex);
		}

		return false;
	}

	/**
	 * Shows a non-cancelable progress dialog, then hands the details, order id, upsell banner
	 * state, policy flag and cart type to the checkout chosen by paymentFlow. Results return
	 * through the onPayment callbacks.
	 */
	private void startCheckout() {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setTitle(R.string.TXT_ELV_CONNECTING);
			progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
			progressDialog.setCancelable(false);
			progressDialog.show();

			isTestCard = false;

			CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithElv(this, elvInfo.accountHolderName, elvInfo.bankAccountNumber, elvInfo.bankLocation, elvInfo.bankLocationId, elvInfo.bankName, elvInfo.rechargeAgreementId, originalOrderId, UpsellManager.getInstance().isBannerEnabled(), policyAccepted, cartType);
		} catch (Exception e) {
			AppLogger.sendExceptionToGA(e);
			findViewById(R.id.btnCreditCardPay).setEnabled(true);
		}
	}

	@Override
	public void onPaymentResponse(JSONObject resp) {
	}

	@Override
	public void onPaymentCancelled() {
		findViewById(R.id.btnCreditCardPay).setEnabled(true);
	}

	@Override
	public void onPaymentFinished() {
		findViewById(R.id.btnCreditCardPay).setEnabled(true);
	}

	@Override
	public void onPaymentRetryNeeded() {
		findViewById(R.id.btnCreditCardPay).setEnabled(true);
	}

	@Override
	public void onPaymentSuccess(JSONObject result, String type) {
		// Success is passed on with the "ELV" label and the ELV payment method.
		this.processPaymentResult(result, "ELV", paymentMethod2);
	}

	@Override
	public void onObservableUpdate(Observable observable, Object data) {
		try {
			// The pay button follows connectivity: disabled with no network, enabled when the
			// network is available.
			if (!LegacyUtils.isNetworkAvailable(this)) {
				findViewById(R.id.btnCreditCardPay).setEnabled(false);
			} else {
				findViewById(R.id.btnCreditCardPay).setEnabled(true);
			}
		} catch (Exception e) {
			AppLogger.sendExceptionToGA(e);
		}
	}

	/**
	 * Empties all six fields, narrows the location id limit from 40 to 8 characters, and blanks
	 * the recharge agreement id. This keeps the stored agreement id from being sent along with
	 * newly typed details.
	 */
	private void clearFields() {
		if (!fieldsCleared) {
			fieldsCleared = true;
			accountHolderField.setText("");
			accountNumberField.setText("");
			accountNumberConfirmField.setText("");
			bankNameField.setText("");
			bankLocationIdField.setText("");
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(8);
			bankLocationIdField.setFilters(filters);
			bankLocationField.setText("");
			if (elvInfo != null) {
				this.elvInfo.rechargeAgreementId = "";
			}
		}
	}

	@Override
	public void goToOrderConfirmAfterUpsell() {
		// Later checkouts started from this screen use the NORMAL flow.
		this.paymentFlow = CheckoutFactory.CheckoutType.NORMAL;
	}

	@Override
	public void onOrderPlaced() {
		// Same reset as after upsell: further checkouts here use the NORMAL flow.
		this.paymentFlow = CheckoutFactory.CheckoutType.NORMAL;
	}

	@Override
	public void completePayment(JSONObject creditInfo, CheckoutFactory.PaymentMethod paymentMethod) {
		
	}
}
