/*
 * Runs a paged LDAP subtree search that gathers every value of one attribute across all matching
 * entries, and caches each result set by its search parameters. Callers go through
 * searchForSingleAttributeValues, which reads the Guava cache while holding the instance lock. On
 * a miss, the cache loader rebinds the template to a single read-only context and runs the page
 * loop in search. Filter arguments are encoded and substituted into the filter pattern before the
 * search. A mapper then adds attribute values to one set as each entry arrives.
 */
package org.springframework.security.ldap;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.support.SingleContextSource;

/**
 * Supports paged and cached LDAP search for groups.
 */
public class DorsadexLdapTemplate extends SpringSecurityLdapTemplate {
    private static final Logger logger = LoggerFactory.getLogger(DorsadexLdapTemplate.class);

    /**
     * Keyed by every search argument, including page size, so the same query with a different page
     * size is loaded and stored separately.
     */
    private LoadingCache<CacheKey, Set<String>> groupsResultCache;

    /**
     * Kept so that the next cache load can destroy the context it replaces.
     */
    private SingleContextSource singleContextSource;

    public DorsadexLdapTemplate(ContextSource contextSource, int searchGroupsResultExpirationTime) {
        super(contextSource);

        // Entries expire the configured number of seconds after their last read, not after they
        // were loaded; for example, with 300 a set read every minute is never reloaded.
        groupsResultCache = CacheBuilder.newBuilder()
                .expireAfterAccess(searchGroupsResultExpirationTime, TimeUnit.SECONDS)
                .concurrencyLevel(1)
                .build(new CacheLoader<CacheKey, Set<String>>() {
                    @Override
                    public Set<String> load(CacheKey key) {
                        // The loader binds this template to one read-only context so every page of
                        // the paged search runs on the same connection, which paged-results
                        // cookies require. This replaces the template's context source for all
                        // later calls, not only this load. The previously bound single context is closed.
                        SingleContextSource previous = singleContextSource;
                        singleContextSource = new SingleContextSource(contextSource.getReadOnlyContext());
                        setContextSource(singleContextSource);
                        if (previous != null) {
                            previous.destroy();
                        }
                        return search(key.base, key.filter, key.params, key.attributeName, key.pageSize);
                    }
                });
    }

    public Set<String> searchForSingleAttributeValues(String base, String filter, Object[] params, String attributeName, int pageSize) {
        // The lock serialises cache reads, so one load's rebinding of the context source cannot
        // interleave with another search on this template.
        synchronized (this) {
            try {
                return groupsResultCache.get(new CacheKey(base, filter, params, attributeName, pageSize));
            } catch (ExecutionException e) {
                // Failures inside the loader reach the caller unchecked, wrapped twice: in
                // ExecutionException by the cache, then here.
                throw new IllegalStateException(e);
            }
        }
    }

    private Set<String> search(String base, String filter, Object[] params, String attributeName, int pageSize) {

        HashSet<String> searchResult = new HashSet<>();
        // The mapper returns nothing useful; results reach the caller only through the set it
        // fills.
        ContextMapper roleMapper = createRoleMapper(attributeName, searchResult);
        // This processor only seeds the loop: the loop reads its cookie, which it was given as
        // null, so the first request asks for page one.
        PagedResultsDirContextProcessor processor = new PagedResultsDirContextProcessor(pageSize, null);

        SearchControls ctls = getSearchControls(attributeName);

        String formattedFilter = getFormattedFilter(filter, params);

        int currentPage = 1;
        do {
            // Each page needs a fresh processor carrying the cookie the server returned for the
            // previous page; the loop stops when the server returns no cookie, so a result that
            // fits in one page costs one request.
            processor = new PagedResultsDirContextProcessor(pageSize, processor.getCookie());
            search(base, formattedFilter, ctls, roleMapper, processor);
            logger.debug("Searching user groups - page #{} (pageSize={}), found={} records.",
                    new Object[]{currentPage++, pageSize, searchResult.size()});

        } while (processor.getCookie().getCookie() != null);

        return searchResult;
    }

    private String getFormattedFilter(String filter, Object[] params) {
        // Each argument is turned into a string with toString, so a null argument throws
        // NullPointerException; an empty array leaves the pattern unchanged except for
        // MessageFormat quoting rules.
        Object[] encodedParams = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            encodedParams[i] = LdapEncoder.filterEncode(params[i].toString());
        }
        // Placeholders are MessageFormat indexes; for example, "(member={0})" with argument "a*b"
        // becomes "(member=a\2ab)", so the star matches literally rather than as a wildcard.
        String formattedFilter = MessageFormat.format(filter, encodedParams);
        logger.debug("Using filter: " + formattedFilter);
        return formattedFilter;
    }

    private ContextMapper createRoleMapper(final String attributeName, final HashSet<String> set) {
        // Entries without the attribute are logged and skipped; duplicate values across entries
        // collapse in the set.
        return ctx -> {
            DirContextAdapter adapter = (DirContextAdapter) ctx;
            String[] values = adapter.getStringAttributes(attributeName);

            if (values == null || values.length == 0) {
                logger.debug("No attribute value found for '" + attributeName + "'");
            } else {
                set.addAll(Arrays.asList(values));
            }

            return null;
        };
    }

    private SearchControls getSearchControls(String attributeName) {
        SearchControls ctls = new SearchControls();
        // Searches the base entry and everything below it, fetching only the one requested
        // attribute to keep each page small.
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctls.setReturningAttributes(new String[]{attributeName});
        return ctls;
    }

    private class CacheKey {
        private String base;
        private String filter;
        private Object[] params;
        private String attributeName;
        private int pageSize;

        private CacheKey(String base, String filter, Object[] params, String attributeName, int pageSize) {
            this.base = base;
            this.filter = filter;
            this.params = params;
            this.attributeName = attributeName;
            this.pageSize = pageSize;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKey cacheKey = (CacheKey) o;
            // EqualsBuilder compares the params arrays element by element, so keys built from
            // separate arrays with equal contents find the same cache entry.
            return new EqualsBuilder()
                    .append(pageSize, cacheKey.pageSize)
                    .append(base, cacheKey.base)
                    .append(filter, cacheKey.filter)
                    .append(params, cacheKey.params)
                    .append(attributeName, cacheKey.attributeName).isEquals();
        }

        @Override
        public int hashCode() {
            // Hashes the same fields as equals, with arrays hashed by content, so equal keys land
            // in the same bucket.
            return new HashCodeBuilder(17, 37)
                    .append(base)
                    .append(filter)
                    .append(params)
                    .append(attributeName)
                    .append(pageSize)
                    .toHashCode();
        }
    }
}
