/*
 * Spring service that returns the full text of a resource, given by a location string such as a
 * classpath: path, decoded as UTF-8. Spring supplies the ResourceLoader through
 * ResourceLoaderAware before the bean is put to use.
 */
package com.zallero.requester.service.upwork.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

@Service
public class DorsaDexResourceLoader implements ResourceLoaderAware {
	private static final Logger logger = LoggerFactory.getLogger(DorsaDexResourceLoader.class);

	private ResourceLoader resourceLoader;

	public String load(String path) {
		try {
			Resource resource = resourceLoader.getResource(path);
			return FileCopyUtils.copyToString(new BufferedReader(new InputStreamReader(resource.getInputStream(), "UTF-8")));
		}
		catch (IOException e) {
			// Read failures, including a missing resource, are logged with the path and rethrown
			// unchecked. Callers therefore need no throws clause, but the failure still aborts
			// them.
			logger.error("Unable to read file '" + path + "'", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}
}
