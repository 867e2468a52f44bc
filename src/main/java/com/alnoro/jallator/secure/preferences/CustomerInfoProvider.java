/*
 * Registers the customer_info/# content URI, under an authority built from the package name, on
 * the URI matcher inherited from BaseCustomerInfoProvider.
 */
package com.alnoro.jallator.secure.preferences;

import com.alnoro.jallator.RegionHelper;
import com.alnoro.wrenda.commonlibrary.contentprovider.BaseCustomerInfoProvider;

/** <br>
 * 注册本应用的customer_info URI */
public class CustomerInfoProvider extends BaseCustomerInfoProvider {
  static {
    // Runs once at class load; match code 1 marks such URIs.
    uriMatcher.addURI(String.format("%s.customerInfoProvider", RegionHelper.getPTPackageName()), "customer_info/#", 1);
  }
}
