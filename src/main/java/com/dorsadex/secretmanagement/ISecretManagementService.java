package com.dorsadex.secretmanagement;

import java.util.List;

import com.dorsadex.secretmanagement.client.model.Secret;
import com.dorsadex.secretmanagement.client.model.SecretPagination;
import com.dorsadex.secretmanagement.exception.SecretManagementException;

/**
 * Client of the secret store, where secrets are kept in named safes.
 */
public interface ISecretManagementService {

	/**
	 * A missing safe is an answer here (false), not an error.
	 */
	boolean isSafeExist(String safe) throws SecretManagementException;

	/**
	 * @return the secret, or null when the safe holds none under the alias
	 */
	Secret readSecret(String safe, String alias) throws SecretManagementException;

	/**
	 * Every secret of the safe in one call. Throws when the safe does not exist.
	 */
	List<Secret> getSecrets(String safe) throws SecretManagementException;

	/**
	 * pageSize is sent as the store's limit; throws when the safe does not exist.
	 */
	SecretPagination getSecrets(String safe, int offset, int pageSize) throws SecretManagementException;

	/**
	 * Adds the secret, or replaces the one stored under its alias.
	 */
	void addSecret(String safe, Secret secret) throws SecretManagementException;

	/**
	 * @return false when the safe held no secret under the alias
	 */
	boolean deleteSecret(String safe, String alias) throws SecretManagementException;

	/**
	 * @return whether the user can log on to the safe with the password
	 */
	boolean hasCredentials(String username, String password, String safe) throws SecretManagementException;
}
