/*
 * Holds the proxy settings of a bot source: server, port and optional credentials, all nullable.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Proxy used by a bot source.
 */
public class ProxySettingsDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String server;
	/**
	 * Boxed, so null means no port was set.
	 */
	private Integer port;
	private String username;
	/**
	 * Kept as a plain string in memory and in serialized form.
	 */
	private String password;

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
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
}
