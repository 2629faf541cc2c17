package com.zallero.requester.model;

/**
 * Property paths of {@link AwsHit}.
 */
public final class AwsHitMeta {

	private AwsHitMeta() {
	}

	/**
	 * Has to keep matching the name of the run property of AwsHit.
	 */
	public static MetaPath.RunPath run() {
		return new MetaPath.RunPath("run");
	}
}
