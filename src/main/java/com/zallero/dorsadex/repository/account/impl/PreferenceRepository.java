/*
 * Reads, writes and deletes key-value preferences, each scoped either to one user by user id or,
 * when the user is null, to the global set whose user id is null. Lookups and deletes build
 * different HQL for the two scopes, because a null user id has to be matched with "is null"
 * instead of a bound parameter. It also collects the non-empty address lists stored under the
 * notification key for all users together.
 */
package com.zallero.dorsadex.repository.account.impl;

import com.zallero.account.model.Preference;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.dorsadex.repository.account.IPreferenceRepository;
import com.zallero.repository.GenericRepository;

import java.util.Collection;
import java.util.List;

import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class PreferenceRepository extends GenericRepository<Preference, Long> implements IPreferenceRepository {

    @Override
    public Preference getUserPreference(String key, User user) {
        Query<Preference> query;
        if (user == null) {
            // A null user selects global rows; "p.userId = :userId" bound to null would match no
            // row at all.
            query = getSession().createQuery("from Preference p where p.key = :key and p.userId is null order by p.id", Preference.class);
        } else {
            query = getSession().createQuery("from Preference p where p.key = :key and p.userId = :userId order by p.id", Preference.class)
                    .setParameter("userId", user.getId());
        }
        // If several rows share the key and scope, the lowest id is returned; if none match, the
        // result is null.
        List<Preference> result = query.setParameter("key", key).setMaxResults(1).list();
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public void saveUserPreference(Preference preference) {
        saveOrUpdate(preference);
    }

    @Override
    public void removeUserPreferences(User user, String key, boolean exactMatch) {
        // For a prefix delete the key gets a trailing %, so "grid." removes "grid.cols" and
        // "grid.rows"; any % or _ already in the key also acts as a wildcard.
        String keyCondition = exactMatch ? "p.key = :key" : "p.key like :key";
        String userCondition = user == null ? "p.userId is null" : "p.userId = :userId";
        Query<?> query = getSession().createQuery("delete from Preference p where " + keyCondition + " and " + userCondition)
                .setParameter("key", exactMatch ? key : key + "%");
        // The userId parameter appears only in the user-scoped statement, so it is bound only in
        // that case.
        if (user != null) {
            query.setParameter("userId", user.getId());
        }
        // The bulk HQL delete runs directly in the database and does not update Preference objects
        // already loaded in the session.
        query.executeUpdate();
    }

    @Override
    public Collection<Preference> findUserPreferenceByTemplate(User user, String keyTemplate) {
        // Unlike the prefix delete, the template is passed through unchanged, so callers must add
        // their own % wildcards.
        if (user == null) {
            return getSession().createQuery("from Preference p where p.key like :key and p.userId is null", Preference.class)
                    .setParameter("key", keyTemplate).list();
        }
        return getSession().createQuery("from Preference p where p.key like :key and p.userId = :userId", Preference.class)
                .setParameter("key", keyTemplate).setParameter("userId", user.getId()).list();
    }

    @Override
    public List<String> getUserEmailsForRunCompletionNotification() {
        // Only user-scoped rows are counted: global rows and null or empty values are skipped.
        // Each element is one stored value, which may hold several addresses.
        return getSession().createQuery("select p.stringValue from Preference p where p.key = :key"
                + " and p.userId is not null and p.stringValue is not null and p.stringValue <> ''", String.class)
                .setParameter("key", PreferenceKeys.NOTIFICATION_MAILS_KEY.name()).list();
    }
}
