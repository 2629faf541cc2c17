package com.dorsadex.secretmanagement.client.model;

import java.time.LocalDateTime;

/**
 * One entry of a safe: the value is stored under the alias, the key names what the value is (for
 * example a user name the password belongs to).
 */
public class Secret {

	private String alias;

	/**
	 * The alias, key and value are kept as given by the constructor, null included.
	 */
	private String key;

	private String value;

	/**
	 * No constructor sets this; it stays null until setLastUpdated is called.
	 */
	private LocalDateTime lastUpdated;

	/**
	 * Leaves every field null, alias included.
	 */
	public Secret() {
	}

	public Secret(String alias, String key, String value) {
		this.alias = alias;
		this.key = key;
		this.value = value;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public LocalDateTime getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(LocalDateTime lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
