/*
 * Declares quick search over criteria: a hit count, a page of raw matched entities, or the same
 * page as display items with parent links.
 */
package com.zallero.requester.service.quicksearch;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.service.quicksearch.impl.QuickSearchItemDto;

import java.util.List;

public interface IQuickSearchService {

	public int getCount(SimpleCriteriaBuilder criteria) throws QuickSearchException;

	public List<QuickSearchItemDto> executeSearch(SimpleCriteriaBuilder criteria) throws QuickSearchException;

	public List executeGeneralSearch(SimpleCriteriaBuilder criteria) throws QuickSearchException;
}
