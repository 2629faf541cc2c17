package com.zallero.dorsadex.repository.filter;

import com.zallero.account.model.Filter;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.repository.IGenericRepository;

import java.util.List;

/**
 * Filters a user may use: own and shared ones, and those assigned to the user or to the user's
 * groups. No filter type given means every type.
 */
public interface IFilterRepository extends IGenericRepository<Filter, Long> {

    List<Filter> getShared(Long userId);

    List<Filter> getShared(Long userId, FilterTypeEnum type);

    /**
     * Own or shared filters of the type with exactly this name, in id order. More than one may
     * match.
     */
    List<Filter> getShared(Long userId, FilterTypeEnum type, String name);

    List<Filter> getAssigned(Long userId, FilterTypeEnum... types);

    /**
     * user must not be null, because its id is read. Only active groups count.
     */
    List<Filter> getAssignedFromUserGroups(User user, FilterTypeEnum... types);

    /**
     * The filter with the associations initialized when the user owns it, it is shared or it is
     * assigned to the user or the user's groups; null otherwise.
     */
    Filter fetchEagerlyByIdIfOwnOrShared(Long id, User user, List<String> associations);
}
