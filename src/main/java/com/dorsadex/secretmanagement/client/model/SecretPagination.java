/*
 * A page of a safe's secrets with no setters: the list, where the page starts and how many secrets
 * exist in all.
 */
package com.dorsadex.secretmanagement.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the secrets of a safe.
 */
public class SecretPagination {

	/**
	 * Empty rather than null when the no-argument constructor is used.
	 */
	private List<Secret> secrets = new ArrayList<>();

	private int offset;

	private int total;

	public SecretPagination() {
	}

	public SecretPagination(List<Secret> secrets, int offset, int total) {
		this.secrets = secrets;
		this.offset = offset;
		this.total = total;
	}

	public List<Secret> getSecrets() {
		return secrets;
	}

	public int getOffset() {
		return offset;
	}

	public int getTotal() {
		return total;
	}
}
