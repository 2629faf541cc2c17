package com.dorsadex.secretmanagement.exception;

/**
 * The secret store rejected a secret because its alias or key holds characters it does not allow.
 */
public class InvalidSecretCharactersException extends SecretManagementException {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only; unlike the parent, no cause can be attached.
	 */
	public InvalidSecretCharactersException(String message) {
		super(message);
	}
}
