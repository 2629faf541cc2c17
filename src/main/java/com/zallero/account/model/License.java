package com.zallero.account.model;

import com.zallero.account.model.endpoint.MturkEndpointConfig;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Credentials of the account at a crowd marketplace, with the balance last read from it.
 */
@Entity
public class License {

    /**
     * Driver id of the crowd virtualizer, which serves sandbox and production itself.
     */
    public static final String VIRTUALIZER_DRIVER_ID = "virtualizer";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String uuid;

    private String name;

    private Boolean activeInd;

    private Boolean valid;

    private String balance;

    /**
     * Starts at zero but may be set to null; getBalanceNumber turns null into zero.
     */
    private Double balanceValue = 0d;

    @Embedded
    private MturkEndpointConfig endpointConfig;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getActiveInd() {
        return activeInd;
    }

    public void setActiveInd(Boolean activeInd) {
        this.activeInd = activeInd;
    }

    /**
     * A null activeInd counts as inactive.
     */
    public boolean isActive() {
        return Boolean.TRUE.equals(activeInd);
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    /**
     * @return whether the license is active and its credentials were accepted at the last check
     */
    public boolean isAvailableForUsage() {
        // Both flags must be exactly true; a null valid counts as not accepted.
        return isActive() && Boolean.TRUE.equals(valid);
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public Double getBalanceValue() {
        return balanceValue;
    }

    public void setBalanceValue(Double balanceValue) {
        this.balanceValue = balanceValue;
    }

    /**
     * @return the balance as a number, zero when none was read yet
     */
    public Double getBalanceNumber() {
        return balanceValue == null ? Double.valueOf(0d) : balanceValue;
    }

    public MturkEndpointConfig getEndpointConfig() {
        return endpointConfig;
    }

    public void setEndpointConfig(MturkEndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    public boolean isVirtualizerDriver() {
        // Hibernate loads an embedded value whose columns are all null as null, so the config is
        // checked first. The driver id must match exactly, including case.
        return endpointConfig != null && VIRTUALIZER_DRIVER_ID.equals(endpointConfig.getDriverId());
    }
}
