/*
 * Hibernate queries for the filters a user may see. Two HQL fragments are shared between them:
 * own-or-shared, keyed on :userId, and membership through an active user group, keyed on :userId
 * and :active. Every query that embeds a fragment binds those names. Lists are sorted by name then
 * id, or by id alone, and the type varargs narrow a result only when non-empty.
 * fetchEagerlyByIdIfOwnOrShared combines all three ways of access before initializing the
 * requested associations.
 */
package com.zallero.dorsadex.repository.filter.impl;

import com.zallero.account.model.Filter;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.account.model.enums.UserGroupStatus;
import com.zallero.dorsadex.repository.filter.IFilterRepository;
import com.zallero.repository.GenericRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class FilterRepository extends GenericRepository<Filter, Long> implements IFilterRepository {

    /**
     * Fragment: the user owns the filter, or the filter's shared flag is set.
     */
    private static final String OWN_OR_SHARED = "(f.user.id = :userId or f.shared = true)";

    /**
     * Fragment: the filter is linked to a group with status :active that contains the user; groups
     * with any other status grant nothing.
     */
    private static final String IN_USER_GROUPS = "exists (select g.id from UserGroup g join g.users gu"
            + " where g member of f.userGroups and gu.id = :userId and g.status = :active)";

    @Override
    @Transactional(readOnly = true)
    public List<Filter> getShared(Long userId) {
        // Despite the name, this returns the user's own filters as well as shared ones, of every
        // type.
        return getSession().createQuery("from Filter f where " + OWN_OR_SHARED + " order by f.name, f.id", Filter.class)
                .setParameter("userId", userId)
                .list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Filter> getShared(Long userId, FilterTypeEnum type) {
        return getSession().createQuery("from Filter f where " + OWN_OR_SHARED + " and f.type = :type"
                + " order by f.name, f.id", Filter.class)
                .setParameter("userId", userId)
                .setParameter("type", type)
                .list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Filter> getShared(Long userId, FilterTypeEnum type, String name) {
        // Names may repeat, so a list is returned, ordered by id.
        return getSession().createQuery("from Filter f where " + OWN_OR_SHARED + " and f.type = :type"
                + " and f.name = :name order by f.id", Filter.class)
                .setParameter("userId", userId)
                .setParameter("type", type)
                .setParameter("name", name)
                .list();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Filter> getAssigned(Long userId, FilterTypeEnum... types) {
        // Null or empty types mean no type filter; the IN clause is added and bound only when
        // there are types, which avoids an empty IN list.
        boolean typed = types != null && types.length > 0;
        // Reads through the user's assignedFilters, so only filters assigned directly to the user
        // count here.
        Query<Filter> query = getSession().createQuery("select f from User u join u.assignedFilters f where u.id = :userId"
                + (typed ? " and f.type in (:types)" : "") + " order by f.id", Filter.class)
                .setParameter("userId", userId);
        if (typed) {
            query.setParameterList("types", Arrays.asList(types));
        }
        // The result is copied into a new ArrayList, so callers can modify it.
        return new ArrayList<>(query.list());
    }

    @Override
    @Transactional(readOnly = true)
    public List<Filter> getAssignedFromUserGroups(User user, FilterTypeEnum... types) {
        boolean typed = types != null && types.length > 0;
        // user must be non-null, because its id is read for the binding.
        Query<Filter> query = getSession().createQuery("from Filter f where " + IN_USER_GROUPS
                + (typed ? " and f.type in (:types)" : "") + " order by f.id", Filter.class)
                .setParameter("userId", user.getId())
                .setParameter("active", UserGroupStatus.ACTIVE);
        if (typed) {
            query.setParameterList("types", Arrays.asList(types));
        }
        return new ArrayList<>(query.list());
    }

    @Override
    @Transactional(readOnly = true)
    public Filter fetchEagerlyByIdIfOwnOrShared(Long id, User user, List<String> associations) {
        // A null id or null user returns null rather than failing.
        if (id == null || user == null) {
            return null;
        }
        // One query checks all three ways in: owned or shared, assigned directly, or through an
        // active group; a filter that fails all three gives an empty list and so null.
        List<Filter> result = getSession().createQuery("from Filter f where f.id = :id and (" + OWN_OR_SHARED
                + " or exists (select u.id from User u join u.assignedFilters af where u.id = :userId and af.id = f.id)"
                + " or " + IN_USER_GROUPS + ")", Filter.class)
                .setParameter("id", id)
                .setParameter("userId", user.getId())
                .setParameter("active", UserGroupStatus.ACTIVE)
                .list();
        if (result.isEmpty()) {
            return null;
        }
        Filter filter = result.get(0);
        // Only a filter that passed the access check gets its listed associations initialized.
        initialize(filter, associations);
        return filter;
    }
}
