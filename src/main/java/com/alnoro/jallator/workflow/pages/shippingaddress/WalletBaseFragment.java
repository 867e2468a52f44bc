package com.alnoro.jallator.workflow.pages.shippingaddress;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.FullWallet;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.wrenda.commonlibrary.view.CommonToast;
import com.zalrolix.fptiles.ww.R;

/**
 * Base of the wallet payment fragments: the order summary being paid, the wallet client, the progress
 * dialog, and the wallet account name kept for the next payment (PurpleRainApp.clearWalletAccountName
 * forgets it).
 */
public abstract class WalletBaseFragment extends Fragment {

    protected CartOrderInfo mOrderInfo;
    // Google Wallet is not served (stand-in in stubs/): no wallet service to connect a client to.
    protected GoogleApiClient mWalletClient;
    protected ProgressDialog mProgressDialog;

    protected void initializeProgressDialog() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
    }

    protected String getWalletAccountName() {
        return PreferenceStore.instance().getString("google_wallet_account", null);
    }

    protected void saveWalletAccountName(FullWallet fullWallet) {
        PreferenceStore.instance().putString("google_wallet_account", fullWallet.getEmail());
    }

    protected void handleUnrecoverableGoogleWalletError(int errorCode) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        CommonToast.makeText(getActivity(), R.string.DLG_TITLE_PAYMENT_FAILED, Toast.LENGTH_LONG).show();
    }

    protected abstract void handleError(int errorCode);

    protected abstract void release();

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
