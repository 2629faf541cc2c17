/*
 * Spring Security user lookup that loads a user with groups, roles and permissions through the
 * user service and wraps it in MturkUserDetails. Unlike the lookup registered as
 * userDetailsService, it applies no account status check.
 */
package com.zallero.dorsadex.web.security;

import com.zallero.account.model.User;
import com.zallero.requester.service.account.IUserService;
import com.dorsadex.service.security.MturkUserDetails;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class InternalUserDetailsService implements UserDetailsService {

    @Autowired
    private IUserService userService;

    @Override
    public UserDetails loadUserByUsername(String username) {
        User user = userService.getByUsernameWithUserGroupsRolesAndPermissions(username);
        // An unknown name becomes UsernameNotFoundException, the exception the UserDetailsService
        // contract uses for that case.
        if (user == null) {
            throw new UsernameNotFoundException("Username = '" + username + "'");
        }
        return new MturkUserDetails(user);
    }

}
