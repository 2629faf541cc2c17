/*
 * Checked exception for a blank or missing safe, or for a failed secret-management call; the
 * Throwable constructor keeps the backend exception as the cause.
 */
package com.zallero.requester.service.security.exception;

public class SecureStorageUnavailableException extends Exception{

	private static final long serialVersionUID = 8978717191995395384L;
	
	public SecureStorageUnavailableException() {
		super();
	}
	
	public SecureStorageUnavailableException(String msg) {
		super(msg);
	}
	
	public SecureStorageUnavailableException(Throwable t) {
		super(t);
	}
}
