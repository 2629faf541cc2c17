package com.zallero.requester.model;

/**
 * Property paths of {@link Snapshot}.
 */
public final class SnapshotMeta {

	private SnapshotMeta() {
	}

	/**
	 * Returns a new path to the run property of a snapshot on each call.
	 */
	public static MetaPath run() {
		return new MetaPath("run");
	}
}
