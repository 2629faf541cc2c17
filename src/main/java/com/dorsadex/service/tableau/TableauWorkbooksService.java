/*
 * Supplies the workbooks of a configured project, with their views attached, plus trusted tickets,
 * keeping workbook lists in a Guava LoadingCache keyed by connection properties. On a cache miss,
 * WorkbookCacheLoader signs in through TableauFacade and lists the user's workbooks. It keeps
 * those in the configured project, fetches each one's views and keeps only workbooks that got at
 * least one view, then signs out. Loader failures are logged and become an empty list, which is
 * cached like any other result until the entry expires. The public lookups filter the cached list
 * by exact name or name suffix; trusted tickets bypass the cache.
 */
package com.dorsadex.service.tableau;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.dorsadex.service.properties.tableau.TableauProperties;
import com.dorsadex.service.tableau.dto.response.TableauViewsResponse;
import com.dorsadex.service.tableau.dto.response.TableauWorkBooksResponse;
import com.dorsadex.service.tableau.exceptions.TableauException;
import com.dorsadex.service.tableau.model.TableauCredential;
import com.dorsadex.service.tableau.model.TableauView;
import com.dorsadex.service.tableau.model.TableauWorkBook;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TableauWorkbooksService {
    private static final Logger logger = LoggerFactory.getLogger(TableauWorkbooksService.class);

    private static final String NO_WORKBOOKS_FOUND_MESSAGE_TEMPLATE = "No workbooks found on server. tableauHost: '{}', projectName: '{}', siteID: '{}'";
    private static final String TRUSTED_TICKET_EXCEPTION_MESSAGE_TEMPLATE = "Cant get trusted ticket. Url = '%s'\nParams: [ userName = '%s' targetSite = '%s' ]";

    /**
     * Exact, case-sensitive name of the main dashboard workbook; custom dashboards are recognised
     * by the suffix at the end of the name instead.
     */
    protected static final String MAIN_DASHBOARD_WORKBOOK = "Analytics_WB";
    protected static final String CUSTOM_DASHBOARD_WORKBOOK_SUFFIX = "_custom";
    /**
     * Ticket value that validateTicket rejects, alongside null and empty.
     */
    protected static final String FAILED_TICKET = "-1";

    private static final int WORKBOOKS_MAXIMUM_CACHE_SIZE = 100;

    private final TableauFacade tableauFacade;

    /**
     * Not final, so setWorkbookCache can replace it. Keys are compared by the equals and hashCode
     * of the TableauConnectionProps implementation, so props objects must be value-equal to share
     * an entry.
     */
    private LoadingCache<TableauConnectionProps, List<TableauWorkBook>> workbookCache;

    /////////////////////////////
    //Spring constructors
    /////////////////////////////
    @Autowired
    public TableauWorkbooksService(@Qualifier("tableauProperties") TableauProperties tableauProperties,
                                   TableauFacade tableauFacade) {
        this.tableauFacade = tableauFacade;
        // Entries expire the configured number of minutes after loading, and entries are evicted
        // once more than 100 connection settings are held.
        workbookCache = CacheBuilder.newBuilder()
                .expireAfterWrite(tableauProperties.getTableauWorkBookCacheExpiredInMinutes(), TimeUnit.MINUTES)
                .maximumSize(WORKBOOKS_MAXIMUM_CACHE_SIZE)
                .build(new WorkbookCacheLoader());
    }

    protected class WorkbookCacheLoader extends CacheLoader<TableauConnectionProps, List<TableauWorkBook>> {
        @Override
        public List<TableauWorkBook> load(@Nonnull TableauConnectionProps tableauConnectionProps) {
            return loadWorkbooks(tableauConnectionProps);
        }

        /**
         * Sign-out happens only after findWorkbooks returns. A TableauException from sign-in or
         * sign-out is logged and yields an empty list instead of failing the cache lookup.
         */
        private List<TableauWorkBook> loadWorkbooks(TableauConnectionProps connectionProps) {
            try {
                String tableauHost = connectionProps.getHost();
                TableauCredential credential = tableauFacade.signIn(connectionProps);
                List<TableauWorkBook> workbooks = findWorkbooks(connectionProps, credential);
                tableauFacade.signOut(tableauHost, credential.getToken());
                return workbooks;
            } catch (TableauException e) {
                logger.error(e.getMessage(), e);
                return Collections.emptyList();
            }
        }

        private List<TableauWorkBook> findWorkbooks(TableauConnectionProps connectionProps, TableauCredential credential) {
            List<TableauWorkBook> workbooks = getTableauWorkBooks(connectionProps, credential);
            // The peek must sit between the two filters: it adds views to each workbook in the
            // project so the second filter can drop those still without views. The project name
            // match ignores case. For example, five workbooks, three in the project and one of
            // those without views, yield two.
            List<TableauWorkBook> result = workbooks.stream()
                    .filter(wb -> wb.getProject().getName().equalsIgnoreCase(connectionProps.getProjectName()))
                    .peek(wb -> fetchWorkbookWithView(wb, connectionProps, credential))
                    .filter(wb -> !CollectionUtils.isEmpty(wb.getTableauViews()))
                    .collect(Collectors.toList());
            if (result.isEmpty()) {
                logger.error(NO_WORKBOOKS_FOUND_MESSAGE_TEMPLATE, connectionProps.getHost(), connectionProps.getProjectName(), credential.getSite().getId());
            }
            return result;
        }

        private List<TableauWorkBook> getTableauWorkBooks(TableauConnectionProps connectionProps, TableauCredential credential) {
            try {
                TableauWorkBooksResponse tableauWorkBooksResponse = tableauFacade.getWorkbooks(connectionProps, credential);
                // A null workbook list inside the wrapper becomes an empty list, so the stream in
                // findWorkbooks never sees null.
                List<TableauWorkBook> workbooks = tableauWorkBooksResponse.getTableauWorkBooks().getWorkbooks();

                return ObjectUtils.defaultIfNull(workbooks, Collections.emptyList());

            } catch (TableauException e) {
                logger.error(e.getMessage(), e);
                logger.warn("Cant find workbooks for user: id = [ {} ]", credential.getUser().getId());
                return Collections.emptyList();
            }
        }

        /**
         * Mutates the workbook: each view gets the workbook's name and the views are added to it.
         * On an empty list or a TableauException nothing is added, so findWorkbooks then drops the
         * workbook.
         */
        private void fetchWorkbookWithView(TableauWorkBook wb, TableauConnectionProps props, TableauCredential credential) {
            try {
                TableauViewsResponse viewsResponse = tableauFacade.getWorkbookViews(wb, props, credential);
                List<TableauView> views = viewsResponse.getTableauViews().getViews();

                if (CollectionUtils.isNotEmpty(views)) {
                    views.forEach(tableauView -> {
                        tableauView.setWorkBookName(wb.getName());
                    });

                    wb.addTableauViews(views);
                } else {
                    logger.warn("Tableau view for workbook '{}' is empty. tableauHost: '{}', siteID: '{}'", wb.getId(), props.getHost(), credential.getSite().getId());
                }

            } catch (TableauException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public List<TableauWorkBook> getWorkbooks(TableauConnectionProps connectionProps) {
        // getUnchecked loads on a miss and wraps any unchecked loader failure; the loader already
        // turns TableauExceptions into an empty list.
        return workbookCache.getUnchecked(connectionProps);
    }

    public Optional<TableauWorkBook> getMainDashboardWorkbook(TableauConnectionProps connectionProps) {
        // Takes the first cached workbook whose name equals MAIN_DASHBOARD_WORKBOOK exactly;
        // absence is logged and returned as an empty Optional.
        Optional<TableauWorkBook> mainWorkbook = workbookCache.getUnchecked(connectionProps)
                .stream()
                .filter(wb -> Objects.equals(wb.getName(), MAIN_DASHBOARD_WORKBOOK))
                .findFirst();
        if (!mainWorkbook.isPresent()) {
            logger.warn("WARNING: Main workbook not found.");
        }
        return mainWorkbook;
    }

    public List<TableauWorkBook> getCustomDashboardWorkbooks(TableauConnectionProps connectionProps) {
        List<TableauWorkBook> customWorkbooks = getWorkbooks(connectionProps, CUSTOM_DASHBOARD_WORKBOOK_SUFFIX);
        if (CollectionUtils.isEmpty(customWorkbooks)) {
            logger.warn("WARNING: Custom workbooks not found.");
        }
        return customWorkbooks;
    }

    /**
     * Case-sensitive suffix match on the cached list, so Sales_custom matches _custom but
     * Sales_Custom does not; each call builds a new list.
     */
    public List<TableauWorkBook> getWorkbooks(TableauConnectionProps connectionProps, String wbSuffix) {
        return workbookCache.getUnchecked(connectionProps).stream()
                .filter(wb -> wb.getName().endsWith(wbSuffix))
                .collect(Collectors.toList());
    }

    public Optional<String> getTrustedTicket(TableauConnectionProps props) {
        return getTrustedTicket(props.getHost(), props.getSiteName(), props.getUsername());
    }

    /**
     * The second argument is passed on as the facade's site name. Any TableauException, including
     * a rejected ticket, is logged with host, user and site and yields an empty Optional.
     */
    public Optional<String> getTrustedTicket(String tableauHost, String trustedSiteId, String tableauUser) {
        try {
            String ticket = tableauFacade.getTrustedTicket(tableauHost, trustedSiteId, tableauUser);
            validateTicket(ticket);
            return Optional.of(ticket);
        } catch (TableauException e) {
            logger.error(String.format(TRUSTED_TICKET_EXCEPTION_MESSAGE_TEMPLATE, tableauHost, tableauUser, trustedSiteId), e);
            return Optional.empty();
        }
    }

    private void validateTicket(String ticket) throws TableauException {
        // A null, empty or FAILED_TICKET value counts as a failure.
        if (FAILED_TICKET.equals(ticket) || StringUtils.isEmpty(ticket))
            throw new TableauException("Unable to get valid trusted ticket from Tableau. Tableau ticket returned with value " + ticket);
    }

    /**
     * Swaps in another cache, for example one with a different loader; all later lookups use the
     * new instance.
     */
    protected void setWorkbookCache(LoadingCache<TableauConnectionProps, List<TableauWorkBook>> workbookCache) {
        this.workbookCache = workbookCache;
    }
}
