package com.zallero.dorsadex.repository.interceptor;

import com.zallero.account.model.User;

/**
 * Supplies the user on whose behalf entities are written.
 */
public interface ICurrentUserProvider {

    /**
     * @return the current user, or null when nobody is signed in
     */
    User getCurrentUser();
}
