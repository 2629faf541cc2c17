/*
 * Holds the result of one bot execution: the exported record, automation info and a release date.
 * IWebharvestTaskExecutor returns null rather than an instance when nothing was exported.
 */
package com.zallero.crowdcontrol.webharvest.executor;

import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.AutomationInfoDto;
import com.zallero.crowdcontrol.webharvest.plugin.export.ExportPluginResult;
import java.io.Serializable;
import java.util.Date;

/**
 * Result of one bot execution: the exported record, automation results, or the date until which the record is put off.
 */
public class WebHarvestTaskOutput implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null unless the execution exported a result.
	 */
	private ExportPluginResult exportPluginResult;
	/**
	 * Stored by reference; may be null.
	 */
	private AutomationInfoDto automationInfo;
	/**
	 * Date until which the record is put off. It is mutable, and the getter hands out the stored
	 * instance.
	 */
	private Date releaseDate;

	public ExportPluginResult getExportPluginResult() {
		return exportPluginResult;
	}

	public void setExportPluginResult(ExportPluginResult exportPluginResult) {
		this.exportPluginResult = exportPluginResult;
	}

	public AutomationInfoDto getAutomationInfo() {
		return automationInfo;
	}

	public void setAutomationInfo(AutomationInfoDto automationInfo) {
		this.automationInfo = automationInfo;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}
}
