/*
 * Calls the secret store over REST, one request per method, through a single exchange helper. The
 * helper returns the reply body, "" for an empty reply, or null for 404. It turns 400 into
 * InvalidSecretCharactersException and other failures into SecretManagementException. Each public
 * method reads the null either as "not found" (false or null) or as a missing safe (an exception).
 * Bodies are mapped by Gson to the private nested classes and then to Secret and SecretPagination.
 */
package com.dorsadex.secretmanagement.client.impl;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import com.dorsadex.secretmanagement.ISecretManagementService;
import com.dorsadex.secretmanagement.client.model.Secret;
import com.dorsadex.secretmanagement.client.model.SecretPagination;
import com.dorsadex.secretmanagement.exception.InvalidSecretCharactersException;
import com.dorsadex.secretmanagement.exception.SecretManagementException;
import com.google.gson.Gson;

/**
 * REST client of the secret store. Safes are resources under {@code /safes/{safe}}, their secrets
 * under {@code /safes/{safe}/secrets/{alias}}; bodies are JSON.
 */
@Service
public class SecretManagementService implements ISecretManagementService {

	/**
	 * Used only to log connection failures at debug level, with the stack trace.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SecretManagementService.class);

	/**
	 * A plain Gson, so the nested classes' field names are the JSON keys.
	 */
	private static final Gson GSON = new Gson();

	private final RestTemplate restTemplate = new RestTemplate();

	private final String serviceUrl;

	public SecretManagementService(@Value("${secret.management.url}") String serviceUrl) {
		this.serviceUrl = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
	}

	@Override
	public boolean isSafeExist(String safe) throws SecretManagementException {
		// Any success, even with an empty body, counts as existing, since exchange returns ""
		// rather than null; only 404 gives false.
		return exchange(HttpMethod.GET, uri(safe), null) != null;
	}

	@Override
	public Secret readSecret(String safe, String alias) throws SecretManagementException {
		String body = exchange(HttpMethod.GET, uri(safe, "secrets", alias), null);
		// A 404 means there is no secret under the alias, or no safe at all; both give null.
		return body == null ? null : toSecret(GSON.fromJson(body, SecretJson.class));
	}

	@Override
	public List<Secret> getSecrets(String safe) throws SecretManagementException {
		// Asks for everything in one request by passing limit Integer.MAX_VALUE. It returns
		// whatever that one page holds.
		return getSecrets(safe, 0, Integer.MAX_VALUE).getSecrets();
	}

	@Override
	public SecretPagination getSecrets(String safe, int offset, int pageSize) throws SecretManagementException {
		// Offset 20 with page size 10 on safe "s1" gives
		// ".../safes/s1/secrets?offset=20&limit=10".
		String uri = UriComponentsBuilder.fromHttpUrl(serviceUrl).pathSegment("safes", safe, "secrets")
				.queryParam("offset", offset).queryParam("limit", pageSize).build().encode().toUriString();
		String body = exchange(HttpMethod.GET, uri, null);
		// Unlike readSecret, a 404 here is an error, since it names the safe.
		if (body == null) {
			throw new SecretManagementException("Safe '" + safe + "' does not exist");
		}
		PageJson page = GSON.fromJson(body, PageJson.class);
		List<Secret> secrets = new ArrayList<>();
		// A reply without a secrets array yields an empty list.
		if (page.secrets != null) {
			for (SecretJson json : page.secrets) {
				secrets.add(toSecret(json));
			}
		}
		// Offset and total come from the reply, not from the request.
		return new SecretPagination(secrets, page.offset, page.total);
	}

	@Override
	public void addSecret(String safe, Secret secret) throws SecretManagementException {
		// lastUpdated stays null and is left out of the JSON; the store keeps that field.
		SecretJson json = new SecretJson();
		json.alias = secret.getAlias();
		json.key = secret.getKey();
		json.value = secret.getValue();
		// A PUT to the alias path either creates or replaces the secret; a 404 means the safe
		// itself is missing.
		if (exchange(HttpMethod.PUT, uri(safe, "secrets", secret.getAlias()), GSON.toJson(json)) == null) {
			throw new SecretManagementException("Safe '" + safe + "' does not exist");
		}
	}

