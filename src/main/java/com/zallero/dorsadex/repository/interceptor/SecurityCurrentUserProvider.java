/*
 * Looks up the stored user whose user name matches the signed-in principal, and hands it to
 * whoever asks the resolver for the current user. A missing name gives null, and a name with no
 * stored record falls back to the user object that SecurityUtils builds itself.
 */
package com.zallero.dorsadex.repository.interceptor;

import com.zallero.account.model.User;
import com.zallero.dorsadex.repository.account.IUserRepository;
import com.dorsadex.service.security.SecurityUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The current user is the stored user of the authenticated principal. Registered with
 * {@link CurrentUserResolver} at start unless another provider was set before.
 */
@Component
public class SecurityCurrentUserProvider implements ICurrentUserProvider {

    @Autowired
    private IUserRepository userRepository;

    @PostConstruct
    public void register() {
        // The null check leaves any provider installed earlier in place, so only the first
        // registration takes effect.
        if (CurrentUserResolver.getProvider() == null) {
            CurrentUserResolver.setProvider(this);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public User getCurrentUser() {
        String username = SecurityUtils.getCurrentUserName();
        if (username == null) {
            return null;
        }
        User user = userRepository.getByProperty("username", username, true);
        return user != null ? user : SecurityUtils.getCurrentUser();
    }
}
