/*
 * Hosts an AddressBookFragment where the user enters or edits a shipping address, and routes the
 * result onward. onCreate picks a mode from the launching intent's action, and that mode then
 * drives the title, the menu, tracking and what happens after submit. When gotoNext receives the
 * entered address, it may validate it through SmartyStreetsAPIHelper, save it with JallaTorAPI, or
 * reset the account information. It then moves to the upload-progress screen or a shopping cart,
 * or finishes with a result. The methods share the mode, the fragment reference, the progress
 * dialogs and the dirty flag, and contact-picker results are pushed back into the fragment on the
 * main thread.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.jallator.ActionBarHelper;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.SmartyStreetsAPIHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.tools.StagePayConfig;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.alnoro.jallator.utilities.networking.PromoOverlayController;
import com.alnoro.jallator.workflow.pages.account.AccountDialogFragment;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.view.CommonToast;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for creating or editing a shipping address; as an AccountDialogFragment listener it only
 * dismisses the dialog on a positive click.
 */
@SuppressLint({"NewApi", "ParserError"})
public class EditAddressActivity extends FBYActivity implements AccountDialogFragment.DialogListener {
	
	// One value per action string below; onCreate maps the intent action onto these, and
	// ACTION_NEW_USER stays when no action matches.
	public enum EditMode {
		ACTION_NEW_ADDRESS,
		ACTION_EDIT_ADDRESS,
		ACTION_NEW_USER,
		ACTION_SELFSERVICE_NEW_ADDRESS,
		ACTION_SELFSERVICE_EDIT_ADDRESS,
		ACTION_SELFSERVICE_REPRINT_NEW_ADDRESS,
		ACTION_SELFSERVICE_REORDER_NEW_ADDRESS;
	}
	
	// Intent actions a caller sets to choose the edit mode; onCreate compares the launching
	// intent's action with each of them in turn.
	public static String NEW_ADDRESS_ACTION = "com.purplerain.shipingaddress.newaddress";
	public static String EDIT_ADDRESS_ACTION = "com.purplerain.shipingaddress.editaddress";
	public static String NEW_USER_ACTION = "com.purplerain.shipingaddress.newuser";
	public static String SELFSERVICE_NEW_ADDRESS_ACTION = "com.purplerain.shipingaddress.selfservice_newaddress";
	public static String SELFSERVICE_REPRINT_NEW_ADDRESS_ACTION = "com.purplerain.shipingaddress.selfservice_reprint_newaddress";
	public static String SELFSERVICE_EDIT_ADDRESS_ACTION = "com.purplerain.shipingaddress.selfservice_editaddress";
	public static String SELFSERVICE_REORDER_NEW_ADDRESS_ACTION = "com.purplerain.shipingaddress.selfservice_reorder_newaddress";
	// handleContactResult reads the picked contact only when the request code equals this value.
	public static int CONTACT_PICK_REQUEST_CODE = 2000;
	
	// Cancelled in onDestroy whenever it is non-null.
	private AsyncTask<String, Void, JSONObject> loadTask = null;
	// Created on the first onResume and reused after that, so it is null before the first resume;
	// gotoNext and onPostResult check for null first.
	protected AddressBookFragment addressBookFragment = null;
	// Used only by resetAccountInformation; getCurrentPhotoBookUploadAllDone dismisses it and sets
	// it back to null.
	protected ProgressDialog progressDialog;

	// Read in onCreate only for the self-service new-address and reprint modes; onPostResult
	// passes it to confirmAddressChange.
	private String orderId;

	// Bound to the thread that constructs the activity, so showErrorMsg can post dialogs from
	// network callbacks.
	protected Handler handler = new Handler();
	protected EditMode mode = EditMode.ACTION_NEW_USER;
    // Set by onCreateOptionsMenu only in modes other than ACTION_NEW_USER; onResume enables it
    // according to dirty.
    protected MenuItem nextMenuItem;
	private Context context;
	private ActionBar actionBar;
	// Taken from the "isReorder" extra; when true, onDestroy records a reorder cart change and
	// clears the default cart.
	private boolean isReorder = false;
    // Set to true when the verify screen returns code 10 and to false for any result not coming
    // from that screen; code 11 leaves it unchanged.
    public boolean addressChanged = false;

