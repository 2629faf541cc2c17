package com.zallero.crowdcontrol.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Access to what Spring keeps for the current thread: the signed-in user and the HTTP request.
 */
public final class SpringUtils {

	private SpringUtils() {
	}

	/**
	 * The signed-in user, or null when nobody is signed in.
	 */
	public static UserDetails getCurrentUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Anonymous access has a String principal, so it also yields null here.
		if (authentication != null && authentication.getPrincipal() instanceof UserDetails) {
			return (UserDetails) authentication.getPrincipal();
		}
		return null;
	}

	/**
	 * The HTTP request served by this thread, or null outside a request.
	 */
	public static HttpServletRequest getCurrentRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// Off a request thread the attributes are null, so this returns null. Non-servlet
		// attributes also give null.
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}
}
