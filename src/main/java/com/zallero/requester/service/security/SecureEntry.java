package com.zallero.requester.service.security;

import java.util.Date;

/**
 * An entry of the secure storage: its alias, key, secret value and the time it was last updated.
 */
public class SecureEntry {

    private final String alias;
    private final String key;
    private final String value;
    private final Date lastUpdated;

    /**
     * Only getters, so an entry is not changed after creation, though the Date is held as given.
     */
    public SecureEntry(String alias, String key, String value, Date lastUpdated) {
        this.alias = alias;
        this.key = key;
        this.value = value;
        this.lastUpdated = lastUpdated;
    }

    public String getAlias() {
        return alias;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the secret itself; toString leaves it out, so keep it out of other output too.
     */
    public String getValue() {
        return value;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * The value is left out so that it does not reach log output.
     */
    @Override
    public String toString() {
        return "SecureEntry [alias=" + alias + ", key=" + key + ", lastUpdated=" + lastUpdated + "]";
    }
}
