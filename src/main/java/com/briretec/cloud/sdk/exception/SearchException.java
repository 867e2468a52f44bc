/*
 * A CloudAPIException subclass whose protected no-argument constructor leaves code and message
 * null.
 */
package com.briretec.cloud.sdk.exception;

public class SearchException extends CloudAPIException {

	@Override
	public String getMessage() {
		return this.message;
	}

	protected SearchException() {
		super((ErrorCode) null, (String) null);
	}
}
