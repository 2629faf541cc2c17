package com.dorsadex.service.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import com.zallero.account.model.Permission;
import com.zallero.account.model.Role;
import com.zallero.account.model.User;
import com.zallero.account.model.UserGroup;

/**
 * The signed-in user as Spring Security holds it, built from a user loaded with its roles, its groups'
 * roles and their permissions. The authorities are the permissions of the user's roles and of the
 * roles of the user's groups, plus each role as {@code ROLE_<name>}.
 * Account status is checked by the user details services before this is built.
 */
public class MturkUserDetails implements UserDetails {

	private static final long serialVersionUID = 1L;

	private static final String ROLE_PREFIX = "ROLE_";

	private final User user;

	private final List<GrantedAuthority> authorities;

	/**
	 * Authorities are computed once here, so later changes to the user's roles are not reflected.
	 */
	public MturkUserDetails(User user) {
		this.user = user;
		// The set drops names reached through several roles or groups and keeps first-seen order,
		// with the user's own roles before group roles.
		Set<String> names = new LinkedHashSet<>();
		addRoles(names, user.getRoles());
		// A user with no groups gets only the authorities of its own roles.
		if (user.getUserGroups() != null) {
			for (UserGroup userGroup : user.getUserGroups()) {
				addRoles(names, userGroup.getRoles());
			}
		}
		// Built before the constructor ends, so getAuthorities never returns null.
		authorities = new ArrayList<>();
		for (String name : names) {
			authorities.add(new SimpleGrantedAuthority(name));
		}
	}

	private static void addRoles(Set<String> names, Set<Role> roles) {
		if (roles != null) {
			for (Role role : roles) {
				// Role ADMIN, for example, gives ROLE_ADMIN, while its permissions are added under
				// their bare names.
				names.add(ROLE_PREFIX + role.getName());
				addPermissions(names, role.getPermissions());
			}
		}
	}

	private static void addPermissions(Set<String> names, Set<Permission> permissions) {
		if (permissions != null) {
			for (Permission permission : permissions) {
				// Permissions without a name are skipped; otherwise the authority is the enum
				// constant's name.
				if (permission.getName() != null) {
					names.add(permission.getName().name());
				}
			}
		}
	}

	public User getUser() {
		return user;
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return authorities;
	}

	@Override
	public String getPassword() {
		return user.getPassword();
	}

	@Override
	public String getUsername() {
		return user.getUsername();
	}

	/**
	 * These four checks always pass, because account status is checked before this object is
	 * built.
	 */
	@Override
	public boolean isAccountNonExpired() {
		return true;
	}

	@Override
	public boolean isAccountNonLocked() {
		return true;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
