/*
 * Checked exception for a rejected password, created with or without a message.
 */
package com.zallero.requester.service.security.exception;

public class InvalidPasswordException extends Exception{

	private static final long serialVersionUID = 9135897135086191863L;
	
	public InvalidPasswordException() {
		super();
	}
	
	public InvalidPasswordException(String msg) {
		super(msg);
	}
}
