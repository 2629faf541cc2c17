/*
 * Holds a second Tableau connection's settings under the tableau.dashboard keys. Its own host,
 * user name and password come through @SecureProperty fields, and the site comes from the
 * inherited TableauProperties, which it returns as both site name and project name. Unlike the
 * automation settings it has no workbook names.
 */
package com.dorsadex.service.properties.tableau;

import com.dorsadex.secretmanagement.integration.SecureProperty;
import com.dorsadex.service.tableau.TableauConnectionProps;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("tableauDashboardProperties")
public class TableauDashboardProperties extends TableauProperties implements TableauConnectionProps {

    public static final String PROPERTY_DASHBOARD_HOST = "tableau.dashboard.host";
    public static final String PROPERTY_DASHBOARD_USERNAME = "tableau.dashboard.username";
    public static final String PROPERTY_DASHBOARD_PASSWORD = "tableau.dashboard.password";

    @SecureProperty(PROPERTY_DASHBOARD_HOST)
    private String host;

    @SecureProperty(PROPERTY_DASHBOARD_USERNAME)
    private String username;

    @SecureProperty(PROPERTY_DASHBOARD_PASSWORD)
    private String password;

    /**
     * Same rule as the automation settings: all three values must be non-empty for this connection
     * to count as enabled.
     */
    public Boolean getEnabled() {
        return StringUtils.isNoneEmpty(host, username, password);
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getSiteName() {
        return this.getSite();
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getProjectName() {
        return this.getSite();
    }
}
