package com.zallero.dorsadex.repository.account;

import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.repository.IGenericRepository;

import java.util.Collection;
import java.util.List;

/**
 * Preferences keyed by text; a preference with no user id is a global one that no single user
 * owns.
 */
public interface IPreferenceRepository extends IGenericRepository<Preference, Long> {

    /**
     * The preference of the user (null user: the global one) with exactly this key, or null.
     */
    Preference getUserPreference(String key, User user);

    /**
     * Inserts the preference when it is new, otherwise updates the stored row.
     */
    void saveUserPreference(Preference preference);

    /**
     * Removes the user's preferences whose key equals the key, or starts with it when exactMatch is
     * false.
     */
    void removeUserPreferences(User user, String key, boolean exactMatch);

    /**
     * The user's preferences whose key matches the LIKE pattern.
     */
    Collection<Preference> findUserPreferenceByTemplate(User user, String keyTemplate);

    /**
     * The stored addresses (comma-separated lists) that want run completion mails.
     */
    List<String> getUserEmailsForRunCompletionNotification();
}
