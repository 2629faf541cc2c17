/*
 * Holds the WFBI URL and credentials and derives a Tableau service URL from the base URL after
 * injection. initTableauServiceProperties only warns about missing values, so the bean still
 * starts without them.
 */
package com.dorsadex.service.properties;

import com.dorsadex.secretmanagement.integration.SecureProperty;
import com.dorsadex.utils.property.PropertyUtils;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WFBIProperties {

    private static final Logger logger = LoggerFactory.getLogger(WFBIProperties.class);
    private static final String TABLEAU_SERVICE = "/tableau";

    public static final String WFBI_URL = "wfbi.url";
    public static final String PROPERTY_USERNAME = "wfbi.username";
    public static final String PROPERTY_PASSWORD = "wfbi.password";

    /**
     * Derived in initTableauServiceProperties, not injected; stays null when the base URL is not
     * defined.
     */
    private String wfbiServiceUrl;

    @SecureProperty(WFBI_URL)
    private String wfbiUrl;

    @SecureProperty(PROPERTY_USERNAME)
    private String wfbiUsername;

    @SecureProperty(PROPERTY_PASSWORD)
    private String wfbiPassword;

    @PostConstruct
    public void initTableauServiceProperties() {
        if (PropertyUtils.isPropertyNotDefined(wfbiUrl)) {
            logger.warn("WFBI service url is not defined");
        } else {
            // Appends /tableau as plain text: a base ending in /bi gives /bi/tableau, while a base
            // ending in a slash gives a double slash.
            wfbiServiceUrl = wfbiUrl + TABLEAU_SERVICE;
        }
        // Missing credentials are only logged; unlike the URL, they change no derived state.
        if (PropertyUtils.isPropertyNotDefined(wfbiUsername)) {
            logger.warn("WFBI service username is not defined");
        }
        if (PropertyUtils.isPropertyNotDefined(wfbiPassword)) {
            logger.warn("WFBI service password is not defined");
        }
    }

    public String getWfbiServiceUrl() {
        return wfbiServiceUrl;
    }

    public String getUrl() {
        return wfbiUrl;
    }

    public String getUsername() {
        return wfbiUsername;
    }

    public String getPassword() {
        return wfbiPassword;
    }
}
