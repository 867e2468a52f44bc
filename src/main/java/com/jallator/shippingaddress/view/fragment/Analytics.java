package com.jallator.shippingaddress.view.fragment;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.view.presenter.AddressPresenter;

/**
 * Records a page action of the address screens and hands it to the current workflow, which
 * carries it out.
 */
public class Analytics {

    public static void track(AddressPresenter.PageAction pageAction) {
        ScreenLog.i("ShippingAddress", pageAction.name());
        CurrentUser.getWorkflow().handleAction(pageAction);
    }
}
