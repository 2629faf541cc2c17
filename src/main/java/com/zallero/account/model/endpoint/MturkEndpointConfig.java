/*
 * Embeddable, so these fields become columns of the owning entity's table (License embeds it)
 * rather than a table of their own. It holds the driver id, the access key, a notification
 * address, and submit, search and error-page addresses for sandbox and production. getSubmitUrl
 * picks between the plain sandbox and production submit addresses by a flag.
 * License.isVirtualizerDriver compares driverId with its constant.
 */
package com.zallero.account.model.endpoint;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Endpoint of the crowd marketplace a license works against: the driver that talks to it, the
 * access key and the addresses used in task pages and notifications.
 */
@Embeddable
public class MturkEndpointConfig {

    /**
     * Compared by License.isVirtualizerDriver with "virtualizer"; a null here never matches.
     */
    private String driverId;

    /**
     * Stored as a plain column in the owning row, next to the addresses.
     */
    private String accessKey;

    private String notificationDestinationUrl;

    private String sandboxSubmitUrl;

    private String secureSandboxSubmitUrl;

    private String productionSubmitUrl;

    private String secureProductionSubmitUrl;

    private String sandboxSearchUrl;

    private String productionSearchUrl;

    /**
     * Both error-page addresses get 1024 characters, whereas the other columns keep the JPA
     * default length of 255.
     */
    @Column(length = 1024)
    private String oopsSandboxUrl;

    @Column(length = 1024)
    private String oopsProductionUrl;

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getNotificationDestinationUrl() {
        return notificationDestinationUrl;
    }

    public void setNotificationDestinationUrl(String notificationDestinationUrl) {
        this.notificationDestinationUrl = notificationDestinationUrl;
    }

    public String getSandboxSubmitUrl() {
        return sandboxSubmitUrl;
    }

    public void setSandboxSubmitUrl(String sandboxSubmitUrl) {
        this.sandboxSubmitUrl = sandboxSubmitUrl;
    }

    public String getSecureSandboxSubmitUrl() {
        return secureSandboxSubmitUrl;
    }

    public void setSecureSandboxSubmitUrl(String secureSandboxSubmitUrl) {
        this.secureSandboxSubmitUrl = secureSandboxSubmitUrl;
    }

    public String getProductionSubmitUrl() {
        return productionSubmitUrl;
    }

    public void setProductionSubmitUrl(String productionSubmitUrl) {
        this.productionSubmitUrl = productionSubmitUrl;
    }

    public String getSecureProductionSubmitUrl() {
        return secureProductionSubmitUrl;
    }

    public void setSecureProductionSubmitUrl(String secureProductionSubmitUrl) {
        this.secureProductionSubmitUrl = secureProductionSubmitUrl;
    }

    /**
     * @return the submit address of the sandbox or of production
     */
    public String getSubmitUrl(boolean sandbox) {
        // Only the plain variants are chosen: getSubmitUrl(true) returns sandboxSubmitUrl even
        // when secureSandboxSubmitUrl is set, and it returns null when the chosen address is
        // unset.
        return sandbox ? sandboxSubmitUrl : productionSubmitUrl;
    }

    public String getSandboxSearchUrl() {
        return sandboxSearchUrl;
    }

    public void setSandboxSearchUrl(String sandboxSearchUrl) {
        this.sandboxSearchUrl = sandboxSearchUrl;
    }

    public String getProductionSearchUrl() {
        return productionSearchUrl;
    }

    public void setProductionSearchUrl(String productionSearchUrl) {
        this.productionSearchUrl = productionSearchUrl;
    }

    public String getOopsSandboxUrl() {
        return oopsSandboxUrl;
    }

    public void setOopsSandboxUrl(String oopsSandboxUrl) {
        this.oopsSandboxUrl = oopsSandboxUrl;
    }

    public String getOopsProductionUrl() {
        return oopsProductionUrl;
    }

    public void setOopsProductionUrl(String oopsProductionUrl) {
        this.oopsProductionUrl = oopsProductionUrl;
    }
}
