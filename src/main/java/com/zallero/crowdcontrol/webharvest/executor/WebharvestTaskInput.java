/*
 * Carries the inputs of one bot execution in two groups. Six record values (campaign, run, task
 * item, previous data, data item, assignment) are fixed by the constructor and have no setters.
 * The service settings are plain mutable fields that start as null and are filled afterwards
 * through setters, in any order. No method validates or copies anything: getters hand back the
 * stored references, so a map passed to a setter stays shared with the caller, and a setting that
 * was never set reads as null.
 */
package com.zallero.crowdcontrol.webharvest.executor;

import com.dorsadex.utils.client.S3ContextKeyDTO;
import com.dorsadex.utils.security.Credentials;
import com.dorsadex.utils.security.DatabaseProperties;
import com.zallero.crowdcontrol.webharvest.AwsHitAssignmentDto;
import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.crowdcontrol.webharvest.HitSubmissionDataItemDto;
import com.zallero.crowdcontrol.webharvest.PreviousData;
import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.crowdcontrol.webharvest.WebHarvestTaskItem;
import com.zallero.crowdcontrol.webharvest.plugin.ocr.impl.OcrProperties;
import com.zallero.crowdcontrol.webharvest.plugin.security.provider.ISecureEntryProvider;
import com.zallero.crowdcontrol.webharvest.selenium.SeleniumServerLocation;
import java.util.Map;

/**
 * Everything one bot execution gets: the step, run, record data and the settings of the services scripts may call.
 */
public class WebharvestTaskInput {

	/**
	 * Start of the settings group: each field below stays null until its setter runs, and nothing
	 * here checks that a value was supplied before a script reads it.
	 */
	private DatabaseProperties dataStoreProperties;
	private Credentials userInternalCredentials;
	/**
	 * Stored by reference, so later changes the caller makes to this map show through
	 * getIncludedConfigs.
	 */
	private Map<String, String> includedConfigs;
	/**
	 * The URL, user and password fields come in groups of three per service and are independent,
	 * so setting one leaves the others of its group untouched.
	 */
	private String automationUrl;
	private String automationUser;
	private String automationPassword;
	private String tableauDbUrl;
	private String tableauDbUser;
	private String tableauDbPassword;
	private String wfbiUrl;
	private String wfbiUser;
	private String wfbiPassword;
	private String applicationHost;
	private String applicationContextPath;
	private String applicationResourceUrl;
	/**
	 * A Boolean wrapper, so an unset value is null rather than false, and unboxing it in a
	 * condition without a null check throws NullPointerException.
	 */
	private Boolean restFormAuthEnable;
	private String dorsadexAccessKey;
	private String dorsadexSecretKey;
	/**
	 * Holds the instance that was passed in, whose own fields stay mutable, so later changes made
	 * through that instance are seen here too.
	 */
	private SeleniumServerLocation seleniumServer;
	private String s3EnpointUrl;
	private String s3AccessKey;
	private String s3SecretKey;
	/**
	 * S3 context keys looked up by a string key; the map is null if never set, and a missing key
	 * yields null from Map.get.
	 */
	private Map<String, S3ContextKeyDTO> s3KeyMap;
	private String s3SignerType;
	/**
	 * Providers keyed by the name scripts ask for; an absent name gives null from Map.get, and a
	 * lookup on a never-set map throws NullPointerException.
	 */
	private Map<String, ISecureEntryProvider> securityProviderMap;
	private String recorderImagesBucket;
	private String ocrApiUrl;
	private OcrProperties ocrProperties;

	/**
	 * The record values are final and have no setters, so one instance always describes the same
	 * campaign, run, step and record, and a different record needs a new instance.
	 */
	private final CampaignDto campaign;
	private final RunDto run;
	private final WebHarvestTaskItem taskItem;
	private final PreviousData previousData;
	private final HitSubmissionDataItemDto dataItem;
	private final AwsHitAssignmentDto assignment;

	/**
	 * Stores all six arguments as given; any of them may be null, since none is checked.
	 */
	public WebharvestTaskInput(CampaignDto campaign, RunDto run, WebHarvestTaskItem taskItem, PreviousData previousData,
			HitSubmissionDataItemDto dataItem, AwsHitAssignmentDto assignment) {
		this.campaign = campaign;
		this.run = run;
		this.taskItem = taskItem;
		this.previousData = previousData;
		this.dataItem = dataItem;
		this.assignment = assignment;
	}

	public CampaignDto getCampaign() {
		return campaign;
	}

	public RunDto getRun() {
		return run;
	}

	public WebHarvestTaskItem getTaskItem() {
		return taskItem;
	}

	public PreviousData getPreviousData() {
		return previousData;
	}

	public HitSubmissionDataItemDto getDataItem() {
		return dataItem;
	}

	public AwsHitAssignmentDto getAssignment() {
		return assignment;
	}

	public DatabaseProperties getDataStoreProperties() {
		return dataStoreProperties;
	}

	public void setDataStoreProperties(DatabaseProperties dataStoreProperties) {
		this.dataStoreProperties = dataStoreProperties;
	}

	public Credentials getUserInternalCredentials() {
		return userInternalCredentials;
	}

	public void setUserInternalCredentials(Credentials userInternalCredentials) {
		this.userInternalCredentials = userInternalCredentials;
	}

