package com.dorsadex.service.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

import com.zallero.account.model.User;

/**
 * The user of the current request or job, as held by the Spring Security context.
 */
public final class SecurityUtils {

	private SecurityUtils() {
	}

	/**
	 * @return the details of the authenticated user, or null when nobody is signed in
	 */
	public static UserDetails getCurrentUserDetails() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// A principal that is not a UserDetails, such as a bare name string, gives null here, as
		// no authentication does.
		if (authentication != null && authentication.getPrincipal() instanceof UserDetails) {
			return (UserDetails) authentication.getPrincipal();
		}
		return null;
	}

	/**
	 * @return the name of the authenticated user, or null when nobody is signed in
	 */
	public static String getCurrentUserName() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null) {
			return null;
		}
		UserDetails userDetails = getCurrentUserDetails();
		// Falls back to the authentication's own name when the principal is not a UserDetails.
		return userDetails != null ? userDetails.getUsername() : authentication.getName();
	}

	/**
	 * @return the user the authenticated principal was loaded from, or null
	 */
	public static User getCurrentUser() {
		UserDetails userDetails = getCurrentUserDetails();
		// Only MturkUserDetails carries the loaded user; any other UserDetails gives null.
		return userDetails instanceof MturkUserDetails ? ((MturkUserDetails) userDetails).getUser() : null;
	}

	/**
	 * Null whenever getCurrentUser is null.
	 */
	public static Long getCurrentUserId() {
		User user = getCurrentUser();
		return user != null ? user.getId() : null;
	}
}
