/*
 * Spring Security user lookup registered under the bean name userDetailsService. It loads the user
 * with groups, roles and permissions inside a transaction and rejects unknown, disabled and
 * deleted accounts with three different exceptions. Any other account is wrapped in
 * MturkUserDetails. Rejection texts are resolved from the injected message source in the JVM
 * default locale.
 */
package com.zallero.dorsadex.web.security;

import com.zallero.account.model.User;
import com.zallero.requester.model.enums.UserStatus;
import com.zallero.requester.service.account.IUserService;
import com.dorsadex.service.security.MturkUserDetails;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userDetailsService")
public class MturkUserDetailsService implements UserDetailsService {

    @Autowired
    private IUserService userService;

    @Autowired
    private ResourceBundleMessageSource messageSource;

    @Override
    @Transactional
    public UserDetails loadUserByUsername(String username) {
        User user = userService.getByUsernameWithUserGroupsRolesAndPermissions(username);
        if (user == null) {
            throw new UsernameNotFoundException("Username = '" + username + "'");
        }
        if (user.getStatus() == UserStatus.DISABLED) {
            throw new DisabledException(messageSource.getMessage("AbstractUserDetailsAuthenticationProvider.disabled", null, Locale.getDefault()));
        }
        // A deleted account is reported with the same exception type that a wrong password
        // produces, rather than as disabled.
        if (user.getStatus() == UserStatus.DELETED) {
            throw new BadCredentialsException(messageSource.getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials", null, Locale.getDefault()));
        }
        return new MturkUserDetails(user);
    }

}
