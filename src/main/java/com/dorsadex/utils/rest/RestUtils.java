package com.dorsadex.utils.rest;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Helpers for calls to outside REST services.
 */
public final class RestUtils {

	private RestUtils() {
	}

	/**
	 * Turns an answer saying the service can't be reached (502 Bad Gateway, 503 Service
	 * Unavailable, 504 Gateway Timeout) into a {@link ServiceNotAvailableException}; any other
	 * status is left to the caller.
	 */
	public static void verifyConnectionError(String serviceName, UriComponentsBuilder builder,
			HttpStatusCodeException e) throws ServiceNotAvailableException {
		HttpStatus status = e.getStatusCode();
		// Only these three statuses throw. 4xx and other 5xx answers return normally.
		if (status == HttpStatus.BAD_GATEWAY || status == HttpStatus.SERVICE_UNAVAILABLE
				|| status == HttpStatus.GATEWAY_TIMEOUT) {
			// The original exception is kept as the cause, so the status and response body stay
			// reachable.
			throw new ServiceNotAvailableException(serviceName + " is not available at " + builder.build().toUri()
					+ " (" + status.value() + " " + status.getReasonPhrase() + ")", e);
		}
	}
}
