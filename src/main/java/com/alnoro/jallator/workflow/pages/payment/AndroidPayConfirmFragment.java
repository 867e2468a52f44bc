/*
 * Runs the wallet confirmation. onCreate reads the masked wallet and order summary from the
 * activity's launch intent, and onCreateView shows the masked wallet's details in an embedded
 * SupportWalletFragment. The continue button then requests the full wallet with request code 1004.
 * The host activity routes wallet results back into onActivityResult: a full wallet's payment
 * token goes to the activity's payment.sub checkout, a returned masked wallet relaunches the
 * activity, and a changed masked wallet (code 1003) rebuilds the details view. mMaskedWallet,
 * mFullWallet, the retry counter and the continue button's enabled state carry across these steps,
 * and loadFullWallet errors 402 and 413 are retried once before being treated as unrecoverable.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.StagePayConfig;
import com.alnoro.jallator.workflow.pages.payment.sub.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.jallator.workflow.pages.shippingaddress.WalletBaseFragment;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.shoppingcart.WalletUtil;
import com.alnoro.wrenda.commonlibrary.view.CommonToast;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;

/**
 * mWalletClient, mOrderInfo, mProgressDialog and the wallet account name helpers used below are
 * inherited, not declared here.
 */
public class AndroidPayConfirmFragment extends WalletBaseFragment {

	// Request code used when the user changes the masked wallet
	private static final int REQUEST_CODE_CHANGE_MASKED_WALLET = 1003;

	// Max retries for the Wallet.Payments.loadFullWallet() error recovery flow.
	private static final int MAX_FULL_WALLET_RETRIES = 1;

	/**
	 * Kept so that a masked wallet returned for request 1004 can be put back into the launch
	 * intent and relaunched.
	 */
	private Intent mActivityLaunchIntent;
	/**
	 * Set by the host activity on every resume.
	 */
	private boolean mIsNewUser;
	private boolean mNeedRecreate;

	// Instance variables to store API response data.
	private SupportWalletFragment mWalletFragment;
	/**
	 * Comes from the launch intent or from a 1003 or 1004 result; getFullWallet reads its Google
	 * transaction id.
	 */
	private MaskedWallet mMaskedWallet;
	/**
	 * Set only from a successful 1004 result, and pay reads its payment method token.
	 */
	private FullWallet mFullWallet;

	// Number of loadFullWallet() retries attempted so far, see checkAndRetryFullWallet().
	private int mRetryLoadFullWalletCount;
	
	private RelativeLayout m_continueButton;

	public AndroidPayConfirmFragment() {
		mIsNewUser = false;
		mNeedRecreate = false;
		mRetryLoadFullWalletCount = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is attached by onCreate, so getActivity() is available, and processIntent
		// fills mMaskedWallet and mOrderInfo before onCreateView builds the wallet view.
		mActivityLaunchIntent = getActivity().getIntent();
		processIntent(mActivityLaunchIntent);
	}

	public void setNewUserFlag(boolean isNewUser) {
		mIsNewUser = isNewUser;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_android_pay_confirm, container, false);

		m_continueButton = view.findViewById(R.id.btn_continue);
		
