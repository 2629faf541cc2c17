/*
 * Collects Tableau REST API settings that Spring injects through @Value. These are the site, the
 * API prefix, the sign-in and sign-out commands, request templates for site id, site users,
 * workbooks, project description, views and trusted tickets, a default table column count and a
 * workbook cache lifetime. The class only stores and returns these values, and filling in the
 * templates is left to callers. Both connection property classes extend it, so each of those beans
 * gets its own injected copy of these same keys.
 */
package com.dorsadex.service.properties.tableau;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("tableauProperties")
public class TableauProperties {

    /**
     * The subclasses return this as both site name and project name.
     */
    @Value("${tableau.site}")
    private String site;

    @Value("${tableau.rest.api.prefix}")
    private String tableauApiPrefix;

    @Value("${tableau.rest.api.command.signin}")
    private String tableauSignInCommand;

    @Value("${tableau.rest.api.command.template.getsiteid}")
    private String tableauGetSiteIdCommandTemplate;

    @Value("${tableau.rest.api.command.template.getsiteusers}")
    private String tableauGetSiteUsersCommandTemplate;

    @Value("${tableau.rest.api.command.template.getworkbookforuser}")
    private String tableauGetWorkbookForUserCommandTemplate;

    @Value("${tableau.rest.api.command.template.getprojectdescription}")
    private String tableauGetProjectDescriptionCommandTemplate;

    @Value("${tableau.rest.api.command.template.getviewsforworkbook}")
    private String tableauGetViewsForWorkbookCommandTemplate;

    @Value("${tableau.rest.api.command.signout}")
    private String tableauSignOutCommand;

    @Value("${tableau.server.trusted.ticket.request.template}")
    private String tableauGetTrustedTicketTemplate;

    /**
     * Injected as an int, so the configured text must parse as a whole number; unlike the cache
     * lifetime below, this key has no fallback.
     */
    @Value("${tableau.widget.table.columns.default}")
    private int defaultColumnSize;

    /**
     * Falls back to 30 when the key is absent, and any configured value must be a whole number of
     * minutes.
     */
    @Value("${tableau.workbook.cache.expired.minutes:30}")
    private int tableauWorkBookCacheExpiredInMinutes;

    public String getSite() {
        return site;
    }

    public String getTableauApiPrefix() {
        return tableauApiPrefix;
    }

    public String getTableauSignInCommand() {
        return tableauSignInCommand;
    }

    public String getTableauGetSiteIdCommandTemplate() {
        return tableauGetSiteIdCommandTemplate;
    }

    public String getTableauGetSiteUsersCommandTemplate() {
        return tableauGetSiteUsersCommandTemplate;
    }

    public String getTableauGetWorkbookForUserCommandTemplate() {
        return tableauGetWorkbookForUserCommandTemplate;
    }

    public String getTableauGetProjectDescriptionCommandTemplate() {
        return tableauGetProjectDescriptionCommandTemplate;
    }

    public String getTableauGetViewsForWorkbookCommandTemplate() {
        return tableauGetViewsForWorkbookCommandTemplate;
    }

    public String getTableauSignOutCommand() {
        return tableauSignOutCommand;
    }

    public String getTableauGetTrustedTicketTemplate() {
        return tableauGetTrustedTicketTemplate;
    }

    public int getDefaultColumnSize() {
        return defaultColumnSize;
    }

    public int getTableauWorkBookCacheExpiredInMinutes() {
        return tableauWorkBookCacheExpiredInMinutes;
    }
}