	/**
	 * Returns the stored map itself, not a copy, so a caller that modifies it changes what every
	 * later reader sees.
	 */
	public Map<String, String> getIncludedConfigs() {
		return includedConfigs;
	}

	public void setIncludedConfigs(Map<String, String> includedConfigs) {
		this.includedConfigs = includedConfigs;
	}

	public String getAutomationUrl() {
		return automationUrl;
	}

	public void setAutomationUrl(String automationUrl) {
		this.automationUrl = automationUrl;
	}

	public String getAutomationUser() {
		return automationUser;
	}

	public void setAutomationUser(String automationUser) {
		this.automationUser = automationUser;
	}

	public String getAutomationPassword() {
		return automationPassword;
	}

	public void setAutomationPassword(String automationPassword) {
		this.automationPassword = automationPassword;
	}

	public String getTableauDbUrl() {
		return tableauDbUrl;
	}

	public void setTableauDbUrl(String tableauDbUrl) {
		this.tableauDbUrl = tableauDbUrl;
	}

	public String getTableauDbUser() {
		return tableauDbUser;
	}

	public void setTableauDbUser(String tableauDbUser) {
		this.tableauDbUser = tableauDbUser;
	}

	public String getTableauDbPassword() {
		return tableauDbPassword;
	}

	public void setTableauDbPassword(String tableauDbPassword) {
		this.tableauDbPassword = tableauDbPassword;
	}

	public String getWfbiUrl() {
		return wfbiUrl;
	}

	public void setWfbiUrl(String wfbiUrl) {
		this.wfbiUrl = wfbiUrl;
	}

	public String getWfbiUser() {
		return wfbiUser;
	}

	public void setWfbiUser(String wfbiUser) {
		this.wfbiUser = wfbiUser;
	}

	public String getWfbiPassword() {
		return wfbiPassword;
	}

	public void setWfbiPassword(String wfbiPassword) {
		this.wfbiPassword = wfbiPassword;
	}

	public String getApplicationHost() {
		return applicationHost;
	}

	public void setApplicationHost(String applicationHost) {
		this.applicationHost = applicationHost;
	}

	public String getApplicationContextPath() {
		return applicationContextPath;
	}

	public void setApplicationContextPath(String applicationContextPath) {
		this.applicationContextPath = applicationContextPath;
	}

	public String getApplicationResourceUrl() {
		return applicationResourceUrl;
	}

	public void setApplicationResourceUrl(String applicationResourceUrl) {
		this.applicationResourceUrl = applicationResourceUrl;
	}

	/**
	 * Returns null when the setting was never set, so Boolean.TRUE.equals(...) reads it without
	 * risking an unboxing exception.
	 */
	public Boolean getRestFormAuthEnable() {
		return restFormAuthEnable;
	}

	public void setRestFormAuthEnable(Boolean restFormAuthEnable) {
		this.restFormAuthEnable = restFormAuthEnable;
	}

	public String getDorsadexAccessKey() {
		return dorsadexAccessKey;
	}

	public void setDorsadexAccessKey(String dorsadexAccessKey) {
		this.dorsadexAccessKey = dorsadexAccessKey;
	}

	public String getDorsadexSecretKey() {
		return dorsadexSecretKey;
	}

	public void setDorsadexSecretKey(String dorsadexSecretKey) {
		this.dorsadexSecretKey = dorsadexSecretKey;
	}

	public SeleniumServerLocation getSeleniumServer() {
		return seleniumServer;
	}

	public void setSeleniumServer(SeleniumServerLocation seleniumServer) {
		this.seleniumServer = seleniumServer;
	}

	public String getS3EnpointUrl() {
		return s3EnpointUrl;
	}

	public void setS3EnpointUrl(String s3EnpointUrl) {
		this.s3EnpointUrl = s3EnpointUrl;
	}

	public String getS3AccessKey() {
		return s3AccessKey;
	}

	public void setS3AccessKey(String s3AccessKey) {
		this.s3AccessKey = s3AccessKey;
	}

	public String getS3SecretKey() {
		return s3SecretKey;
	}

	public void setS3SecretKey(String s3SecretKey) {
		this.s3SecretKey = s3SecretKey;
	}

	public Map<String, S3ContextKeyDTO> getS3KeyMap() {
		return s3KeyMap;
	}

	public void setS3KeyMap(Map<String, S3ContextKeyDTO> s3KeyMap) {
		this.s3KeyMap = s3KeyMap;
	}

	public String getS3SignerType() {
		return s3SignerType;
	}

	public void setS3SignerType(String s3SignerType) {
		this.s3SignerType = s3SignerType;
	}

	public Map<String, ISecureEntryProvider> getSecurityProviderMap() {
		return securityProviderMap;
	}

	public void setSecurityProviderMap(Map<String, ISecureEntryProvider> securityProviderMap) {
		this.securityProviderMap = securityProviderMap;
	}

	public String getRecorderImagesBucket() {
		return recorderImagesBucket;
	}

	public void setRecorderImagesBucket(String recorderImagesBucket) {
		this.recorderImagesBucket = recorderImagesBucket;
	}

	public String getOcrApiUrl() {
		return ocrApiUrl;
	}

	public void setOcrApiUrl(String ocrApiUrl) {
		this.ocrApiUrl = ocrApiUrl;
	}

	public OcrProperties getOcrProperties() {
		return ocrProperties;
	}

	public void setOcrProperties(OcrProperties ocrProperties) {
		this.ocrProperties = ocrProperties;
	}
}
