/*
 * Holds a bank-account payment form as serializable string fields that start empty, and checks
 * them. validate walks the fields in a fixed order and returns the string resource id of the first
 * failure, or 0 when all pass. Lenient mode skips two checks: that the confirmation is present,
 * and that the location id is eight characters long.
 */
package com.alnoro.jallator.workflow.pages.payment;

import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;

public class ElvPaymentInfo implements Serializable {
	private static final long serialVersionUID = 1503254531465767980L;
	public String accountHolderName = "";
	public String bankAccountNumber = "";
	public String accountNumberConfirmation = "";
	public String bankName = ""; // Bank Name
	public String bankLocationId = "";
	public String bankLocation = "";
	public String bankBranch = "";
	public String rechargeAgreementId = "";
	
	/**
	 * Stops at the first failing check, so only one message comes back. For example, an empty
	 * holder name and an empty bank name yield only the holder-name id.
	 */
	public int validate(boolean lenientValidation) {

		// Validation
		if (accountHolderName == null || accountHolderName.isEmpty()) {
			return R.string.elv_accountHolderName_invalid;
		} else if (bankAccountNumber == null || bankAccountNumber.isEmpty()) {
			return R.string.elv_bankAccountNumber_invalid;
		} else if (!lenientValidation && (accountNumberConfirmation == null || accountNumberConfirmation.isEmpty())) {
			return R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID;
		} else if (bankName == null || bankName.isEmpty()) {
			return R.string.elv_bankName_invalid;
		} else if (bankLocationId == null || bankLocationId.isEmpty()) {
			return R.string.elv_bankLocationId_invalid;
		} else if (!lenientValidation && bankLocationId.length() != 8) {
			return R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR;
		} else if (bankLocation == null || bankLocation.isEmpty()) {
			return R.string.elv_bankLocation_invalid;
		}

		return 0;
	}

}
