/*
 * Spring service for Filter entities that answers user-scoped lookups through the filter
 * repository and reshapes the results. getAssignedFilters gathers a user's own filters and those
 * reached through user groups, then folds them so only one Filter per type remains, with extra
 * filters merged in as subgroups. delete refuses to remove a filter that is still linked to users
 * or groups, and copyFilters clones filters under prefixed names for the current user. The
 * class-level @Transactional puts each public method in a transaction, and most query methods mark
 * theirs read-only.
 */
package com.zallero.requester.service.filter.impl;

import com.zallero.account.model.Filter;
import com.zallero.account.model.FilterItem;
import com.zallero.account.model.FilterItemSubgroup;
import com.zallero.account.model.User;
import com.zallero.account.model.enums.FilterTypeEnum;
import com.zallero.mturk.string.utils.StringUtils;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.filter.IFilterService;
import com.zallero.dorsadex.repository.account.IUserRepository;
import com.zallero.dorsadex.repository.filter.IFilterRepository;
import com.dorsadex.service.security.SecurityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FilterService extends BaseService<Filter, Long> implements IFilterService
{
	private static final Logger logger = LoggerFactory.getLogger(FilterService.class);

	@Autowired
	private IFilterRepository filterRepository;

	@Autowired
	private IUserRepository userRepository;

	/**
	 * Deletes only when the loaded filter has no assigned users and no user groups, delegating to
	 * BaseService in that case; otherwise it logs the id and returns false without touching the
	 * entity.
	 */
	@Override
	public boolean delete(Long id)
	{
		Filter filter = getById(id);
		if (filter.getAssignedUsers().isEmpty() && filter.getUserGroups().isEmpty())
		{
			return super.delete(id);
		}
		logger.error("Cannot delete filter [id={}] because it used in user group(s) or assigned to user(s)", id);
		return false;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Filter> getFilters(User user, FilterTypeEnum filterTypeEnum)
	{
		return filterRepository.getShared(user.getId(), filterTypeEnum);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Filter> getFilters(User user, FilterTypeEnum filterTypeEnum, String filterName)
	{
		return filterRepository.getShared(user.getId(), filterTypeEnum, filterName);
	}

    @Override
	public List<Filter> getFilters(User user)
	{
		return filterRepository.getShared(user.getId());
	}

	/**
	 * The group filters are appended to the list returned by getAssigned, so the user's own
	 * filters come first and become the base that group filters of the same type are merged into.
	 * Example: an own filter of type A with one subgroup plus a group filter of type A with two
	 * subgroups yields one type-A filter marked complicated with three subgroups.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<Filter> getAssignedFilters(User user, FilterTypeEnum... typeEnum)
	{
		List<Filter> assignedFilters = filterRepository.getAssigned(user.getId(), typeEnum);
		List<Filter> assignedFiltersFromUserGroups = filterRepository.getAssignedFromUserGroups(user, typeEnum);

		assignedFilters.addAll(assignedFiltersFromUserGroups);

		List<Filter> mergedFilters = new ArrayList<>();

		mergeUserAndUserGroupFilters(assignedFilters, mergedFilters);

		return mergedFilters;
	}

	/**
	 * merges user and group filters. Filters with type and shared to user should be merged into one - simple filters should be converted into complicated one.
	 *
	 * @param assignedFilters
	 *            list of simple or complicated filters assigned to user and user groups
	 * @param mergedFilters
	 *            list of merged simple and complicated filters, there is only one filter of particular type (simple filter, if it is the only one filter of its type) or complicated filter with all
	 *            its criteria
	 */
	private void mergeUserAndUserGroupFilters(List<Filter> assignedFilters, List<Filter> mergedFilters)
	{
		// Keyed by type name, so the first filter seen for each type is kept and modified in
		// place; HashMap gives the returned list no defined order.
		Map<String, Filter> mergedFiltersMap = new HashMap<>();
		for (Filter filter : assignedFilters)
		{
			String type = filter.getType().name();
			Filter existedFilter = mergedFiltersMap.get(type);
			if (existedFilter != null)
			{
				// Any second occurrence of a type marks the kept filter complicated, even when
				// that occurrence is the same instance.
				existedFilter.setComplicated(true);
				for (FilterItemSubgroup subgroup : filter.getSubgroups())
				{
					Set<FilterItem> filterItems = subgroup.getFilterItems();
					FilterItem[] filterItemsArr = filterItems.toArray(new FilterItem[filterItems.size()]);
					// The identity check keeps a filter that appears twice in the list from having
					// its own subgroups copied into itself.
					if (existedFilter != filter)
					{
						// Each incoming subgroup becomes a new subgroup of the kept filter with
						// the same items and the same disjunction flag.
						FilterItemSubgroup filterItemSubgroup = existedFilter.addSubgroup(filterItemsArr);
						filterItemSubgroup.setDisjunction(subgroup.getDisjunction());
					}
				}
			}
			else
			{
				mergedFiltersMap.put(type, filter);
			}
		}

		mergedFilters.addAll(mergedFiltersMap.values());
	}

	@Override
	@Transactional(readOnly = true)
	public List<Filter> getAssignedFiltersByUserName(String userName, FilterTypeEnum... typeEnum)
	{
		// Loads the user by username with assignedFilters fetched eagerly, then reuses
		// getAssignedFilters so both entry points merge the same way.
		User user = userRepository.getEager("username", userName, "assignedFilters");
		return getAssignedFilters(user, typeEnum);
	}

    @Override
    public void evict(Filter filter) {
        filterRepository.evict(filter);
    }

    /**
     * Hands filterRepository to BaseService as the repository it works against.
     */
    @Override
	protected IGenericRepository<Filter, Long> getRepository()
	{
		return filterRepository;
	}

	@Override
	@Transactional(readOnly = true)
	public Filter getByIdIfOwnOrShared(Long id, User user, List<String> associations)
	{
		return filterRepository.fetchEagerlyByIdIfOwnOrShared(id, user, associations);
	}

    /**
     * Each id is loaded, cloned, renamed with the prefix and owned by the user from SecurityUtils
     * before being saved one by one in the same transaction.
     */
    @Override
    public void copyFilters(List<Long> filterIds, StringUtils.PrefixConfig prefix) {
        for (Long filterId : filterIds) {
            Filter sourceFilter = getById(filterId);
            Filter copiedFilter = sourceFilter.clone();
            copiedFilter.setName(StringUtils.generateNameWithPrefix(prefix,copiedFilter.getName(), 1000));
            copiedFilter.setUser(SecurityUtils.getCurrentUser());
            this.save(copiedFilter);
        }
    }
}
