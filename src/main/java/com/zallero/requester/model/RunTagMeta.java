package com.zallero.requester.model;

/**
 * Property paths of {@link RunTag}.
 */
public final class RunTagMeta {

	private RunTagMeta() {
	}

	/**
	 * Returns a new path to the owning run on each call.
	 */
	public static MetaPath run() {
		return new MetaPath("run");
	}
}
