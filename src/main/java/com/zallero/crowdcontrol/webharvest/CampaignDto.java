/*
 * Describes the step a bot record runs on. It holds its ids and title, whether a machine runs it
 * and the machine configuration, the bot source and proxy through SourceDto, its place in a
 * process through CampaignMapDto, and its training settings through AutomlConfigDto. Linked
 * objects are stored by reference and may be null.
 */
package com.zallero.crowdcontrol.webharvest;

import java.io.Serializable;

/**
 * Step (campaign) that a bot record is executed on.
 */
public class CampaignDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long campaignId;
	private String title;
	private String uuid;
	/**
	 * Primitive flag, so it reads false until set. The machine configuration fields below are not
	 * cleared or checked against it.
	 */
	private boolean machine;
	/**
	 * Configuration text kept as given; this class never parses it.
	 */
	private String machineConfig;
	private String machineConfigInclusionCode;
	/**
	 * Stored as an opaque string; its format is not checked here.
	 */
	private String machineConfigGavc;
	private SourceDto source;
	/**
	 * Link to the parent process. Its own campaignId is not kept equal to campaignId above.
	 */
	private CampaignMapDto campaignMapDto;
	/**
	 * False for a new instance. Nothing here changes other fields based on it.
	 */
	private boolean newWorkflow;
	/**
	 * Null when the step has no training settings.
	 */
	private AutomlConfigDto automlConfigDto;

	public Long getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Long campaignId) {
		this.campaignId = campaignId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isMachine() {
		return machine;
	}

	public void setMachine(boolean machine) {
		this.machine = machine;
	}

	public String getMachineConfig() {
		return machineConfig;
	}

	public void setMachineConfig(String machineConfig) {
		this.machineConfig = machineConfig;
	}

	public String getMachineConfigInclusionCode() {
		return machineConfigInclusionCode;
	}

	public void setMachineConfigInclusionCode(String machineConfigInclusionCode) {
		this.machineConfigInclusionCode = machineConfigInclusionCode;
	}

	public String getMachineConfigGavc() {
		return machineConfigGavc;
	}

	public void setMachineConfigGavc(String machineConfigGavc) {
		this.machineConfigGavc = machineConfigGavc;
	}

	public SourceDto getSource() {
		return source;
	}

	public void setSource(SourceDto source) {
		this.source = source;
	}

	public CampaignMapDto getCampaignMapDto() {
		return campaignMapDto;
	}

	public void setCampaignMapDto(CampaignMapDto campaignMapDto) {
		this.campaignMapDto = campaignMapDto;
	}

	public boolean isNewWorkflow() {
		return newWorkflow;
	}

	public void setNewWorkflow(boolean newWorkflow) {
		this.newWorkflow = newWorkflow;
	}

	public AutomlConfigDto getAutomlConfigDto() {
		return automlConfigDto;
	}

	public void setAutomlConfigDto(AutomlConfigDto automlConfigDto) {
		this.automlConfigDto = automlConfigDto;
	}
}
