/*
 * Immutable holder whose two fields are set once in the constructor and read through getters.
 */
package com.dorsadex.utils.security;

/**
 * A user name and password pair.
 */
public class Credentials {

	private final String username;

	private final String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Leaves the password out, so logging the object shows only the user name.
	 */
	@Override
	public String toString() {
		return "Credentials[" + username + "]";
	}
}
