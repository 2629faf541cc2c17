/*
 * Exposes the URL, user and password for the Tableau database, each in a field tagged with its
 * @SecureProperty key. Nothing in the class assigns these fields, so the getters return whatever
 * was put there, possibly null.
 */
package com.dorsadex.service.properties.tableau;

import com.dorsadex.secretmanagement.integration.SecureProperty;

import org.springframework.stereotype.Component;

/**
 * Class to keep properties for Tableau Database
 */
@Component
public class TableauDBProperties {

    @SecureProperty("tableau.db.url")
    private String tableauDbUrl;

    @SecureProperty("tableau.db.user")
    private String tableauDbUser;

    @SecureProperty("tableau.db.password")
    private String tableauDbPassword;

    public String getTableauDbUrl() {
        return tableauDbUrl;
    }

    public String getTableauDbUser() {
        return tableauDbUser;
    }

    public String getTableauDbPassword() {
        return tableauDbPassword;
    }

}
