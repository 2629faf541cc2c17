/*
 * Stands in for the error the crowd marketplace (Mechanical Turk requester service) answers with; part of the
 * in-memory stand-in MarketplaceServer.
 */
package com.zallero.crowdcontrol.mturk.sandbox;

public class MarketplaceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final boolean unavailable;

	public MarketplaceException(String message) {
		this(message, false);
	}

	public MarketplaceException(String message, boolean unavailable) {
		super(message);
		this.unavailable = unavailable;
	}

	/**
	 * True when the server could not serve the call at all (as opposed to refusing it).
	 */
	public boolean isUnavailable() {
		return unavailable;
	}
}
