package com.jallator.shippingaddress;

import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.jallator.shippingaddress.view.presenter.AddressPresenter;
import com.jallator.shippingaddress.view.presenter.AddressPresenterSmartStreet;
import com.jallator.shippingaddress.view.presenter.AddressPresenterVerify;

/**
 * The signed-in user as the host app hands it to AddressManager, and the page workflow the
 * address screens run. The static getters read the session held by AddressManager.
 */
public class CurrentUser {
    private static AddressPresenter workflow;

    private final String firstName;
    private final String lastName;
    private final String email;

    private CurrentUser(String firstName, String lastName, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public static String getUserEmail() {
        CurrentUser user = AddressManager.getInstance().getSession();
        return user == null ? null : user.email;
    }

    public static String getUserFirstName() {
        CurrentUser user = AddressManager.getInstance().getSession();
        return user == null ? null : user.firstName;
    }

    public static String getUserLastName() {
        CurrentUser user = AddressManager.getInstance().getSession();
        return user == null ? null : user.lastName;
    }

    /**
     * US addresses are checked by the address validation before they are saved; other regions
     * save them as entered.
     */
    public static AddressPresenter getWorkflow() {
        boolean verify = RegionUtils.isUS();
        if (workflow == null || (workflow instanceof AddressPresenterVerify) != verify) {
            workflow = verify ? new AddressPresenterVerify() : new AddressPresenterSmartStreet();
        }
        return workflow;
    }

    public static class SessionBuilder {
        private String firstName;
        private String lastName;
        private String email;

        public SessionBuilder setUserInfo(String firstName, String lastName, String email) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            return this;
        }

        public CurrentUser build() {
            return new CurrentUser(firstName, lastName, email);
        }
    }
}
