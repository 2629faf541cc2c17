/*
 * Builds the input for a WebHarvest task from one bot record execution context. The context
 * supplies the run, current step, original hit and item, input data and credentials. Injected
 * property beans supply data store, automation, external service, application, S3, Selenium and
 * OCR settings. The config service adds the machine configs included by the current step.
 * createInputFromContext is the entry point: it calls every private helper in turn, either to
 * build a part of the input or to fill one group of its settings.
 */
package com.dorsadex.service.machine;

import com.zallero.crowdcontrol.webharvest.AwsHitAssignmentDto;
import com.zallero.crowdcontrol.webharvest.AwsHitDto;
import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.crowdcontrol.webharvest.HitSubmissionDataDto;
import com.zallero.crowdcontrol.webharvest.HitSubmissionDataItemDto;
import com.zallero.crowdcontrol.webharvest.HitSubmissionDataItemValueDto;
import com.zallero.crowdcontrol.webharvest.PreviousData;
import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.crowdcontrol.webharvest.SubmissionDto;
import com.zallero.crowdcontrol.webharvest.WebHarvestTaskItem;
import com.zallero.crowdcontrol.webharvest.executor.WebharvestTaskInput;
import com.zallero.crowdcontrol.webharvest.plugin.ocr.impl.OcrProperties;
import com.zallero.requester.service.datastore.IDataStoreAccessor;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.properties.ApplicationPropertiesBean;
import com.dorsadex.service.properties.AutomationProperties;
import com.dorsadex.service.properties.RPAProperties;
import com.dorsadex.service.properties.S3Properties;
import com.dorsadex.service.properties.WFBIProperties;
import com.dorsadex.service.properties.tableau.TableauDBProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates WebHarvest input object. 
 *
 */
@Component
public class BotRecordContextToWebHarvestInputConverter {

	@Autowired
	private IDataStoreAccessor dataStoreAccessor;
	
	@Autowired
	private IMachineConfigService botConfigService;
	
	@Autowired
	private OcrProperties ocrProperties;
	
	@Autowired
	private AutomationProperties automationProperties;
	
	@Autowired
	private TableauDBProperties tableauDBProperties;
	
	@Autowired
	private WFBIProperties wfbiProperties;
	
	@Autowired
	private ApplicationPropertiesBean applicationProperties;
	
	@Autowired
	private S3Properties s3Properties;
	
	@Autowired
	private RPAProperties rpaProperties;
	
	
	/**
	 * The context must already hold a current step, because that step's inclusion code and machine
	 * config are read directly. It also needs input data for the data item. The same RunDto and
	 * step object go to both the task item and the input constructor.
	 */
	public WebharvestTaskInput createInputFromContext(BotRecordExecutionContext executionContext) {
		WebHarvestTaskItem webHarvestTaskItem = new WebHarvestTaskItem();
		webHarvestTaskItem.setRun(executionContext.getRunDto());
		
		CampaignDto currentStepDto = executionContext.getCurrentStepDto();
		webHarvestTaskItem.setCampaignDto(currentStepDto);
		
		SubmissionDto submissionDto = new SubmissionDto();
		submissionDto.setAwsHitId(executionContext.getOriginalHitId());
		webHarvestTaskItem.setSubmission(submissionDto);
		
		HitSubmissionDataDto hitSubmissionDataDto = createDataItemDto(executionContext);
		HitSubmissionDataItemDto dataItem = hitSubmissionDataDto.getDataItem();
		AwsHitDto hit = executionContext.getOriginalHitDto();
		
		// A bot execution has no earlier answers or runs, so previous data is built from empty
		// lists and maps. The assignment is created here for the original hit, with a fresh id and
		// the current time.
		PreviousData previousData = createEmptyPreviousData();
		AwsHitAssignmentDto assignment = createInitialAssignment(hit);
		
		WebharvestTaskInput input = new WebharvestTaskInput(currentStepDto, executionContext.getRunDto(), 
												webHarvestTaskItem, previousData, dataItem, assignment);
		// The hit is set on the same submission object that was placed on the task item earlier.
		submissionDto.setAwsHit(hit);
		
		input.setDataStoreProperties(dataStoreAccessor.getDataStoreProperties());
		
		input.setUserInternalCredentials(executionContext.getCredentials());
		
		setAutomationProperties(input);
		
		setApplicationProperties(input);
		
		setS3Properties(input);
		
		// Included configs are resolved from the step's inclusion code together with its machine
		// config. They are passed to the input as a string-to-string map.
		Map<String, String> includedConfigs = botConfigService.loadAllIncludedConfigContents(
				currentStepDto.getMachineConfigInclusionCode(), currentStepDto.getMachineConfig());
		input.setIncludedConfigs(includedConfigs);
		
		// The OCR base URL is set on its own, and the full OCR properties object is passed as
		// well.
		input.setOcrApiUrl(ocrProperties.getApiBaseUrl());
		input.setOcrProperties(ocrProperties);
		
		return input;
	}

