/*
 * Declares operations to save, read, list and delete entries made of an alias, a key and a value.
 * Each operation comes in two forms: one that takes a named safe and one that leaves the safe out.
 * In the implementation shown, the form without a safe uses a configured default safe. Failures of
 * the storage backend are reported as SecureStorageUnavailableException.
 */
package com.zallero.requester.service.security;

import com.zallero.requester.service.security.exception.SecureEntryAlreadyExistsException;
import com.zallero.requester.service.security.exception.SecureStorageInvalidSecretException;
import com.zallero.requester.service.security.exception.SecureStorageUnavailableException;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ISecureStorageService {

    boolean saveOrUpdateEntry(String alias,
                              String key,
                              String value) throws SecureStorageUnavailableException, SecureStorageInvalidSecretException;

    /**
     * Unlike saveOrUpdateEntry, this may throw SecureEntryAlreadyExistsException, so an alias that
     * is already stored is refused rather than written again.
     */
    boolean saveEntry(String alias,
                      String key,
                      String value) throws SecureStorageUnavailableException, SecureEntryAlreadyExistsException,
                                           SecureStorageInvalidSecretException;

    SecureEntry loadEntry(String alias) throws SecureStorageUnavailableException;

    List<String> getAliases() throws SecureStorageUnavailableException;

    Map<String, Date> getAliasesWithLastUpdatedTimes() throws SecureStorageUnavailableException;

    /**
     * offset and pageSize select one page of entries, and each alias in the page maps to its
     * last-updated time.
     */
    Map<String, Date> getAliasesWithLastUpdatedTimes(int offset, int pageSize) throws SecureStorageUnavailableException;

    boolean deleteEntry(String alias) throws SecureStorageUnavailableException;

    boolean saveOrUpdateEntry(String safe,
                              String alias,
                              String key,
                              String value) throws SecureStorageUnavailableException, SecureStorageInvalidSecretException;

    boolean saveEntry(String safe,
                      String alias,
                      String key,
                      String value)
            throws SecureStorageUnavailableException, SecureEntryAlreadyExistsException, SecureStorageInvalidSecretException;

    SecureEntry loadEntry(String safe, String alias) throws SecureStorageUnavailableException;

    List<String> getAliases(String safe) throws SecureStorageUnavailableException;

    Map<String, Date> getAliasesWithLastUpdatedTimes(String safe) throws SecureStorageUnavailableException;

    Map<String, Date> getAliasesWithLastUpdatedTimes(String safe, int offset, int pageSize) throws SecureStorageUnavailableException;

    boolean deleteEntry(String safe, String alias) throws SecureStorageUnavailableException;

    /**
     * Reports whether the named safe can be used; in the implementation a blank name gives false.
     */
    boolean isSecureStorageAvailable(String safe) throws SecureStorageUnavailableException;

    /**
     * Checks a password against stored credentials; unlike the entry operations, it has no form
     * that takes a safe.
     */
    boolean checkPassword(String password) throws SecureStorageUnavailableException;
}
