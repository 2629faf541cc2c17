package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The safes of the secret store the application works with.
 */
@Component
public class SecureStorageProperties {

    /**
     * The safe the users' own secure entries are written to when no safe is named.
     */
    @Value("${secure.storage.custom.safe}")
    private String defaultCustomSafe;

    /**
     * The safe member whose password unlocks the custom safe.
     */
    @Value("${secure.storage.customer.username}")
    private String customerSafeUsername;

    /**
     * Neither placeholder has a default, so startup fails when either property is missing.
     */
    public String getDefaultCustomSafe() {
        return defaultCustomSafe;
    }

    public String getCustomerSafeUsername() {
        return customerSafeUsername;
    }
}
