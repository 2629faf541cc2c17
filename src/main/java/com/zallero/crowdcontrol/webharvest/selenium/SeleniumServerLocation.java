/*
 * Serializable bean holding the parts needed to address a Selenium server.
 */
package com.zallero.crowdcontrol.webharvest.selenium;

import java.io.Serializable;

/**
 * Where the Selenium server that bot scripts drive is found.
 */
public class SeleniumServerLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String protocol;
	private String host;
	/**
	 * Defaults to 0, which getPortStringWithPrefix treats as no explicit port.
	 */
	private int port;
	private String file;
	private String context;
	/**
	 * A primitive int that defaults to 0; this class does not fix its unit.
	 */
	private int findBotTimeout;

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * ":port" for a positive port, else an empty string.
	 */
	public String getPortStringWithPrefix() {
		// Port 4444 gives ":4444", while 0 or a negative port gives "", so a URL built with it
		// then carries no port part.
		return port > 0 ? ":" + port : "";
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public int getFindBotTimeout() {
		return findBotTimeout;
	}

	public void setFindBotTimeout(int findBotTimeout) {
		this.findBotTimeout = findBotTimeout;
	}
}