	/**
	 * Turns the context's input data into a data item whose id is the original item id. Each map
	 * entry becomes one name/value DTO, in the map's iteration order. The outer DTO takes the
	 * original hit id, but the caller uses only the inner item. A null input map makes the loop
	 * throw NullPointerException.
	 */
	private HitSubmissionDataDto createDataItemDto(BotRecordExecutionContext executionContext) {
		HitSubmissionDataDto hitSubmissionDataDto = new HitSubmissionDataDto();
		HitSubmissionDataItemDto dataItem = new HitSubmissionDataItemDto();
		dataItem.setId(executionContext.getOriginalItemId());
		List<HitSubmissionDataItemValueDto> values = new ArrayList<>();
		for (Map.Entry<String, String> entry : executionContext.getInputData().entrySet()) {
			HitSubmissionDataItemValueDto value = new HitSubmissionDataItemValueDto();
			value.setName(entry.getKey());
			value.setValue(entry.getValue());
			values.add(value);
		}
		dataItem.setItemValueList(values);
		hitSubmissionDataDto.setDataItem(dataItem);
		hitSubmissionDataDto.setId(executionContext.getOriginalHitId());
		return hitSubmissionDataDto;
	}

	private PreviousData createEmptyPreviousData() {
		List<RunDto> runs = Collections.emptyList();
		Map<String, List<String>> allAnswers = Collections.emptyMap();
		Map<String, List<String>> approvedAnswers = Collections.emptyMap();
		return new PreviousData(allAnswers, approvedAnswers, runs);
	}

	/**
	 * Submit and accept times come from two separate Date instances, so they can differ by a few
	 * milliseconds. Each call generates a new assignment id, so converting the same context twice
	 * gives different ids.
	 */
	private AwsHitAssignmentDto createInitialAssignment(AwsHitDto hit) {
		AwsHitAssignmentDto assignment = new AwsHitAssignmentDto();
		assignment.setSubmitTime(new Date());
		assignment.setAwsHit(hit);
		assignment.setAssignmentId(UUIDUtils.generateUUID(true));
		assignment.setAcceptTime(new Date());
		return assignment;
	}

	/**
	 * Copies the URL, user name and password for the automation service and for two further
	 * services, each from its own property bean.
	 */
	private void setAutomationProperties(WebharvestTaskInput input) {
		input.setAutomationUrl(automationProperties.getServiceURL());
		input.setAutomationUser(automationProperties.getServiceUsername());
		input.setAutomationPassword(automationProperties.getServicePassword());
		input.setTableauDbUrl(tableauDBProperties.getTableauDbUrl());
		input.setTableauDbUser(tableauDBProperties.getTableauDbUser());
		input.setTableauDbPassword(tableauDBProperties.getTableauDbPassword());
		input.setWfbiUrl(wfbiProperties.getUrl());
		input.setWfbiUser(wfbiProperties.getUsername());
		input.setWfbiPassword(wfbiProperties.getPassword());
	}

	/**
	 * Apart from the application host, context path, access keys, resource URL and form-auth flag,
	 * this also copies the Selenium server address from the RPA properties.
	 */
	private void setApplicationProperties(WebharvestTaskInput input) {
		input.setApplicationHost(applicationProperties.getApplicationHost());
		input.setApplicationContextPath(applicationProperties.getApplicationContextPath());
		input.setDorsadexAccessKey(applicationProperties.getDorsadexAccessKey());
		input.setDorsadexSecretKey(applicationProperties.getDorsadexSecretKey());
		input.setSeleniumServer(rpaProperties.getSeleniumServer());
		input.setApplicationResourceUrl(applicationProperties.getApplicationResourceUrl());
		input.setRestFormAuthEnable(applicationProperties.getRestFormAuthEnable());
	}

	/**
	 * Passes the endpoint, access and secret keys, key map, signer type, security provider map and
	 * recorder image bucket straight through from the S3 properties bean.
	 */
	private void setS3Properties(WebharvestTaskInput input) {
		input.setS3EnpointUrl(s3Properties.getS3EndpointUrl());
		input.setS3AccessKey(s3Properties.getS3AccessKey());
		input.setS3SecretKey(s3Properties.getS3SecretKey());
		input.setS3KeyMap(s3Properties.getS3KeyMap());
		input.setS3SignerType(s3Properties.getS3SignerType());
		input.setSecurityProviderMap(s3Properties.getSecurityProviderMap());
		input.setRecorderImagesBucket(s3Properties.getRecorderImagesBucket());
	}
}
