package com.dorsadex.service.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;

/**
 * HTTP header helpers.
 */
public final class HeaderUtil {

	private HeaderUtil() {
	}

	/**
	 * Adds HTTP basic authorization for the user; nothing is added without a user name.
	 */
	public static void createAuthorizationHeader(HttpHeaders headers, String username, String password) {
		// Leaves the headers untouched, including any Authorization value already set.
		if (StringUtils.isEmpty(username)) {
			return;
		}
		// A null password is sent as empty, e.g. user "u" gives "u:".
		String credentials = username + ":" + StringUtils.defaultString(password);
		// Replaces any earlier Authorization value. UTF-8 bytes keep non-ASCII names and passwords
		// encoded the same way everywhere.
		headers.set(HttpHeaders.AUTHORIZATION,
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}
}
