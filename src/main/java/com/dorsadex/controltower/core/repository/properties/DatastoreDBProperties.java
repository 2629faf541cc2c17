/*
 * Spring injects each field from a property through @Value, and callers read them through the
 * getters only. url, username and password have no default, so a missing property stops the bean
 * from being created. The pool size, service host and context path fall back to 10, "localhost"
 * and "/datastore".
 */
package com.dorsadex.controltower.core.repository.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the PostgreSQL data-store database and of the data-store service in front of it.
 */
@Component
public class DatastoreDBProperties {

	@Value("${datastore.db.url}")
	private String url;

	@Value("${datastore.db.username}")
	private String username;

	@Value("${datastore.db.password}")
	private String password;

	/**
	 * Upper bound on pooled connections, 10 when the property is unset.
	 */
	@Value("${wf.datastore.connection.pool.max.connections:10}")
	private int wfDatastoreConnectionPoolMaxConnections;

	@Value("${datastore.service.host:localhost}")
	private String serviceHost;

	/**
	 * Used as given; nothing here adds or strips slashes.
	 */
	@Value("${datastore.service.context.path:/datastore}")
	private String serviceContextPath;

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public int getWfDatastoreConnectionPoolMaxConnections() {
		return wfDatastoreConnectionPoolMaxConnections;
	}

	public String getServiceHost() {
		return serviceHost;
	}

	public String getServiceContextPath() {
		return serviceContextPath;
	}
}