    // Shared by gotoNext, gotoValidateAddress and asyncEditAddresses; each new dialog replaces the
    // reference, and dismissProcessingDialog or onPostResult closes the current one.
    protected ProgressDialog processingDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception after super.onCreate is only reported, and the remaining setup steps are
		// skipped.
		try {
			super.onCreate(savedInstanceState);
			context = this;
			setContentView(R.layout.address_edit_activity);

			ActionBarHelper.CommonSetActionbarIcon(this);
			Intent intent = getIntent();
			// Read before the action checks so that the reorder flag is set whatever the mode
			// turns out to be.
			isReorder = intent.getBooleanExtra("isReorder",false);
			if (intent != null) {
				// An intent without an action throws here; the outer catch reports it, mode stays
				// ACTION_NEW_USER and the title and action bar setup do not run.
				if (intent.getAction().equals(NEW_ADDRESS_ACTION)) {
					mode = EditMode.ACTION_NEW_ADDRESS;
				} else if (intent.getAction().equals(EDIT_ADDRESS_ACTION)) {
					mode = EditMode.ACTION_EDIT_ADDRESS;
				} else if (intent.getAction().equals(NEW_USER_ACTION)) {
					mode = EditMode.ACTION_NEW_USER;
				} else if (intent.getAction().equals(SELFSERVICE_NEW_ADDRESS_ACTION)) {
					mode = EditMode.ACTION_SELFSERVICE_NEW_ADDRESS;
				} else if (intent.getAction().equals(SELFSERVICE_EDIT_ADDRESS_ACTION)) {
					mode = EditMode.ACTION_SELFSERVICE_EDIT_ADDRESS;
				} else if (intent.getAction().equals(SELFSERVICE_REPRINT_NEW_ADDRESS_ACTION)) {
					mode = EditMode.ACTION_SELFSERVICE_REPRINT_NEW_ADDRESS;
				} else if (intent.getAction().equals(SELFSERVICE_REORDER_NEW_ADDRESS_ACTION)) {
					mode = EditMode.ACTION_SELFSERVICE_REORDER_NEW_ADDRESS;
                }
            }
			// keep the soft keyboard hidden when the screen opens
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			// The four new-address modes share the new-address title and log entry, and both edit
			// modes share the edit title.
			if (mode == EditMode.ACTION_NEW_ADDRESS||mode == EditMode.ACTION_SELFSERVICE_NEW_ADDRESS
				||mode == EditMode.ACTION_SELFSERVICE_REORDER_NEW_ADDRESS || mode == EditMode.ACTION_SELFSERVICE_REPRINT_NEW_ADDRESS) {
				setTitle(AppResources.getString(R.string.TXT_TITLE_NEW_ADDRESS));
				Cart.getInstance().addAdditionaAddressLog("New Shipping Address View Opened");
            }else if(mode == EditMode.ACTION_EDIT_ADDRESS||mode == EditMode.ACTION_SELFSERVICE_EDIT_ADDRESS){
				setTitle(AppResources.getString(R.string.TXT_TITLE_EDIT_ADDRESS));
				Cart.getInstance().addAdditionaAddressLog("Edit Shipping Address View Opened");
			}else if(mode == EditMode.ACTION_NEW_USER) {
				// In new-user mode StagePayConfig.isET() chooses between the review title and the
				// shipping title.
				setTitle(AppResources.getString(StagePayConfig.isET() ? R.string.TXT_TITLE_REVIEW_ADDRESS : R.string.TXT_SHIPPING_TITLE));
				Cart.getInstance().addAdditionaAddressLog("New user Shipping Address View Opened");
            }
			// The reorder new-address mode reads no orderId, because its branch in onPostResult
			// goes to the cart rather than to an order change.
			if (mode == EditMode.ACTION_SELFSERVICE_NEW_ADDRESS || mode == EditMode.ACTION_SELFSERVICE_REPRINT_NEW_ADDRESS) {
				orderId = getIntent().getStringExtra("orderId");
            }
        } catch (Exception e) {
            // Failures are only reported; the activity stays open with whatever state was set
            // before the exception.
            ErrorLog.sendExceptionToGA(e);
        }
    }

    // Request 111 is the verify screen: result 10 or 11 both store the validated address, and only
    // 10 marks the address as changed. Any other combination, including 111 with another result
    // code, goes to the contact handler.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the request code used to open VerifyAddressActivity
        if (requestCode == 111 && resultCode == 10) {
            saveValidatedAddress();
            addressChanged = true;
        } else if (requestCode == 111 && resultCode == 11) {
            saveValidatedAddress();
        } else {
            handleContactResult(requestCode, resultCode, data);
            addressChanged = false;
        }
    }

    private void saveValidatedAddress() {
        ShippingAddress address = SmartyStreetsAPIHelper.getsInstance().getValidationAddress();
        // With no validated address, nothing is written.
        if (address != null) {
            try {
                if (!TextUtils.isEmpty(address.firstName)) {
                    PreferenceStore.instance().putString("shippingaddress_first_name", address.firstName);
                }

                if (!TextUtils.isEmpty(address.lastName)) {
                    PreferenceStore.instance().putString("shippingaddress_last_name", address.lastName);
                }

                if (!TextUtils.isEmpty(address.address1)) {
                    PreferenceStore.instance().putString("shippingaddress_address_line1", address.address1);
                }

                if (!TextUtils.isEmpty(address.address2)) {
                    PreferenceStore.instance().putString("shippingaddress_address_line2", address.address2);
                }

                if (!TextUtils.isEmpty(address.city)) {
                    PreferenceStore.instance().putString("shippingaddress_city", address.city);
                }

                if (!TextUtils.isEmpty(address.county)) {
                    PreferenceStore.instance().putString("shippingaddress_county", address.county);
                }

                if (!TextUtils.isEmpty(address.state)) {
                    PreferenceStore.instance().putString("shippingaddress_state", address.state);
                }

                if (!TextUtils.isEmpty(address.zipCode)) {
                    PreferenceStore.instance().putString("shippingaddress_zipcode", address.zipCode);
                }

                if (!TextUtils.isEmpty(address.phone)) {
                    PreferenceStore.instance().putString("shippingaddress_phone", address.phone);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLog.sendExceptionToGA(e);
            }
        }
    }

    // Cancels any pending load first; then, for a reorder, it records the cart change before
    // clearing the default cart items, so the recorded GUID belongs to the cart that is about to
    // be cleared.
    @Override
	protected void onDestroy() {
		// canceling loading task
		try {
			if (loadTask != null)
				loadTask.cancel(true);
		} catch (Exception e) {
			ErrorLog.error(e.toString());
		}
		if(isReorder){
			AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getGuid(),
					AnalyticsTracker.CartChangeReason.REASON_REORDER);
			PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.CartType.Default);
		}

		super.onDestroy();
	}

	// Pairs with registerPromoReceiver in onResume, so the promo receiver is only registered while
	// the screen is in the foreground.
	@Override
	protected void onPause() {
		unregisterPromoReceiver();
		super.onPause();
	}
	// Hides the keyboard through the fragment and clears the selected upsell item before the
	// default back handling closes the screen.
	@Override
    public void onBackPressed() {
        // To close soft input keyboard while change view.
        addressBookFragment.cleanSoftKeyboard();

        // Clear any selected upsell item.
        UpsellManager.getInstance().clearSelectedCartItem();

        super.onBackPressed();
	}


	@Override
	protected void onResume() {
		// Sends the new-user or returning-user tracking on every resume, not just the first one.
		doTrack();
		try {
			// The fragment is built and committed into R.id.frag only once; later resumes keep the
			// same instance and the data in it.
			if (addressBookFragment == null) {
				addressBookFragment = new AddressBookFragment();

				FragmentManager manager = getSupportFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.replace(R.id.frag, addressBookFragment);
				transaction.commit();

			}
		} catch (Exception e) {
			ErrorLog.sendExceptionToGA(e);
		}
		
		try {
			// Only modes other than new-user have a stored menu item, and it is enabled only while
			// dirty is true.
			if (mode != EditMode.ACTION_NEW_USER && nextMenuItem!=null) {
				nextMenuItem.setEnabled(dirty);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		PromoOverlayController.getInstance().showPromoOverlayDialog(this);
		registerPromoReceiver();
		super.onResume();
	}
	// New-user mode sends the FirstLaunch or New GA dimension depending on isFirstLaunch, plus a
	// Taplytics view and two named views; every other mode sends the Returning dimension and view.
	protected void doTrack() {
		if (mode == EditMode.ACTION_NEW_USER) {
			if (PurpleRainApp.getLastInstance().isFirstLaunch) {
				// for GA
				TrackerHelper.doGADimensionByEvent(TrackerHelper.DimensionValue.FirstLaunch, "Dimension", "Shipping Address - New User", "", 1L);
			} else {
				// for GA
				TrackerHelper.doGADimensionByEvent(TrackerHelper.DimensionValue.New, "Dimension", "Shipping Address - New User", "", 1L);
			}
			// for taplytics
			TrackerHelper.sendTaplyticsView(context, "Shipping Address - New User");
			TrackerHelper.sendView(this, "and_create_address");
			TrackerHelper.sendView(this, "com_create_address");
		} else {
			// for GA
			TrackerHelper.doGADimensionByEvent(TrackerHelper.DimensionValue.Returning, "Dimension", "Shipping Address - Returning User", "", 1L);
			TrackerHelper.sendTaplyticsView(context, "Shipping Address - Returning User");
		}
	}

	public EditMode getMode() {
		return mode;
	}

	// Continues after an address is submitted. In new-user mode it puts the address in the cart,
	// reports the referral source, then either resets account information or validates or
	// navigates on. Other modes validate when that is enabled, or save the address to the server.
	// With no fragment, it only writes a log entry.
	public void gotoNext(boolean isResetAccountInfo, final String addressID, final ShippingAddress address) {
		if (addressBookFragment != null) {
			if (mode == EditMode.ACTION_NEW_USER) {
			    Cart.getInstance().addAdditionaAddressLog("ACTION_NEW_USER_YES");
				try {
				    // A null address throws here, and the catch below prints it, so nothing
				    // further happens.
				    addressBookFragment.saveToCart(address);
					// A referredFromId of -1 skips the referral call; the callbacks are empty, so
					// navigation does not wait for that call or depend on its result.
					if (address.referredFromId != -1) {
						JallaTorAPI.getsInstance().setReferredFrom(String.valueOf(address.referredFromId),
								address.referredOtherText, new JallaTorAPI.APICallBack() {
							@Override
							public void onSuccess(JSONObject j) {
							}

							@Override
							public void onFailed(JSONObject j) {
							}
						});
					}

					// Resetting account information skips address validation completely and
					// navigates through getCurrentPhotoBookUploadAllDone.
					if (isResetAccountInfo) {
                        Cart.getInstance().addAdditionaAddressLog("bupdate_resetAccountInformation");
						resetAccountInformation(addressID);
					} else {
                        Cart.getInstance().addAdditionaAddressLog("isUS:"+ String.valueOf(AppResources.isUS()));
                        Cart.getInstance().addAdditionaAddressLog("isAddressCorrectionEnabled:"+ String.valueOf(DeveloperPreferences.enableSmartystreets()));
                        // Validation runs only when both AppResources.isUS() and the Smartystreets
                        // developer preference are true. The dialog cannot be cancelled, and it
                        // stays up until a validation callback dismisses it.
                        if(AppResources.isUS() && DeveloperPreferences.enableSmartystreets()){
							try {
								processingDialog = new ProgressDialog(this);
								processingDialog.setMessage(AppResources.getString(R.string.TXT_PAYMENT_PROCESSING));
								processingDialog.setCancelable(false);
								processingDialog.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
                            gotoValidateAddress(address);
                        }else{
							navigateToNextScreen();
                            Cart.getInstance().addAdditionaAddressLog("normalGoNext-withoutSmartyStreets");
                        }
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
                // Same validation gate as the new-user branch; without validation the address is
                // posted to the server directly.
                Cart.getInstance().addAdditionaAddressLog("ACTION_NEW_USER_NO");
			    if(AppResources.isUS() && DeveloperPreferences.enableSmartystreets()){
                    try {
                        processingDialog = new ProgressDialog(this);
                        processingDialog.setMessage(AppResources.getString(R.string.TXT_PAYMENT_PROCESSING));
                        processingDialog.setCancelable(false);
                        processingDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    gotoValidateAddress(address);
                }else{
                    asyncEditAddresses(address);
                }
			}
		}else{
            Cart.getInstance().addAdditionaAddressLog("m_editFragment_null");

        }
	}

    // Asks the helper for candidate addresses. CORRECT_ADDRESS accepts the corrected address,
    // stores it in preferences and the cart, records the original and corrected versions, and
    // navigates on, in every mode without calling asyncEditAddresses. Any other verify mode opens
    // VerifyAddressActivity with request 111, which onActivityResult handles.
    public void gotoValidateAddress(final ShippingAddress address){
        SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(address, true, new SmartyStreetsAPIHelper.APICallBack() {
            @Override
            public void onSuccess(VerifyAddressActivity.VerifyMode verifyMode, VerifyAddressActivity.Address2Mode address2Mode) {
                dismissProcessingDialog();
                if(verifyMode == VerifyAddressActivity.VerifyMode.CORRECT_ADDRESS){
                    saveValidatedAddress();
                    Cart.getInstance().putShippingAddress(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
                    Cart.getInstance().setCorrectedAccepted(true);
                    Cart.getInstance().setOrignalAddress(SmartyStreetsAPIHelper.getsInstance().getOrgAddress());
                    Cart.getInstance().setCorrectedAddress(SmartyStreetsAPIHelper.getsInstance().getValidationAddress());
                    navigateToNextScreen();
                    // The tracking call runs after navigation has started.
                    SmartyStreetsAPIHelper.getsInstance().trackAddressVerificationAB(SmartyStreetsAPIHelper.getsInstance().getAddressValidationStr(),"none",Cart.getInstance().getGuid());
                }else{
					Intent intent = new Intent();
					// Passes the caller's jumpParam bundle through so that the verify screen can
					// forward it.
					Bundle b = EditAddressActivity.this.getIntent().getBundleExtra("jumpParam");
					if (b != null) {
						intent.putExtra("jumpParam", b);
					}

					intent.setClass(EditAddressActivity.this, VerifyAddressActivity.class);
					intent.putExtra("VerifyAddressMode", verifyMode);
                    intent.putExtra("Address2Mode", address2Mode);
					// If the verify screen is already in the task, it is brought forward and the
					// activities above it are closed instead of starting another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 111);
					overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                dismissProcessingDialog();
                Cart.getInstance().addAdditionaAddressLog("normalGoNext-onFailed");
                navigateToNextScreen();
            }
        });
    }
    // Until every upload is done, it goes to the upload-progress screen and forwards jumpParam
    // only for NEW_ORDER. Once uploads are done, the upsell source decides: "drawer" and
    // "deeplink" open the upsell cart with four fields from jumpParam, and any other source opens
    // the shopping cart with isNewUser set.
    private void navigateToNextScreen(){
        if (!Cart.getInstance().isUploadAllDone()) {
            Intent intent = new Intent();
			if(UpsellManager.getInstance().getOrderType() == UpsellManager.OrderType.NEW_ORDER) {
				Bundle b = EditAddressActivity.this.getIntent().getBundleExtra("jumpParam");
				if (b != null) {
					intent.putExtra("jumpParam", b);
				}
			}
			intent.setClass(EditAddressActivity.this, FBYUploadingProgressActivity.class);
			EditAddressActivity.this.startActivity(intent);
			EditAddressActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

		} else {
			Intent intent = new Intent();
			switch(UpsellManager.getInstance().getUpsellSource().getSourceName()) {
				case "drawer":
				case "deeplink":
					Bundle b = EditAddressActivity.this.getIntent().getBundleExtra("jumpParam");
					if (b != null) {
						// Each value is copied with getSerializable, so a key that is missing from
						// the bundle is passed on as null.
						intent.putExtra("INTENT_PARAM_PRODUCT", b.getSerializable("INTENT_PARAM_PRODUCT"));
						intent.putExtra("INTENT_PARAM_ORDER_ID", b.getSerializable("INTENT_PARAM_ORDER_ID"));
						intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", b.getSerializable("INTENT_PARAM_CHECKOUT_WAY"));
						intent.putExtra("PayMethod", b.getSerializable("PayMethod"));
					}
					intent.setClass(this, UpsellShoppingCartActivity.class);
					this.startActivityForResult(intent, 997);
					this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
					break;
				default:
					intent.putExtra("isNewUser", true);
					intent.setClass(this, ShoppingCartActivity.class);
					this.startActivity(intent);
					this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

			}
		}
    }

	// Shows a loading dialog, builds the post data, and saves the address. Success goes to
	// onEditAddressSuccess, which dismisses the dialog through onPostResult; failure dismisses it
	// directly and shows the server message in a toast.
	public void asyncEditAddresses(final ShippingAddress address) {
        try {
            processingDialog = new ProgressDialog(this);
            processingDialog.setMessage(AppResources.getString(R.string.TXT_LOADING));
            processingDialog.setCancelable(false);
            processingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        HashMap<String, String> postData = new HashMap<String, String>();

		// Both branches put the region code under "country" before the address writes its own
		// fields.
		if (!AppResources.isIE()) {
			postData.put("country", AppResources.getRegionCode());
		} else {
			if (!postData.containsKey("country")) {
				postData.put("country", AppResources.getRegionCode());
			}
		}

        // The address writes its fields after "country" has been set, so the region code is
        // already in the map when it runs.
        address.writeToPostData(postData);

		JallaTorAPI.getsInstance().saveAddressUrl(postData, new JallaTorAPI.APICallBack() {

			@Override
			public void onSuccess(JSONObject result) {
				onEditAddressSuccess(address, result);
			}

			@Override
			public void onFailed(JSONObject result) {
                dismissProcessingDialog();
				// optString returns an empty string when the message key is missing, so the toast
				// may be blank.
				CommonToast.makeText(EditAddressActivity.this, result.optString(HttpHelper.KEY_MESSAGE), Toast.LENGTH_SHORT).show();
			}
		});
	}

    // Puts the submitted address into the cart before the response is read, so the cart keeps it
    // even if onPostResult reports an error.
    protected void onEditAddressSuccess(ShippingAddress address, JSONObject result)
    {
        Cart.getInstance().putShippingAddress(address);
        onPostResult(result);
    }

    // Does nothing when no dialog exists or it is already hidden; errors from dismiss are only
    // printed.
    private void dismissProcessingDialog() {
        try {
            if (processingDialog != null) {
                if (processingDialog.isShowing()) {
                    processingDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Handles the server response after saving the address.
	protected void onPostResult(JSONObject jsonResult) {
		// Closes the loading dialog first, so an error dialog or the next screen never appears
		// behind it.
		try {
			if (processingDialog != null) {
				if (processingDialog.isShowing()) {
					processingDialog.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null result, a false "result", or any JSON exception (for example a missing "result"
		// key) ends in an error dialog. Only a true result refreshes the address book and
		// continues.
		try {
			if (jsonResult != null) {

				if (!jsonResult.getBoolean("result")) {
					showErrorMsg(jsonResult.getString("message"));
					return;
				} else {

					if (jsonResult.has("addresses")) {
						JSONArray jso = jsonResult.getJSONArray("addresses");
						// The address book is reloaded from the response before the updated ID is
						// selected, so the selection refers to the new list.
						Account.getAddressBook().loadByJSONArray(jso);
					}

					// select the updated address in the address book
					String updateAddID = null;
					// If reading or selecting the ID fails, updateAddID may stay null; the mode
					// branches below then fall through to the plain RESULT_OK case.
					try {
						if (jsonResult.has("updatedID") == true) {
							updateAddID = jsonResult.getString("updatedID");
							Account.getAddressBook().selectAddress(updateAddID);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (addressBookFragment != null) {
						// To close soft input keyboard.
						addressBookFragment.cleanSoftKeyboard();
					}

					// New-user mode skips this block and returns below without finishing or
					// navigating.
					if (mode != EditMode.ACTION_NEW_USER) {
						// Self-service edit returns the new ID to the caller under
						// "addressid_tosubmit".
						if (mode == EditMode.ACTION_SELFSERVICE_EDIT_ADDRESS && TextUtils.isEmpty(updateAddID) == false) {
							// return the updated address id to the caller
							Intent data = new Intent();
							data.putExtra("addressid_tosubmit", updateAddID);
							this.setResult(RESULT_OK, data);
						} else if (mode == EditMode.ACTION_SELFSERVICE_NEW_ADDRESS && TextUtils.isEmpty(updateAddID) == false) {
							// change the address of the order to the new address
							SelfServiceOrderHelper.getInstance().confirmAddressChange(this, orderId, updateAddID);
							return;
						} else if (mode == EditMode.ACTION_SELFSERVICE_REPRINT_NEW_ADDRESS && TextUtils.isEmpty(updateAddID) == false) {
							Intent data = new Intent();
							data.putExtra("addressid_tosubmit", updateAddID);
							this.setResult(RESULT_OK, data);
						} else if(mode == EditMode.ACTION_SELFSERVICE_REORDER_NEW_ADDRESS && TextUtils.isEmpty(updateAddID) == false){
							// Uses the address just selected by updatedID as the cart's shipping
							// address and opens the cart with the duplicate action.
							ShippingAddress address = Account.getAddressBook().getSelectedAddress();
							Cart.getInstance().putShippingAddress(address);
							Intent intent = new Intent();
							intent.setClass(EditAddressActivity.this, ShoppingCartActivity.class);
							intent.setAction(ManageAddressActivity.actionDuplicate);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
                        } else {
							// Covers ACTION_NEW_ADDRESS, ACTION_EDIT_ADDRESS, and any self-service
							// mode whose response carried no updated ID.
							this.setResult(RESULT_OK);
						}
						finish();
                    }
                    return;
				}
			}
		} catch (Exception e) {
			// fall through to the generic error message
		}

		// Reached only on a null result or an exception, and shows the generic network error text.
		showErrorMsg(null);
	}

	// Posts to the handler so that it can be called from network callbacks. A null msg falls back
	// to the network error string, and the dialog has only an OK button with no action.
	protected void showErrorMsg(final String msg) {
		handler.post(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder ab = new AlertDialog.Builder(context);
					ab.setTitle(R.string.DLG_TITLE_CART_ERROR);
					ab.setMessage((msg != null) ? msg : AppResources.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT));
					ab.setPositiveButton(R.string.TXT_OK, null);
					ab.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// The screen is locked to portrait whenever the configuration changes.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception e) {
		    ErrorLog.error(e.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        // The string resource ID is also used as the menu item ID, which is how
        // onOptionsItemSelected tells the items apart; isFR picks the continue label.
        int menuItemStringID = AppResources.isFR() ? R.string.commmon_continue : R.string.navigate_next;
        if (mode == EditMode.ACTION_NEW_USER) {
			// The new-user item is not stored, so setDirty and onResume never disable it.
			menu.add(0, menuItemStringID, 0, menuItemStringID).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {

            if (mode == EditMode.ACTION_SELFSERVICE_NEW_ADDRESS) {
                // Only self-service new address shows SUBMIT; the other modes reuse the next or
                // continue label.
                nextMenuItem = menu.add(0, R.string.TXT_SUBMIT_CAPITAL, 0,R.string.TXT_SUBMIT_CAPITAL);
            } else {
                nextMenuItem = menu.add(0, menuItemStringID, 0, menuItemStringID);
            }
            nextMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	// Ignored in new-user mode; only onResume reads it, to enable the next item.
	protected boolean dirty=false;
	// Only stores the flag; the menu item changes state on the next onResume, not right away.
	public void setDirty(boolean b){
		try {
			if (mode != EditMode.ACTION_NEW_USER) {
				dirty=b;
			}
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}	
	
	
	// Home acts as back. The next, continue, save and submit items all call the fragment's
	// NavigateNext, and anything else goes to the shared action bar handler. It always returns
	// true, and exceptions are reported.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {
			if (item.getItemId() == android.R.id.home) {
				onBackPressed();
                return true;
			} else if (item.getItemId() == R.string.navigate_next || item.getItemId() == R.string.commmon_continue) {
				// The item is disabled only while the synchronous NavigateNext call runs; any
				// asynchronous work it starts finishes after the item is enabled again.
				item.setEnabled(false);
				if (addressBookFragment != null) {
					addressBookFragment.NavigateNext();
				}
				item.setEnabled(true);
            }
			else if (item.getItemId() == R.string.TXT_SAVE || item.getItemId() == R.string.TXT_SUBMIT_CAPITAL) {
				item.setEnabled(false);
				if (addressBookFragment != null) {
					addressBookFragment.NavigateNext();
				}
				item.setEnabled(true);
			}  else {
				ActionBarHelper.CommangMenuOperation(context, this, 0, item);
			}
		} catch (Exception e) {
		    ErrorLog.sendExceptionToGA(e);
		}
		return true;
	}
	
	//reset account information with an existing address ID
	protected void resetAccountInformation(String curAddressID){
		
		// Shows a progress dialog and updates the account with the current email, names and the
		// given address ID. Success and failure both continue to getCurrentPhotoBookUploadAllDone,
		// and failure also shows the server message.
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.DLG_TITLE_CHANGING);
			progressDialog.setMessage(AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
			progressDialog.show();

			JallaTorAPI.getsInstance().changeInfo(Account.getEmail(), "", "", Account.getAccountFirstName(), Account.getAccountLastName(), curAddressID, "",
					new JallaTorAPI.APICallBack() {
				@Override
				public void onSuccess(JSONObject object) {
					getCurrentPhotoBookUploadAllDone();
				}

				@Override
				public void onFailed(JSONObject object) {
					CommonToast.makeText(EditAddressActivity.this, object.optString(HttpHelper.KEY_MESSAGE), Toast.LENGTH_SHORT).show();
					getCurrentPhotoBookUploadAllDone();
				}
			});
		} catch (Exception e) {
            ErrorLog.sendExceptionToGA(e);
        }
    }
    // Needs progressDialog from resetAccountInformation; called without it, the dismiss throws a
    // NullPointerException. It then goes to the upload-progress screen until uploads are done, and
    // to the shopping cart after that, without the isNewUser extra that navigateToNextScreen sets.
    protected void getCurrentPhotoBookUploadAllDone(){
		progressDialog.dismiss();
		progressDialog = null;
		if (Cart.getInstance().isUploadAllDone() == false) {
			Intent gotoUpLoadingProgressionViewIntent = new Intent();
			gotoUpLoadingProgressionViewIntent.setClass(EditAddressActivity.this, FBYUploadingProgressActivity.class);
			EditAddressActivity.this.startActivity(gotoUpLoadingProgressionViewIntent);
			EditAddressActivity.this.overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);

		} else {
			Intent gotoShoppingCartIntent = new Intent();
			gotoShoppingCartIntent.setClass(EditAddressActivity.this, ShoppingCartActivity.class);
			EditAddressActivity.this.startActivity(gotoShoppingCartIntent);
			EditAddressActivity.this.overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		dialog.dismiss();
	}	

	// With data present and the contact-pick request code, it reads the picked contact's ID and
	// phone flag, its last phone number, its name, its postal addresses and its emails. It then
	// posts the collected values to the main thread for the fragment. Other request codes go to
	// the superclass handler.
	private void handleContactResult(int requestCode, int resultCode, Intent data) {
		if(null == data){
			return;
		}

		Cursor contactCursor = null;
		Cursor phones = null;
		Cursor curAddress = null;
		Cursor emailCursor = null;
		Cursor names = null;
		try {
			ArrayList<String> addressList = new ArrayList<String>();

			// check if the request code is same as what is passed here
			if (requestCode == CONTACT_PICK_REQUEST_CODE) {
				Uri result = data.getData();
				String id = null;
				// get the contact id from the Uri
				contactCursor = getContentResolver().query(result, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER },
						null, null, null);
				String zipCode = "";
				String city = "";
				String country = "";
				String region = "";
				String givenN = "";
				String familyN = "";
				String phoneNumber = "";

				// if the cursor has a value in it
				if (contactCursor.moveToNext()) {

					// id column ID from the phone number table and with this
					// the cursor
					// will point only to the selected contact
					id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));

					// HAS_PHONE_NUMBER is parsed as an integer; a value greater than zero triggers
					// the phone query.
					String hasPhone = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// if the contact has more than one phone number,
					// the last one is used.
					if (Integer.parseInt(hasPhone) > 0) {

						phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
						phoneNumber = "";
						// Each row overwrites phoneNumber, so the number kept is the one in the
						// last row returned.
						while (phones.moveToNext()) {
							phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

							Map<String, String> map = new HashMap<String, String>();
						}
						phones.close();
					}

					String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
					String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id };
					// Rows are sorted by GIVEN_NAME and the loop keeps the last one, so the first
					// and last names come from the final row in that order.
					names = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams,
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

					givenN = "";
					familyN = "";
					while (names.moveToNext()) {
						givenN = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
						familyN = names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
						names.getString(names.getColumnIndex(ContactsContract.Data.DATA1));
					}
					names.close();

					contactCursor.close();

					// query the contact's postal addresses
					String selecString = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";

					String[] params = new String[] { id, StructuredPostal.CONTENT_ITEM_TYPE };

					curAddress = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selecString, params, null);

					zipCode = "";
					city = "";
					country = "";
					region = "";
					
					// city, region and country are overwritten on every postal row, so they come
					// from the last row even when it is null. zipCode changes only on rows with a
					// non-empty address and a non-empty postcode.
					while (curAddress.moveToNext()) {

						String sAddress = "";
						
						String street = curAddress.getString(curAddress.getColumnIndex(StructuredPostal.STREET));
						if (street != null) {
							// Each part that is present is added with a trailing space: a row with
							// street "1 Main St", city "Springfield" and no region or PO box gives
							// "1 Main St Springfield ".
							sAddress += street;
							sAddress += " ";
						}
						
						city = curAddress.getString(curAddress.getColumnIndex(StructuredPostal.CITY));
						if (city != null) {
							sAddress += city;
							sAddress += " ";
						}

						region = curAddress.getString(curAddress.getColumnIndex(StructuredPostal.REGION));
						if (region != null) {
							sAddress += region;
							sAddress += " ";
						}
						String poBox = curAddress.getString(curAddress.getColumnIndex(StructuredPostal.POBOX));
						if (poBox != null) {
							sAddress += poBox;
							sAddress += " ";
						}

						String postCode = curAddress.getString(curAddress.getColumnIndex(StructuredPostal.POSTCODE));
						country = curAddress.getString(curAddress.getColumnIndex(StructuredPostal.COUNTRY));
						curAddress.getString(curAddress.getColumnIndex(StructuredPostal.TYPE));

						// Rows with no street, city, region or PO box add no address and do not
						// update the postcode.
						if (!sAddress.isEmpty()) {
							addressList.add(sAddress);

							if (postCode != null) {
								if (!postCode.isEmpty()) {
									zipCode = postCode;
								}
							}
						}
					}
					curAddress.close();

					// query email addresses
					emailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);

					// loop over cursor
					while (emailCursor.moveToNext()) {
						// get email addresses
						@SuppressWarnings("unused")
						String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						@SuppressWarnings("unused")
						String type = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
					}
					emailCursor.close();
					
					// Copied into final locals so that the Runnable below can capture them.
					final String fFirstName = givenN;
					final String fLastName = familyN;
					final String fCity = city;
					final String fCountry = country;
					final String fRegion = region;
					final String fZipCode = zipCode;
					final String fPhoneNumber = phoneNumber;
					final ArrayList<String> fAddressList = addressList;
					// The fragment is updated through postInMainQuery so that the view changes run
					// on the main thread.
					PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
						@Override
						public void run() {
							updateAddressInfo(fFirstName, fLastName, fAddressList, fCity, fCountry, fRegion, fZipCode, fPhoneNumber);
						}
					});
				} else {
					// The picked URI matched no contact row, so only a toast is shown.
					Toast.makeText(this, "Cursor contains no data", Toast.LENGTH_LONG).show();
				}
			} else {
				// It wasn't the request's result. Handle other results here or pass to super
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes any cursor still open, including those left open when an exception interrupts
			// the queries above.
			if (contactCursor != null) {
				contactCursor.close();
			}
			if (phones != null) {
				phones.close();
			}
			if (names != null) {
				names.close();
			}
			if (curAddress != null) {
				curAddress.close();
			}
			if (emailCursor != null) {
				emailCursor.close();
			}
		}

	}
	
	// Relies on addressBookFragment having been created by onResume; it simply forwards the
	// contact values to the fragment.
	private void updateAddressInfo(String firstName, String lastName, ArrayList<String> addressList,
								   String city, String country, String region, String zipCode, String phoneNumber) {
		addressBookFragment.UpdateAddressInfo(firstName, lastName, addressList,
				city, country, region, zipCode, phoneNumber);
	}
}