	@Override
	public boolean deleteSecret(String safe, String alias) throws SecretManagementException {
		// A 404 gives false; any other failure throws.
		return exchange(HttpMethod.DELETE, uri(safe, "secrets", alias), null) != null;
	}

	@Override
	public boolean hasCredentials(String username, String password, String safe) throws SecretManagementException {
		CredentialsJson json = new CredentialsJson();
		json.username = username;
		json.password = password;
		try {
			// Any success gives true; a 404 gives false.
			return exchange(HttpMethod.POST, uri(safe, "logon"), GSON.toJson(json)) != null;
		} catch (SecretManagementException e) {
			// exchange wraps non-404 status errors with the original HttpStatusCodeException as
			// cause. A 401 found there means wrong credentials, so false is returned. Every other
			// failure is rethrown.
			if (e.getCause() instanceof HttpStatusCodeException
					&& ((HttpStatusCodeException) e.getCause()).getStatusCode() == HttpStatus.UNAUTHORIZED) {
				return false;
			}
			throw e;
		}
	}

	/**
	 * Each segment is encoded on its own: an alias "a b" becomes "a%20b", and a slash in it is
	 * encoded instead of starting a new path level.
	 */
	private String uri(String safe, String... segments) {
		return UriComponentsBuilder.fromHttpUrl(serviceUrl).pathSegment("safes", safe).pathSegment(segments).build()
				.encode().toUriString();
	}

	/**
	 * @return the response body ("" when empty), or null when the store answers 404
	 */
	private String exchange(HttpMethod method, String uri, String body) throws SecretManagementException {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(java.util.Collections.singletonList(MediaType.APPLICATION_JSON));
		try {
			// URI.create keeps the already-encoded string from being encoded a second time.
			ResponseEntity<String> response = restTemplate.exchange(java.net.URI.create(uri), method,
					new HttpEntity<>(body, headers), String.class);
			// An empty body becomes "", so callers can tell success from a 404 by checking for
			// null alone.
			return response.getBody() == null ? "" : response.getBody();
		} catch (HttpStatusCodeException e) {
			if (e.getStatusCode() == HttpStatus.NOT_FOUND) {
				return null;
			}
			// The store's error body becomes the exception message.
			if (e.getStatusCode() == HttpStatus.BAD_REQUEST) {
				throw new InvalidSecretCharactersException(e.getResponseBodyAsString());
			}
			throw new SecretManagementException("Secret store answered " + e.getStatusCode() + " to " + method + " "
					+ uri, e);
		} catch (RestClientException e) {
			logger.debug("Secret store call {} {} failed", method, uri, e);
			throw new SecretManagementException("Secret store is not available: " + e.getMessage(), e);
		}
	}

	/**
	 * Copies alias, key and value, and parses lastUpdated only when present.
	 */
	private static Secret toSecret(SecretJson json) {
		Secret secret = new Secret(json.alias, json.key, json.value);
		if (json.lastUpdated != null) {
			// Expects an ISO local date-time with no offset or zone; any other form makes
			// LocalDateTime.parse throw DateTimeParseException.
			secret.setLastUpdated(LocalDateTime.parse(json.lastUpdated));
		}
		return secret;
	}

	/**
	 * Gson fills these private fields by reflection; none has accessors.
	 */
	private static class SecretJson {
		private String alias;
		private String key;
		private String value;
		private String lastUpdated;
	}

	private static class PageJson {
		private List<SecretJson> secrets;
		/**
		 * offset and total read 0 when the reply omits them.
		 */
		private int offset;
		private int total;
	}

	/**
	 * Serialized only as the POST body of the logon call.
	 */
	private static class CredentialsJson {
		private String username;
		private String password;
	}
}
