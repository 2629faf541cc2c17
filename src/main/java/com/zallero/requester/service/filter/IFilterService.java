package com.zallero.requester.service.filter;

import com.zallero.account.model.Filter;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.mturk.string.utils.StringUtils;
import com.zallero.requester.service.IBaseService;

import java.util.List;

/**
 * Interface with interaction methods for {@link Filter}
 */
public interface IFilterService extends IBaseService<Filter, Long>
{
	/**
	 * Returns list of filters that can be shared to user by specified user
	 * 
	 * @param user
	 *            user who wants to share filter
	 * @param filterTypeEnum
	 *            type of filter to be shared
	 * @return list of sharable filter
	 */
	List<Filter> getFilters(User user, FilterTypeEnum filterTypeEnum);

    /**
     * Variant of the shared-filter lookup that also narrows by filter name, delegated to the
     * repository together with the user id and type.
     */
    List<Filter> getFilters(User user, FilterTypeEnum filterTypeEnum, String filterName);

    /**
	 * Returns list of filters that can be shared to user by specified user
	 * 
	 * @param user
	 *            user who wants to share filter
	 * @return list of sharable filter
	 */
	List<Filter> getFilters(User user);

	/**
	 * Returns list of filters assigned to user: either by specific filters of user groups
	 * 
	 * @param user
	 *            whom filters are being returned
	 * @return filters assigned to user or its groups
	 */
	List<Filter> getAssignedFilters(User user, FilterTypeEnum... typeEnum);

	/**
	 * Returns list of filters assigned to user name: either by specific filters of user groups
	 *
	 * @param userName
	 *            whom filters are being returned
	 * @return filters assigned to user or its groups
	 */
	List<Filter> getAssignedFiltersByUserName(String userName, FilterTypeEnum... typeEnum);

	/**
	 * Detaches the filter from the persistence session, so later changes to the instance are not
	 * tracked and written back.
	 */
	void evict(Filter filter);

	/**
	 * Gets a filter of user or shared with him if it is few queries in one transaction
	 * 
	 * @param id
	 *            of a filter
	 * @param user
	 *            who requires access to the filter
	 * @return filter of user, if it is assigned to user or its userGroups and null otherwise
	 */
	Filter getByIdIfOwnOrShared(Long id, User user, List<String> associations);

    /**
     * Copies filters with specified ids
     * @param filterIds ids of the filters to be copied
     * @param prefix so generated names will be unique
     */
    void copyFilters(List<Long> filterIds, StringUtils.PrefixConfig prefix);
}
