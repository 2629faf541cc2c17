/*
 * Issues preview tokens that expire after a configured lifetime. getToken creates a random UUID
 * and loads it into a Guava cache that expires each entry the configured number of seconds after
 * it is written. checkToken accepts a token only while its cache entry still exists. The cache is
 * built in the @PostConstruct init method, so neither method works before Spring has run it.
 */
package com.zallero.appliance.util;

import com.zallero.appliance.ITaskPreviewTokenService;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.dorsadex.service.properties.ServiceProperties;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskPreviewTokenService implements ITaskPreviewTokenService {
	private final ServiceProperties serviceProperties;

	/**
	 * The stored value is just the creation time in milliseconds; checkToken only needs it to be
	 * non-blank.
	 */
	private final CacheLoader<String, String> loader = new CacheLoader<String, String>() {
		@Override
		public String load(String key) throws Exception {
			return String.valueOf(Calendar.getInstance().getTimeInMillis());
		}
	};

	private LoadingCache<String, String> workerTaskTokens;

	@Autowired
	public TaskPreviewTokenService(final ServiceProperties serviceProperties) {
		this.serviceProperties = serviceProperties;
	}

	@PostConstruct
	public void init() {
		workerTaskTokens = CacheBuilder.newBuilder().expireAfterWrite(serviceProperties.getTokenLifetime(), TimeUnit.SECONDS).build(loader);
	}

	@Override
	public String getToken() throws ExecutionException {
		String uuid = UUID.randomUUID().toString();
		// The result is discarded: the get call exists to make the loader write an entry, which
		// starts the expiry clock for this UUID.
		workerTaskTokens.get(uuid);
		return uuid;
	}

	@Override
	public boolean checkToken(String token) {
		// getIfPresent never invokes the loader, so an unknown or expired token yields null and
		// the check fails instead of creating a new entry.
		return StringUtils.isNotBlank(token) && StringUtils.isNotBlank(workerTaskTokens.getIfPresent(token));
	}
}
