/*
 * Holds general application settings bound from Spring properties and from SecureProperty fields.
 * Most getters return the injected value unchanged. The host and context-path getters fall back to
 * the ds.* values when PropertyUtils reports the wf.* value as not defined, and store that
 * fallback in the field, so later calls return it directly. getApplicationUrl joins the two
 * results with no separator.
 */
package com.dorsadex.service.properties;

import com.dorsadex.secretmanagement.integration.SecureProperty;
import com.dorsadex.utils.property.PropertyUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApplicationPropertiesBean {

    @Value("${application.maximum.processing.count}")
    private int maximumProcessingCount;

    @Value("${wf.resource.url}")
    private String applicationResourceUrl;

    @Value("${template.auto.update.macro}")
    private boolean autoUpdateMacroTemplates;

    @Value("${entity.version.timestamp.displayed}")
    private boolean entityVersionTimestampDisplayed;

    @Value("${wf.application.host}")
    private String applicationHost;

    @Value("${wf.application.url}")
    private String applicationContextPath;

    @Value("${ds.application.host}")
    private String dsApplicationHost;

    @Value("${ds.application.url}")
    private String dsApplicationContextPath;

    @Value("${rest.form.auth.enable:false}")
    private Boolean restFormAuthEnable;

    @SecureProperty("dorsadex.accessKey")
    private String dorsadexAccessKey;

    @SecureProperty("dorsadex.secretKey")
    private String dorsadexSecretKey;

    @Value("${generate.confidence.input.for.next.step}")
    private boolean confidenceInputGenerationEnabled;

    /**
     * Kept as one raw string; splitting it into separate formats is left to the caller.
     */
    @Value("${ie.date.formats}")
    private String supportedDateFormats;

    /**
     * The "#{null}" default makes the field null when the property is absent, so
     * getPmApplicationHost can return null.
     */
    @Value("${pm.application.host:#{null}}")
    private String pmApplicationHost;

    @Value("${wf.nodeId}")
    private String nodeId;

    /**
     * The maximum number of items allowed to be processed simultaneously.
     * @return
     */
    public int getMaximumProcessingCount() {
        return maximumProcessingCount;
    }

    /**
     * Returns the application resource URL.
     *
     * @return application resource URL
     */
    public String getApplicationResourceUrl() {
        return applicationResourceUrl;
    }

    /**
     * Indicates whether to update macro templates during startup.
     *
     * @return <code>true</code> if need to update otherwise <code>false</code>
     */
    public boolean isAutoUpdateMacroTemplates() {
        return autoUpdateMacroTemplates;
    }

    public String getApplicationHost() {
        // Overwrites the field itself, so after a fallback the wf value is replaced for the life
        // of the bean.
        if (PropertyUtils.isPropertyNotDefined(applicationHost)) {
            applicationHost = dsApplicationHost;
        }
        return applicationHost;
    }

    public String getApplicationContextPath() {
        if (PropertyUtils.isPropertyNotDefined(applicationContextPath)) {
            applicationContextPath = dsApplicationContextPath;
        }
        return applicationContextPath;
    }

    public String getApplicationUrl() {
        return String.format("%s%s", getApplicationHost(), getApplicationContextPath());
    }

    public String getDorsadexAccessKey() {
        return dorsadexAccessKey;
    }

    public String getDorsadexSecretKey() {
        return dorsadexSecretKey;
    }

    public boolean isEntityVersionTimestampDisplayed() {
        return entityVersionTimestampDisplayed;
    }

    public Boolean getRestFormAuthEnable() {
        return restFormAuthEnable;
    }

    public boolean isConfidenceInputGenerationEnabled() {
        return confidenceInputGenerationEnabled;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getPmApplicationHost() {
        return pmApplicationHost;
    }

    public String getSupportedDateFormats() {
        return supportedDateFormats;
    }
}
