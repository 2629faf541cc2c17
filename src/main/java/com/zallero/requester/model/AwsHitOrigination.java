package com.zallero.requester.model;

/**
 * Where a hit was created.
 */
public enum AwsHitOrigination {
	/**
	 * The only constant, so every hit that has an origination has this one.
	 */
	INTERNAL
}
