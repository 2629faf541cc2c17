package com.dorsadex.utils.security;

/**
 * Connection settings of a database, with the host and context path of the service in front of
 * it; handed to the bots so they can reach the data stores.
 */
public class DatabaseProperties {

	private String url;

	private String username;

	private String password;

	/**
	 * Stays 0 until set, since a primitive int cannot tell unset from zero.
	 */
	private int maxConnections;

	private String serviceHost;

	private String serviceContextPath;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public String getServiceHost() {
		return serviceHost;
	}

	public void setServiceHost(String serviceHost) {
		this.serviceHost = serviceHost;
	}

	public String getServiceContextPath() {
		return serviceContextPath;
	}

	public void setServiceContextPath(String serviceContextPath) {
		this.serviceContextPath = serviceContextPath;
	}

	@Override
	public String toString() {
		// Only the url and user name are shown. Password, pool size and service settings never
		// appear.
		return "DatabaseProperties[" + url + ", " + username + "]";
	}
}
