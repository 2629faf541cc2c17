/*
 * Describes the bot source a machine step runs against: id, name, description, URL and optional
 * proxy settings.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Bot source a machine step runs against.
 */
public class SourceDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String description;
	/**
	 * The URL is stored as given, with no check that it is well formed.
	 */
	private String url;
	/**
	 * Null when the source uses no proxy.
	 */
	private ProxySettingsDto proxySettings;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ProxySettingsDto getProxySettings() {
		return proxySettings;
	}

	public void setProxySettings(ProxySettingsDto proxySettings) {
		this.proxySettings = proxySettings;
	}
}
