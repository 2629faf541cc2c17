package com.zallero.requester.model.json;

/**
 * Audit payload of a secure storage entry: what of the entry was viewed, if anything.
 */
public class JsonSecureEntry {

	private String viewed;

	public JsonSecureEntry() {
	}

	public JsonSecureEntry(String viewed) {
		this.viewed = viewed;
	}
}
