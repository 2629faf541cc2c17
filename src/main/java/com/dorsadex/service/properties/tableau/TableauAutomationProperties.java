/*
 * Supplies the settings for one Tableau connection. Host, user name and password sit in fields
 * tagged with @SecureProperty keys, and nothing in this class assigns them. The site comes from
 * the inherited TableauProperties, and as a TableauConnectionProps the class reports that site as
 * both site name and project name. It also returns two fixed workbook names that no property can
 * change.
 */
package com.dorsadex.service.properties.tableau;

import com.dorsadex.secretmanagement.integration.SecureProperty;
import com.dorsadex.service.tableau.TableauConnectionProps;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("tableauAutomationProperties")
public class TableauAutomationProperties extends TableauProperties implements TableauConnectionProps {

    private final static String AUTOMATION_WORKBOOK = "WF-Automation-r";
    private final static String NEW_AUTOMATION_WORKBOOK = "WF-Automation-j";
    public static final String PROPERTY_AUTOMATION_HOST = "tableau.automation.host";
    public static final String PROPERTY_AUTOMATION_USERNAME = "tableau.automation.username";
    public static final String PROPERTY_AUTOMATION_PWD = "tableau.automation.password";

    @SecureProperty(PROPERTY_AUTOMATION_HOST)
    private String host;

    @SecureProperty(PROPERTY_AUTOMATION_USERNAME)
    private String username;

    @SecureProperty(PROPERTY_AUTOMATION_PWD)
    private String password;

    /**
     * True only when host, user name and password are all non-null and non-empty. For example, an
     * empty password makes it false even when host and user name are set.
     */
    public Boolean getEnabled() {
        return StringUtils.isNoneEmpty(host, username, password);
    }

    @Override
    public String getHost() {
        return host;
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
        // Project name and site name are the same value, the one injected from the tableau.site
        // key.
        return this.getSite();
    }

    public String getWorkbook() {
        return AUTOMATION_WORKBOOK;
    }

    public String getNewWorkbook() {
        return NEW_AUTOMATION_WORKBOOK;
    }

    @Override
    public String getSiteName() {
        return this.getSite();
    }
}
