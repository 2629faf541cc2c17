/*
 * Holds connection settings for the automation service: the URL, user name and password come from
 * SecureProperty keys, and a default target quality comes from a plain property with no default.
 */
package com.dorsadex.service.properties;

import com.dorsadex.secretmanagement.integration.SecureProperty;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AutomationProperties {
    /**
     * Public so other code can use the same key that binds serviceURL.
     */
    public static final String PROPERTY_AUTOMATION_URL = "automation.application.url";

    @SecureProperty(PROPERTY_AUTOMATION_URL)
    private String serviceURL;

    @SecureProperty("automation.username")
    private String serviceUsername;

    @SecureProperty("automation.password")
    private String servicePassword;

    // Default target quality used when none is specified.
    @Value("${automation.default.target.quality}")
    private double defaultTargetQuality;

    public String getServiceURL() {
        return serviceURL;
    }

    public String getServiceUsername() {
        return serviceUsername;
    }

    public String getServicePassword() {
        return servicePassword;
    }

    public double getDefaultTargetQuality() {
        return defaultTargetQuality;
    }
}
