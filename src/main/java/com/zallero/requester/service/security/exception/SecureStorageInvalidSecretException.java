/*
 * Checked exception that SecureStorageService throws when the backend rejects an entry's
 * characters; it carries the backend's message.
 */
package com.zallero.requester.service.security.exception;

public class SecureStorageInvalidSecretException extends Exception{

	private static final long serialVersionUID = 9135897135086191863L;
	
	public SecureStorageInvalidSecretException() {
		super();
	}
	
	public SecureStorageInvalidSecretException(String msg) {
		super(msg);
	}
}
