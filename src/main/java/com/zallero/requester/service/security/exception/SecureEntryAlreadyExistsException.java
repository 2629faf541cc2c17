/*
 * Checked exception that SecureStorageService.saveEntry throws when the requested alias is already
 * in the safe.
 */
package com.zallero.requester.service.security.exception;

public class SecureEntryAlreadyExistsException extends Exception{

	private static final long serialVersionUID = 9135897135086191863L;
	
	public SecureEntryAlreadyExistsException() {
		super();
	}
	
	public SecureEntryAlreadyExistsException(String msg) {
		super(msg);
	}
}
