/*
 * Implements the secure-storage contract on top of ISecretManagementService, storing each entry as
 * a Secret named by its alias inside a safe. Each overload without a safe reads the default custom
 * safe from SecureStorageProperties and passes it to the overload that takes a safe. Most of those
 * methods first call checkSecureStorageAvailable, which throws unless the safe name is not blank
 * and the backend reports that the safe exists. The paged listing returns an empty map instead,
 * and checkPassword skips the check. SecretManagementException is wrapped as
 * SecureStorageUnavailableException, except that invalid characters on save become
 * SecureStorageInvalidSecretException.
 */
package com.zallero.requester.service.security.impl;

import com.zallero.requester.service.security.ISecureStorageService;
import com.zallero.requester.service.security.SecureEntry;
import com.zallero.requester.service.security.exception.SecureEntryAlreadyExistsException;
import com.zallero.requester.service.security.exception.SecureStorageInvalidSecretException;
import com.zallero.requester.service.security.exception.SecureStorageUnavailableException;
import com.dorsadex.secretmanagement.ISecretManagementService;
import com.dorsadex.secretmanagement.client.model.Secret;
import com.dorsadex.secretmanagement.client.model.SecretPagination;
import com.dorsadex.secretmanagement.exception.InvalidSecretCharactersException;
import com.dorsadex.secretmanagement.exception.SecretManagementException;
import com.dorsadex.service.properties.SecureStorageProperties;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SecureStorageService implements ISecureStorageService {
    /**
     * Backend that holds the secrets; every read, write, listing, delete and password check goes
     * through it.
     */
    private final ISecretManagementService secretManagementService;
    /**
     * Supplies the default custom safe for the overloads without a safe, and the username that
     * checkPassword uses.
     */
    private final SecureStorageProperties secureStorageProperties;

    @Autowired
    public SecureStorageService(ISecretManagementService secretManagementService,
                                SecureStorageProperties secureStorageProperties) {
        this.secretManagementService = secretManagementService;
        this.secureStorageProperties = secureStorageProperties;
    }

    @Override
    public boolean isSecureStorageAvailable(String safe) throws SecureStorageUnavailableException {
        try {
            // The && short-circuits, so a null or blank safe returns false without calling the
            // backend; only a backend failure throws.
            return StringUtils.isNotBlank(safe) && secretManagementService.isSafeExist(safe);
        } catch (SecretManagementException e) {
            throw new SecureStorageUnavailableException(e);
        }
    }

    @Override
    public boolean saveEntry(String alias, String key, String value)
            throws SecureStorageUnavailableException, SecureEntryAlreadyExistsException, SecureStorageInvalidSecretException {
        final String customSafe = secureStorageProperties.getDefaultCustomSafe();
        return saveEntry(customSafe, alias, key, value);
    }

    @Override
    public boolean saveEntry(String safe,
                             String alias,
                             String key,
                             String value)
            throws SecureStorageUnavailableException, SecureEntryAlreadyExistsException, SecureStorageInvalidSecretException {
        // Availability is checked before the existence probe, so a blank or missing safe is
        // reported as unavailable instead of reaching readSecret.
        checkSecureStorageAvailable(safe);
        // Throws SecureEntryAlreadyExistsException when readSecret returns any secret for this
        // alias, so the save below runs only for an alias the backend did not return.
        checkEntryExists(safe, alias);
        return saveProtectedValue(safe, alias, key, value);
    }

    @Override
    public boolean saveOrUpdateEntry(String alias, String key, String value)
            throws SecureStorageUnavailableException, SecureStorageInvalidSecretException {
        final String customSafe = secureStorageProperties.getDefaultCustomSafe();
        return saveOrUpdateEntry(customSafe, alias, key, value);
    }

    @Override
    public boolean saveOrUpdateEntry(String safe, String alias, String key, String value)
            throws SecureStorageUnavailableException, SecureStorageInvalidSecretException {
        checkSecureStorageAvailable(safe);
        // There is no existence check here, so an alias that is already stored goes straight to
        // addSecret, the same as a new one.
        return saveProtectedValue(safe, alias, key, value);
    }

    @Override
    public SecureEntry loadEntry(String alias) throws SecureStorageUnavailableException {
        final String customSafe = secureStorageProperties.getDefaultCustomSafe();
        return loadEntry(customSafe, alias);
    }

    @Override
    public SecureEntry loadEntry(String safe, String alias) throws SecureStorageUnavailableException {
        checkSecureStorageAvailable(safe);
        try {
            // When readSecret returns null, convertSecretToSecureEntry returns null, so a missing
            // alias gives a null result rather than an exception.
            return convertSecretToSecureEntry(secretManagementService.readSecret(safe, alias));
        } catch (SecretManagementException e) {
            throw new SecureStorageUnavailableException(e);
        }
    }

    @Override
    public List<String> getAliases() throws SecureStorageUnavailableException {
        String customSafe = secureStorageProperties.getDefaultCustomSafe();
        return getAliases(customSafe);
    }

    @Override
    public List<String> getAliases(String safe) throws SecureStorageUnavailableException {
        checkSecureStorageAvailable(safe);

        List<Secret> secrets;
        try {
            secrets = secretManagementService.getSecrets(safe);
        } catch (SecretManagementException e) {
            throw new SecureStorageUnavailableException(e);
        }

        // A null list from the backend becomes an empty list, so this method returns a list
        // whenever it does not throw.
        if (secrets == null) {
            return Collections.emptyList();
        }
        // Aliases keep the backend's order, and any repeated alias is kept as many times as it
        // appears.
        return secrets.stream().map(Secret::getAlias).collect(Collectors.toList());
    }

    @Override
    public Map<String, Date> getAliasesWithLastUpdatedTimes() throws SecureStorageUnavailableException {
        String customSafe = secureStorageProperties.getDefaultCustomSafe();
        return getAliasesWithLastUpdatedTimes(customSafe);
    }

    @Override
    public Map<String, Date> getAliasesWithLastUpdatedTimes(int offset, int pageSize) throws SecureStorageUnavailableException {
        String customSafe = secureStorageProperties.getDefaultCustomSafe();
        return getAliasesWithLastUpdatedTimes(customSafe, offset, pageSize);
    }

    @Override
    public Map<String, Date> getAliasesWithLastUpdatedTimes(String safe) throws SecureStorageUnavailableException {
        // Offset 0 with Integer.MAX_VALUE as the page size asks the backend for every secret in a
        // single page.
        return getAliasesWithLastUpdatedTimes(safe, 0, Integer.MAX_VALUE);
    }

    @Override
    public Map<String, Date> getAliasesWithLastUpdatedTimes(String safe, int offset, int pageSize) throws SecureStorageUnavailableException {
        // Unlike the other methods that take a safe, a blank or missing safe gives an empty map
        // here instead of an exception; a backend failure inside isSecureStorageAvailable still
        // throws.
        if (!isSecureStorageAvailable(safe)) {
            return Collections.emptyMap();
        }

        try {
            SecretPagination secretPagination = secretManagementService.getSecrets(safe, offset, pageSize);
            final List<Secret> secrets = secretPagination.getSecrets();
            // Collectors.toMap throws IllegalStateException if two secrets share an alias, and the
            // map it returns does not keep the backend's order; values are never null because
            // extractLastUpdatedDateFromSecret always returns a Date.
            return secrets.stream()
                          .collect(Collectors.toMap(Secret::getAlias, SecureStorageService::extractLastUpdatedDateFromSecret));
        } catch (SecretManagementException e) {
            throw new SecureStorageUnavailableException(e);
        }
    }

    @Override
    public boolean deleteEntry(String alias) throws SecureStorageUnavailableException {
        final String customSafe = secureStorageProperties.getDefaultCustomSafe();
        return deleteEntry(customSafe, alias);
    }

    @Override
    public boolean deleteEntry(String safe, String alias) throws SecureStorageUnavailableException {
        checkSecureStorageAvailable(safe);

        try {
            // Returns the backend's boolean unchanged, so the meaning of false is decided by
            // ISecretManagementService.
            return secretManagementService.deleteSecret(safe, alias);
        } catch (SecretManagementException e) {
            throw new SecureStorageUnavailableException(e);
        }
    }

    @Override
    public boolean checkPassword(final String password) throws SecureStorageUnavailableException {
        try {
            // Pairs the configured customer-safe username with the given password and checks them
            // against the default custom safe.
            final String customerSafeUsername = secureStorageProperties.getCustomerSafeUsername();
            final String customSafe = secureStorageProperties.getDefaultCustomSafe();
            return secretManagementService.hasCredentials(customerSafeUsername, password, customSafe);
        } catch (SecretManagementException e) {
            throw new SecureStorageUnavailableException(e);
        }
    }

    /**
     * Uses the current time as a fallback, so a secret with no last-updated value appears to have
     * been updated at the moment of the call.
     */
    private static Date extractLastUpdatedDateFromSecret(Secret secret) {
        Date date = new Date();
        if (null != secret.getLastUpdated()) {
            // The last-updated value carries no zone, so it is placed in the JVM's default zone
            // before conversion; for example, 10:00 with a default zone of UTC+2 becomes the
            // instant 08:00 UTC.
            Instant lastUpdatedInstant = secret.getLastUpdated().atZone(ZoneId.systemDefault()).toInstant();
            date = Date.from(lastUpdatedInstant);
        }
        return date;
    }

    /**
     * Returns true whenever addSecret completes, and every failure leaves as an exception, so a
     * save method that returns at all returns true.
     */
    private boolean saveProtectedValue(String safe,
                                       String alias,
                                       String key,
                                       String value)
            throws SecureStorageUnavailableException, SecureStorageInvalidSecretException {
        Secret secret = new Secret(alias, key, value);
        try {
            secretManagementService.addSecret(safe, secret);
            return true;
        } catch (InvalidSecretCharactersException e) {
            throw new SecureStorageInvalidSecretException(e.getMessage());
        } catch (SecretManagementException e) {
            throw new SecureStorageUnavailableException(e);
        }
    }

    private void checkEntryExists(String safe, String alias)
            throws SecureStorageUnavailableException, SecureEntryAlreadyExistsException {
        Secret secret;
        try {
            secret = secretManagementService.readSecret(safe, alias);
        } catch (SecretManagementException e) {
            throw new SecureStorageUnavailableException(e);
        }

        // Only whether readSecret returned a secret matters; its contents are not looked at.
        if (secret != null) {
            throw new SecureEntryAlreadyExistsException("Entry exists with alias = " + alias);
        }
    }

    /**
     * The last-updated time comes from extractLastUpdatedDateFromSecret, so a secret without one
     * is given the current time.
     */
    private SecureEntry convertSecretToSecureEntry(Secret secret) {
        // A null Secret, as when readSecret finds nothing, maps to a null SecureEntry.
        if (secret == null) {
            return null;
        }
        return new SecureEntry(secret.getAlias(), secret.getKey(), secret.getValue(),
                               extractLastUpdatedDateFromSecret(secret));
    }

    /**
     * Shared guard that turns a false availability result into SecureStorageUnavailableException
     * with a fixed message; a backend failure arrives as that exception with the backend exception
     * as its cause.
     */
    private void checkSecureStorageAvailable(final String safe) throws SecureStorageUnavailableException {
        if (!isSecureStorageAvailable(safe)) {
            throw new SecureStorageUnavailableException("Secure storage unavailable");
        }
    }
}
