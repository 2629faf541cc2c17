package com.zallero.dorsadex.repository.interceptor;

import com.zallero.account.model.User;
import com.dorsadex.service.security.SecurityUtils;

/**
 * Static access to the current user for code outside the Spring beans. The provider is set once
 * for the whole application.
 */
public final class CurrentUserResolver {

    /**
     * volatile so a provider set on one thread is visible to all threads.
     */
    private static volatile ICurrentUserProvider provider;

    private CurrentUserResolver() {
    }

    public static void setProvider(ICurrentUserProvider currentUserProvider) {
        provider = currentUserProvider;
    }

    public static ICurrentUserProvider getProvider() {
        return provider;
    }

    public static User getUser() {
        // Without a provider, the user comes from SecurityUtils.
        return provider != null ? provider.getCurrentUser() : SecurityUtils.getCurrentUser();
    }

    /**
     * @return the name of the current user, or null when nobody is signed in
     */
    public static String getUsername() {
        User user = getUser();
        // When no User object is found, the name still falls back to
        // SecurityUtils.getCurrentUserName.
        return user != null ? user.getUsername() : SecurityUtils.getCurrentUserName();
    }
}
