/*
 * Stores a web source read by a machine step, as a Chain entity. It holds a URL, an optional
 * shared proxy, thread and load options, availability text, a time zone, a throughput value and an
 * embedded chain version. clone() builds an unsaved copy from these settings: the id stays null,
 * so saving the copy inserts a new row. The version goes through its own copy method, while the
 * proxy reference is shared by both instances.
 */
package com.zallero.requester.model;

import com.zallero.requester.export.xml.model.XmlExportImportObject;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A web source a machine step reads.
 */
@Entity
public class MachineCampaignSource extends Chain implements XmlExportImportObject, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Embedded, so the version's fields are columns of this entity's own table and not a separate
	 * row.
	 */
	@Embedded
	private ChainVersion version;

	private int threadCount;

	private String name;

	private boolean threadsPerNode;

	private boolean prioritizeEarlierRuns;

	@Column(columnDefinition = "LONGTEXT")
	private String description;

	private String url;

	/**
	 * Many sources can point at one proxy row. No cascade is declared, so saving this source does
	 * not save the proxy it refers to.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private ProxySettings proxySettings;

	private String availability;

	private String timeZone;

	/**
	 * An Integer and not an int, unlike threadCount, so an unset value reads as null and not 0.
	 */
	private Integer tps;

	private boolean equallyDistributeLoad;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ChainVersion getVersion() {
		return version;
	}

	public void setVersion(ChainVersion version) {
		this.version = version;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isThreadsPerNode() {
		return threadsPerNode;
	}

	public void setThreadsPerNode(boolean threadsPerNode) {
		this.threadsPerNode = threadsPerNode;
	}

	public boolean isPrioritizeEarlierRuns() {
		return prioritizeEarlierRuns;
	}

	public void setPrioritizeEarlierRuns(boolean prioritizeEarlierRuns) {
		this.prioritizeEarlierRuns = prioritizeEarlierRuns;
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

	public ProxySettings getProxySettings() {
		return proxySettings;
	}

	public void setProxySettings(ProxySettings proxySettings) {
		this.proxySettings = proxySettings;
	}

	public String getAvailability() {
		return availability;
	}

	public void setAvailability(String availability) {
		this.availability = availability;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public Integer getTps() {
		return tps;
	}

	public void setTps(Integer tps) {
		this.tps = tps;
	}

	public boolean isEquallyDistributeLoad() {
		return equallyDistributeLoad;
	}

	public void setEquallyDistributeLoad(boolean equallyDistributeLoad) {
		this.equallyDistributeLoad = equallyDistributeLoad;
	}

	/**
	 * Fills a new instance field by field instead of calling super.clone(). As a result the id is
	 * never copied, and the copy is treated as a new entity when saved.
	 */
	@Override
	public MachineCampaignSource clone() {
		MachineCampaignSource copy = new MachineCampaignSource();
		// A null version stays null. Otherwise the copy gets the result of ChainVersion.copy() and
		// not the same embedded object.
		copy.version = version == null ? null : version.copy();
		copy.threadCount = threadCount;
		copy.name = name;
		copy.threadsPerNode = threadsPerNode;
		copy.prioritizeEarlierRuns = prioritizeEarlierRuns;
		copy.description = description;
		copy.url = url;
		// Shared reference: both sources then point at the same ProxySettings row.
		copy.proxySettings = proxySettings;
		copy.availability = availability;
		copy.timeZone = timeZone;
		copy.tps = tps;
		copy.equallyDistributeLoad = equallyDistributeLoad;
		return copy;
	}
}