		m_continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				continueOperation();	
			}
		});
		
       	// Runs after onCreate has read the intent, so a masked wallet from the launch is already
       	// shown; when there is none, the wallet holder keeps its layout content.
       	updateUiForNewMaskedWallet();
       	
       	initializeProgressDialog();

		return view;
	}
	
    protected void continueOperation() {		
    	
		// A tap does nothing unless the user is logged in and an order summary came with the
		// intent, because the full wallet request is built from mOrderInfo.
		if (Account.hasLogin() && mOrderInfo != null) {
			confirmPurchase();
        }
	}
    
    private void confirmPurchase() {
    	// It is not cancelable, so the user cannot dismiss it while the full wallet request is
    	// pending; onActivityResult hides it again.
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.show();
    	getFullWallet();
	}

	private void updateUiForNewMaskedWallet() {    
        if (mMaskedWallet != null) {
            WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
            .setMaskedWalletDetailsTextAppearance(R.style.WalletFragmentDetailsTextAppearance)
            .setMaskedWalletDetailsHeaderTextAppearance(R.style.WalletFragmentDetailsHeaderTextAppearance)
            .setMaskedWalletDetailsBackgroundColor(getResources().getColor(R.color.clr_white_smoke))
            .setMaskedWalletDetailsButtonTextAppearance(R.style.android_pay_change_account_button_style)
            .setMaskedWalletDetailsButtonBackgroundResource( R.drawable.btn_default_holo_android_pay );
            
            // A new SupportWalletFragment is created on each call, so a 1003 result replaces the
            // old details view rather than updating it.
            mWalletFragment = SupportWalletFragment.newInstance(
            		WalletFragmentOptions.newBuilder()
                    .setEnvironment(StagePayConfig.ENVIRONMENT)
                    .setFragmentStyle(walletFragmentStyle)
                    .setTheme(1) // light theme
                    .setMode(2) // selection details mode
                    .build());

            // Giving the masked wallet request code 1003 makes the wallet fragment's change flow
            // return as REQUEST_CODE_CHANGE_MASKED_WALLET, which the host activity routes back
            // here.
            WalletFragmentInitParams.Builder startParamsBuilder = WalletFragmentInitParams.newBuilder()
                    .setMaskedWallet(mMaskedWallet)
                    .setMaskedWalletRequestCode(REQUEST_CODE_CHANGE_MASKED_WALLET)
                    .setAccountName(getWalletAccountName());
            mWalletFragment.initialize(startParamsBuilder.build());
            
            // replace xml holder with support wallet fragment
            getActivity().getSupportFragmentManager().beginTransaction().replace( R.id.google_wallet_layout, mWalletFragment).commit();
            
        }
    }
	
    protected boolean processIntent(Intent intent) {
           // The masked wallet and the order summary are read independently: an intent that
           // carries only OrderSummary still updates mOrderInfo but returns false.
           MaskedWallet maskedWallet = intent.getParcelableExtra("EXTRA_MASKED_WALLET");
           
           Serializable object = intent.getSerializableExtra("OrderSummary");
           if (object != null) {
           	mOrderInfo = (CartOrderInfo)object;
           }

           if (maskedWallet != null) {
               mMaskedWallet = maskedWallet;
               return true;
           }
           // No wallet data in the intent
           return false;
       }
    
	/**
	 * Rebuilds the wallet view only when the new intent carries a masked wallet.
	 */
	protected void onNewIntent(Intent intent) {
		if (processIntent(intent)) {
			updateUiForNewMaskedWallet();
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dialog is hidden for every routed code, including 201 and 1001, which no case below
        // handles.
        mProgressDialog.hide();
        
        // -1 stands for no error code, used when data is null or lacks the extra; it is neither
        // 402 nor 413, so such failures are never retried.
        int errorCode = -1;
        
        if (data != null) {
            errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
        }

        switch (requestCode) {
            case 1000: // resolution of a wallet connection error
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // After a connection error is resolved, the wallet client is connected
                        // again.
                        mWalletClient.connect();
                        break;
                    default:
                        handleUnrecoverableGoogleWalletError(errorCode);
                        break;
                }
                break;

            case 1004: // full wallet request
                // Re-enables continue after any 1004 result, including a cancel. A retry started
                // by handleError disables it again.
                holdButtons(false);
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Load the actual FullWallet
                        if (data != null && data.hasExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET")) {
                            mFullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                            saveWalletAccountName(mFullWallet);
                            
                            // fetchTransactionStatus leads to pay, which sends this wallet's
                            // payment token to the checkout.
                            fetchTransactionStatus();
                        } else if (data.hasExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET")) {
                            mMaskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                            mNeedRecreate = false;
                            
                            mActivityLaunchIntent.putExtra("EXTRA_MASKED_WALLET", mMaskedWallet);
                            mActivityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            
                            startActivity(mActivityLaunchIntent);                        	
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        // Other result codes go to handleError, which may start one retry.
                        handleError(errorCode);
                        break;
                }
                break;

            case REQUEST_CODE_CHANGE_MASKED_WALLET:
                switch (resultCode) {
                    case Activity.RESULT_OK: 
                    	mMaskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                    	mNeedRecreate = false;

                    	// Rebuilds the details view around the newly chosen masked wallet.
                    	updateUiForNewMaskedWallet();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        handleError(errorCode);
                        break;
                }
                
            	// This runs after handleError, so the continue button ends up enabled even when a
            	// retry has started.
            	holdButtons(false);
                break;
        }
    }

    private void fetchTransactionStatus() {
        pay();
    }

	private void pay() {
		DebugLog.d("pay", "pay: result token received");
		
		// The cast assumes the host is AndroidPayConfirmActivity; a detached fragment gets null
		// and pays nothing.
		AndroidPayConfirmActivity prev=(AndroidPayConfirmActivity)this.getActivity();
		if(prev!=null)
		{
			// The activity's checkout way selects the CheckoutFactory, and payByAndroidPay gets
			// the activity, its original order id and product, and the full wallet's token.
			CheckoutFactory checkoutManager=ProductCheckoutManager.getCheckoutFactory(prev.getCheckOut());

			checkoutManager.payByAndroidPay(prev,false,prev.getOriginalOrderId(),mFullWallet.getPaymentMethodToken().getToken(),prev.getProduct());
		}
	}

	/**
     * Retries loading the full wallet for recoverable errors, otherwise handles
     * the error as an unrecoverable Google Wallet error.
     */
    @Override
	protected void handleError(int errorCode) {
        if (checkAndRetryFullWallet(errorCode)) {
            return;
        }

        // For example, a first 413 starts a retry and returns early, while a second 413 or any
        // other code, such as 404, arrives here.
        handleUnrecoverableGoogleWalletError(errorCode);            
    }

	@Override
    protected void release() {
    	
    }
    
	/**
     * Launches loadFullWallet() for the current masked wallet.
     */
    private void getFullWallet () {
        try {
        	// The button is disabled before the request, so repeated taps cannot start a second
        	// loadFullWallet, and both catch blocks below enable it again.
        	holdButtons(true);
        	
            // The result arrives later through the host activity's onActivityResult as request
            // code 1004, which the activity routes to this fragment.
            Wallet.Payments.loadFullWallet(mWalletClient,
                    WalletUtil.createFullWalletRequest(mOrderInfo, mMaskedWallet.getGoogleTransactionId()),
                    1004);
        } catch (WalletUtil.InvalidPriceFormat e) {
        	holdButtons(false);       	
        	
        	// Dismissed here rather than hidden, since no result will arrive for a request that
        	// was never sent.
        	if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
        		mProgressDialog.dismiss(); 
        	}
        	        	
            // InvalidPriceFormat, raised while building the request from mOrderInfo, shows a toast
            // about the order summary, while other exceptions are only reported.
            CommonToast.makeText(getActivity(), R.string.DLG_TITLE_UNABLE_OBTAIN_ORDER_SUMMARY, Toast.LENGTH_LONG).show();
            ErrorLog.sendExceptionToGA(e);
        }catch (Exception e) {
			// Other failures re-enable the button, dismiss the dialog and report the exception.
			e.printStackTrace();
			holdButtons(false);
			if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
				mProgressDialog.dismiss();
			}
			ErrorLog.sendExceptionToGA(e);
		}
    }
    
    private void holdButtons(boolean bHold) {
    	// true disables the continue button and false enables it.
    	m_continueButton.setEnabled( !bHold );
    }

    /**
     * Retries a failed loadFullWallet() request up to MAX_FULL_WALLET_RETRIES times before failing.
     * This method returns true if retry is initialized, false otherwise.
     */
    private boolean checkAndRetryFullWallet (int errorCode) {
    	// Only codes 402 and 413 count as retryable.
    	if ( errorCode == 402 ||
    			errorCode == 413 ) {
		    // With MAX_FULL_WALLET_RETRIES at 1, the first retryable error sees a count of 0,
		    // raises it to 1 and retries, and the next sees 1 and is not retried. The count is not
		    // reset in this class, so later requests in the same fragment get no retry.
		    if (mRetryLoadFullWalletCount < MAX_FULL_WALLET_RETRIES) {
		        mRetryLoadFullWalletCount++;
		        
		        getFullWallet();
		        return true; // retry started
		    } 
		}

        return false; 
    }

}
