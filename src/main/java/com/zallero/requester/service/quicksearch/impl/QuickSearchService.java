/*
 * Runs full-text searches with Hibernate Search over every indexed entity class not named as
 * skipped, either in the global search properties or in the request. createLuceneQuery turns the
 * criteria into a Lucene query, and buildFullTextQuery binds it to the current session with paging
 * and sort. The public methods then either count the hits or list them. executeSearch also wraps
 * each hit in a display item and adds a parent: for TASK items, the campaign of the run with that
 * id; for AWS_HIT items, the run of the hit.
 */
package com.zallero.requester.service.quicksearch.impl;

import com.zallero.model.enums.IndexedEntityEnum;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.utils.PersistenceUtils;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.IndexedEntity;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.quicksearch.IQuickSearchService;
import com.zallero.requester.service.quicksearch.QuickSearchException;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;
import com.dorsadex.service.properties.SearchProperties;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.query.internal.ParameterMetadataImpl;
import org.hibernate.search.SearchFactory;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.hibernate.search.jpa.Search;
import org.hibernate.search.query.dsl.BooleanJunction;
import org.hibernate.search.query.dsl.QueryBuilder;
import org.hibernate.search.query.dsl.TermContext;
import org.hibernate.search.query.dsl.TermMatchingContext;
import org.hibernate.search.query.engine.spi.HSQuery;
import org.hibernate.search.query.hibernate.impl.FullTextQueryImpl;
import org.hibernate.search.spi.SearchIntegrator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class QuickSearchService implements IQuickSearchService{

    private static final Logger logger = LoggerFactory.getLogger(QuickSearchService.class);

    @Autowired
    private IRunService runService;

    @Autowired
    private IHitService hitService;

    /**
     * Supplies the comma-separated simple class names that every search skips; a request can add
     * more through its searchSkippedClasses criterion.
     */
    @Autowired
    private SearchProperties searchProperties;

    @PersistenceContext
    private EntityManager entityManager;


    @Override
    public int getCount(SimpleCriteriaBuilder criteria) throws QuickSearchException{
        try {
            Query luceneQuery = createLuceneQuery(criteria);
            if (luceneQuery == null) {
                return 0;
            }
            FullTextQueryImpl fullTextQuery = buildFullTextQuery(luceneQuery, null, null, null, criteria.getFirst("searchSkippedClasses"));
            return fullTextQuery.getResultSize();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new QuickSearchException("Error while executing Quick Search Query. Getting result count...", e);
        }
    }

    @Override
    public List<QuickSearchItemDto> executeSearch(SimpleCriteriaBuilder criteria) throws QuickSearchException{
        return convertToSearchResultList(executeGeneralSearch(criteria));
    }

    @Override
    public List executeGeneralSearch(SimpleCriteriaBuilder criteria) throws QuickSearchException{
        try {
            Query luceneQuery = createLuceneQuery(criteria);
            Integer firstResult = criteria.getFirstResult();
            Integer limit = criteria.getLimit();
            List<SortField> sortFields = criteria.getSortFields();
            FullTextQueryImpl fullTextQuery = buildFullTextQuery(luceneQuery, firstResult, limit, sortFields, criteria.getFirst("searchSkippedClasses"));
            return fullTextQuery.list();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new QuickSearchException("Error while executing Quick Search Query. Getting data...", e);
	    }
    }

    /**
     * The query builder is tied to the first non-skipped indexed class, so that class's field
     * mapping governs how fields are matched. Returns null when no indexed class remains.
     */
    private Query createLuceneQuery(SimpleCriteriaBuilder criteria) {
        FullTextEntityManager fullTextEntityManager = Search.getFullTextEntityManager(entityManager);

        Class<?> firstIndexedClass = QuickSearchUtils.evenOneIndexedClass(searchProperties.getSearchSkippedClasses(), criteria.getFirst("searchSkippedClasses"));
        if (null == firstIndexedClass) {
            logger.warn("No indexed classes...");
            return null;
        }

        SearchFactory searchFactory = fullTextEntityManager.getSearchFactory();

        QueryBuilder mythQB = searchFactory
                .buildQueryBuilder()
                .forEntity(firstIndexedClass)
                .get();

        TermContext keyword = mythQB.keyword();

        TermMatchingContext phraseContext;
        List<SimpleCriteriaBuilder.Expression> searchFieldExpressions = criteria.get("searchField");
        // Explicit searchField criteria replace the default field; only value expressions
        // contribute a field name, and other expressions are ignored.
        if (searchFieldExpressions != null && !searchFieldExpressions.isEmpty()) {
           List<String> searchFields = new ArrayList<>();
           for (SimpleCriteriaBuilder.Expression searchField : searchFieldExpressions) {
               if (searchField.isValueExpr()) {
                   searchFields.add(searchField.getValue().toString());
               }
           }
            phraseContext = keyword.onFields(searchFields.toArray(new String[searchFields.size()]));
        } else {
            // Without searchField, the word is matched against the combined indexedContent field.
            phraseContext = keyword.onField("indexedContent");
        }

        SimpleCriteriaBuilder.Expression firstSearchWord = criteria.getFirst("searchWord");
        SimpleCriteriaBuilder.Expression firstSearchEntity = criteria.getFirst("searchEntity");

        // Only the first searchWord value is matched.
        Query searchPhraseQuery = phraseContext.matching(firstSearchWord.getValue()).createQuery();

        SimpleCriteriaBuilder.Expression searchIndexedEntityExpression = criteria.getFirst("searchIndexedEntity");

        // Entity filtering needs both a searchIndexedEntity value expression whose value is
        // Boolean.TRUE and a searchEntity value expression. Otherwise the plain phrase query is
        // returned.
        boolean isEntityBasedQuery = searchIndexedEntityExpression != null && searchIndexedEntityExpression.isValueExpr() && searchIndexedEntityExpression.getValue() == Boolean.TRUE && firstSearchEntity != null && firstSearchEntity.isValueExpr();

        if (isEntityBasedQuery) {
            BooleanJunction andCondition = mythQB.bool();

            Query entityNameQuery = getEntityNameQuery(mythQB, firstSearchEntity);

            // Both clauses are required, so a hit must contain the word and also belong to the
            // requested entity type or types.
            return andCondition.must(searchPhraseQuery).must(entityNameQuery).createQuery();
        }

        return searchPhraseQuery;
    }

    /**
     * Filters on the typeOrderValue field: an 'in' condition becomes an OR over several values,
     * and any other condition becomes a single match on the value.
     */
    private Query getEntityNameQuery(QueryBuilder mythQB, SimpleCriteriaBuilder.Expression firstSearchEntity) {
        TermMatchingContext entityNameContext = mythQB.keyword().onField("typeOrderValue");

        if (SimpleCriteriaBuilder.Conditions.in.equals(firstSearchEntity.getType())) {
            return getWhereInQuery(mythQB, firstSearchEntity, entityNameContext);
        } else {
            return entityNameContext.matching(firstSearchEntity.getValue()).createQuery();
        }
    }

    /**
     * Expects the value as an Object array whose first element is a List of type values. Each
     * value becomes a should clause, so matching any one is enough; for example, [[a, b]] yields
     * typeOrderValue:a OR typeOrderValue:b. Any other shape returns null.
     */
    private Query getWhereInQuery(QueryBuilder mythQB, SimpleCriteriaBuilder.Expression firstSearchEntity, TermMatchingContext entityNameContext) {
        Object value = firstSearchEntity.getValue();
        if (value instanceof Object[] && ((Object[]) value).length > 0 && ((Object[]) value)[0] instanceof List) {
            BooleanJunction me = mythQB.bool();
            List entitiesObjArray = (ArrayList) ((Object[]) value)[0];
            for (Object part : entitiesObjArray) {
                me.should(entityNameContext.matching(part).createQuery());
            }
            return me.createQuery();
        }
        return null;
    }

    /**
     * The class list is recomputed with the same skip inputs as createLuceneQuery, so the
     * builder's class is among the query targets.
     */
    private FullTextQueryImpl buildFullTextQuery(Query luceneQuery, Integer firstResult, Integer limit, List<SortField> sortFields, SimpleCriteriaBuilder.Expression skippedClasses) {
        Class<?>[] allIndexedClasses = QuickSearchUtils.getIndexedClasses(searchProperties.getSearchSkippedClasses(), skippedClasses);
        //create native lucene query by unwrapping the search factory
        SearchFactory searchFactory = Search.getFullTextEntityManager(entityManager).getSearchFactory();
        // Unwrapping to SearchIntegrator lets the HSQuery be created directly against the explicit
        // class array.
        SearchIntegrator integrator = searchFactory.unwrap(SearchIntegrator.class);

        HSQuery hsQuery = integrator.createHSQuery(luceneQuery, allIndexedClasses);
		// Wraps the HSQuery in a full-text query bound to the Hibernate session behind the
		// injected EntityManager, so list() loads managed entities within this transaction.
		FullTextQueryImpl fullTextQuery = new FullTextQueryImpl(hsQuery, (SessionImplementor)entityManager.getDelegate(), new ParameterMetadataImpl(null, null));

        // Relevance is the default order; non-null sortFields replace it below.
        fullTextQuery.setSort(Sort.RELEVANCE);

        if (firstResult != null) {
            fullTextQuery.setFirstResult(firstResult);
        }
        if (limit != null) {
            fullTextQuery.setMaxResults(limit);
        }

        if (sortFields != null) {
	        fullTextQuery.setSort(PersistenceUtils.convertFullTextSort(sortFields));
        }

        return fullTextQuery;
    }
    
    /**
     * Every entity yields one item in input order, including those of unsupported type. Only TASK
     * and AWS_HIT items get a parent, and each costs one extra service lookup.
     */
    private List<QuickSearchItemDto> convertToSearchResultList(List<IndexedEntity> list) {
        List<QuickSearchItemDto> dto = new ArrayList<QuickSearchItemDto>(list.size());

        for (IndexedEntity indexedEntity : list) {
            QuickSearchItemDto searchItemDto = new QuickSearchItemDto(indexedEntity);

            dto.add(searchItemDto);
            if (searchItemDto.getType() != null) {
	            switch (searchItemDto.getType()) {
		            case TASK:
			            setParentItemForTask(searchItemDto);
			            break;
		            case AWS_HIT:
			            setParentItemForHit(searchItemDto);
			            break;
	            }
            } else {
            	logger.error("Found indexedEntity of unknow/unsupported type: "  + indexedEntity.getTypeOrderValue());
            }
        }
        return dto;
    }

    /**
     * Treats the item id as a hit UUID; the parent is the hit's run, shown as a TASK item keyed by
     * the run UUID.
     */
    private void setParentItemForHit(QuickSearchItemDto searchItemDto) {
        Run parentRun = hitService.getByUUID(searchItemDto.getId()).getRun();
        QuickSearchParentItem qsParentItem = new QuickSearchParentItem(IndexedEntityEnum.TASK, parentRun.getUuid(), parentRun.getTitle());
        searchItemDto.setParentItem(qsParentItem);
    }

    /**
     * Treats the item id as a run UUID; the parent is the run's campaign, keyed by its id
     * converted to text.
     */
    private void setParentItemForTask(QuickSearchItemDto searchItemDto) {
        Campaign parentCampaign = runService.getByUUID(searchItemDto.getId()).getCampaign();
        QuickSearchParentItem qsParentItem = new QuickSearchParentItem(IndexedEntityEnum.CAMPAIGN, parentCampaign.getId().toString(), parentCampaign.getTitle());
        searchItemDto.setParentItem(qsParentItem);
    }
}
