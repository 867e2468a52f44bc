package com.alnoro.jallator.workflow.pages.payment;

import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;

/**
 * Holds the bank account information for ELV payment
 */
public class ELVInformation implements Serializable {

	/**
	 * Changing this makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1503254531465767980L;
	/**
	 * Store account holder name
	 */
	public String _accountholdername;
	
	/**
	 * Store ELV bank account number
	 */
	public String _bankAccountNumber;
	
	
	/**
	 * Store confirm ELV bank account number data, used for confirmation
	 */
	public String _bankAccountNumber2;
	
	/**
	 * Store ELV bank name
	 */
	public String _bankname;
	
	/**
	 * Store ELV bank location ID
	 */
	public String _bankLocationId;
	
	/*
	 * Store ELV bank location name
	 */
	public String _bankLocation;
	
	/*
	 * Store ELV recharge agreement ID
	 */
	public String _elvRechareAgreementId;
	
	/**
	 * Every field starts empty, so a fresh instance fails isValid on the holder name.
	 */
	public ELVInformation () {
		_accountholdername = "";
		_bankAccountNumber = "";
		_bankAccountNumber2 = "";
		_bankname = "";
		_bankLocationId = "";
		_bankLocation = "";
		_elvRechareAgreementId = "";
	}
	
	/**
	 * Verify all fields for ELV if they are valid or not
	 * @return 0 for all valid. Else the string resource id of the error
	 */
	public int isValid(boolean bLogin){
		
		// Checks run in field order, and the first failure's string id is returned. When bLogin is
		// false, the confirm number must also be non-empty and the location ID must have exactly 8
		// characters.
		if(_accountholdername == null || _accountholdername.isEmpty()) {
			return R.string.elv_accountHolderName_invalid;
		}
		
		if(_bankAccountNumber == null || _bankAccountNumber.isEmpty()) {
			return R.string.elv_bankAccountNumber_invalid;
		}
		
		if(!bLogin)
		{
			if(_bankAccountNumber2 == null || _bankAccountNumber2.isEmpty()) {
				return R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID;
			}
		}
		if(_bankname == null || _bankname.isEmpty()) {
			return R.string.elv_bankName_invalid;
		}
		
		if(_bankLocationId == null || _bankLocationId.isEmpty()) {
			return R.string.elv_bankLocationId_invalid;
		}
		if(!bLogin)
		{
			// Counts characters. For example, "1234567" (7) fails, but only when bLogin is false.
			if(_bankLocationId.length() !=8)
			return R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR;
		}
		if(_bankLocation == null || _bankLocation.isEmpty()) {
			return R.string.elv_bankLocation_invalid;
		}
		
		
		// 0 is never a valid resource id, so callers can tell success from an error string.
		return 0;//means valid	
	}
	
	
}
