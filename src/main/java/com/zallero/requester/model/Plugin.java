/*
 * Stores a plugin entry of a bundle: a class name held as text, a display name and the
 * PluginBundle it belongs to.
 */
package com.zallero.requester.model;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A bot plugin of a bundle.
 */
@Entity
public class Plugin implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Kept as a plain string; nothing in this class loads or checks the named class.
	 */
	private String clazz;

	/**
	 * Eager fetch loads the bundle together with every plugin. This field owns the link that
	 * PluginBundle.plugins maps back to.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	private PluginBundle pluginBundle;

	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public PluginBundle getPluginBundle() {
		return pluginBundle;
	}

	public void setPluginBundle(PluginBundle pluginBundle) {
		this.pluginBundle = pluginBundle;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
