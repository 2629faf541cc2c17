/*
 * Prepares and launches a business-process run found by its UUID. The run must first pass checks
 * on its workflow, licenses, enabled use cases and required custom attributes, and its due date is
 * recomputed. Its gold files are then collected and the main CSV is validated to count hits and
 * rows, and all of this goes into an ExecutionContext. That context is checked for funds and
 * handed to the execution service before it is returned. Gold-file streams opened along the way
 * are held in a GoldInfo and closed in a finally block, and any failure is rethrown as an
 * IllegalStateException naming the run id.
 */
package com.zallero.crowdcontrol.service.task.composite.impl;

import com.zallero.account.model.License;
import com.zallero.appliance.conversion.MachineConfigParseUtils;
import com.zallero.crowdcontrol.service.task.ITaskInfoService;
import com.zallero.crowdcontrol.service.task.ITaskService;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskExecutionService;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskRunBPService;
import com.zallero.crowdcontrol.service.task.composite.ICompositeTaskRunService;
import com.zallero.crowdcontrol.service.task.composite.IWorkflowDesignerService;
import com.zallero.mturk.date.DateTimeUtils;
import com.zallero.objective.IDataSourceNonJobService;
import com.zallero.objective.impl.DataSourceNonJobService;
import com.zallero.requester.model.AdditionalDataDescr;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.FieldSchema;
import com.zallero.requester.model.ParsingCVSFileSource;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunAttribute;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.ScheduleDateType;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.ISufficientFundsValidator;
import com.zallero.requester.service.task.IAutomationConfigService;
import com.zallero.requester.util.CampaignUtils;
import com.zallero.dorsadex.utils.RunUtils;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.common.collect.Sets;
import com.google.common.math.IntMath;
import com.google.gson.JsonSyntaxException;
import com.dorsadex.service.security.SecurityUtils;
import com.dorsadex.service.validation.HumanStepValidationService;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose collaborators are all field-injected; the two string fields hold message
 * texts taken from configuration properties.
 */
@Service
public class CompositeTaskRunBPService implements ICompositeTaskRunBPService {

	private static final Logger logger = LoggerFactory.getLogger(CompositeTaskRunBPService.class);

	/**
	 * Thrown as the exception message by checkFieldSchema when a required answer has no value
	 * among the run's attributes.
	 */
	@Value("${job.error.custom.attributes.bp}")
	private String jobErrorCustomAttributesBp;
	/**
	 * MessageFormat pattern; prepareErrorLogForLicenses passes the list of offending campaign
	 * titles as its first argument.
	 */
	@Value("${upload.msgs.err.invalid.license}")
	private String invalidLicense;
	@Autowired
	private HumanStepValidationService stepValidationService;
	@Autowired
	private IDataSourceNonJobService dataSourceService;
	@Autowired
	private ICompositeTaskRunService compositeTaskService;
	@Autowired
	private ITaskService taskService;
	@Autowired
	private ISufficientFundsValidator fundsValidator;
	@Autowired
	private ICompositeTaskExecutionService compositeTaskExecutionService;
	@Autowired
	private IAutomationConfigService automationConfigService;
	@Autowired
	private ITaskInfoService taskInfoService;
	@Autowired
	private IRunService runService;
	@Autowired
	private IWorkflowDesignerService workflowDesignerService;

	@Override
	@Transactional
	public CompositeTaskExecutionService.ExecutionContext runBusinessProcess(String instanceUUID, boolean runInProduction) {
		Run selectedRun = runService.getByUUID(instanceUUID);
		// Declared outside the try so the finally block can close gold streams even when a later
		// step throws.
		GoldInfo goldInfo = null;
		try {
			Campaign campaign = selectedRun.getCampaign();

			// All checks run before any file is opened, so a failed check leaves no stream to
			// close.
			checkProcessSettings(selectedRun);

			checkFieldSchema(selectedRun);

			updateDueDate(selectedRun);

			goldInfo = extractGoldInfo(campaign, selectedRun.getDescription());

			Integer blockSize = CampaignUtils.getBlockSize(campaign);
			// Sandbox mode is passed as the second argument. The last argument is the first step's
			// gold bucket block size, and it stays null when the first step has no gold file.
			DataSourceNonJobService.CampaignDataSourceParameters params = new DataSourceNonJobService.CampaignDataSourceParameters(
					blockSize, (!runInProduction), true, 0, goldInfo.getGoldPercentage());

			//get main run data
			ExtendedFileData file = taskService.loadDataCached(selectedRun, FileDataType.MAIN_DATA, false, null);

			// A run without a main data file cannot be counted or submitted, so it is rejected
			// before the stream is opened.
			if (file == null) {
				throw new IllegalArgumentException("BP does not contain the main data file");
			}
			CompositeTaskExecutionService.ExecutionContext executionContext = new CompositeTaskExecutionService.ExecutionContext();
			// Try-with-resources closes the main stream right after validation. The counts are
			// then read from the returned map under the keys hitCount, mainRows and
			// additionalRows.
			try (InputStream fileInputStream = new BufferedInputStream(new FileInputStream(file.getPath()))) {
				ParsingCVSFileSource fileMap = new ParsingCVSFileSource(fileInputStream,
						file.getOriginalName(), file.getEncoding(), file.getSeparator().getSeparator(), false);
				Map<String, Object> conversionMap = dataSourceService.validate(fileMap, goldInfo.getFiles(), params,
						null, goldInfo.isFirstStepIsHuman());
				executionContext.setHitCount((Integer) conversionMap.get("hitCount"));
				executionContext.setMainRows((Integer) conversionMap.get("mainRows"));
				executionContext.setAdditionalRows((Integer) conversionMap.get("additionalRows"));
			}

			executionContext.setCampaign(campaign);
			executionContext.setMainRun(selectedRun);
			executionContext.setFile(file);
			executionContext.setFileIds(goldInfo.getFileIds());
			// Gold data for the context is looked up again through getGoldData; it does not reuse
			// the streams held in goldInfo.
			executionContext.setGoldData(getGoldData(selectedRun));
			executionContext.setGoldFileString(goldInfo.getGoldFileStr());
			executionContext.setSandbox(!runInProduction);
			executionContext.setUsername(SecurityUtils.getCurrentUserName());

			// This call also submits the run through start, so by the time the context is returned
			// the form submission has already been processed.
			stepCheckCostAndBalance(executionContext, runInProduction);

			return executionContext;
		}
		catch (Exception e) {
			String message = "Error during starting business process " + selectedRun.getId();
			logger.error(message, e);
			throw new IllegalStateException(message, e);
		}
		finally {
			if (goldInfo != null) {
				goldInfo.closeStreams();
			}
		}
	}

	/**
	 * The checks run in a fixed order: workflow validity, then licenses, then disabled use cases.
	 * The first one that fails throws, so later checks are not reached.
	 */
	private void checkProcessSettings(Run run) {
		Campaign campaign = run.getCampaign();
		if (!campaign.isValidWorkflow()) {
			logger.error("Business Process has invalid workflow. Campaign id {} ", campaign.getId());
			throw new IllegalStateException("Business Process has invalid workflow. Campaign id=" + campaign.getId());
		}
		checkCampaignHasInvalidLicenses(run);
		if (isCampaignContainsDisabledUseCases(campaign)) {
			logger.error("Business Process cannot be started since use case is disabled. Campaign id {} ",
					campaign.getId());
			throw new IllegalStateException(
					"Business Process cannot be started since use case is disabled. Campaign id=" + campaign.getId());
		}
	}

	private void checkCampaignHasInvalidLicenses(Run run) {
		// Any campaign returned here blocks the run, and the titles of all returned campaigns are
		// reported in the same message.
		Collection<Campaign> badLicenseCampaigns = stepValidationService.findInstanceStepsWithCrowdConfig(run.getId());
		if (!badLicenseCampaigns.isEmpty()) {
			String errorMessage = prepareErrorLogForLicenses(badLicenseCampaigns);
			logger.error(errorMessage);
			throw new IllegalStateException(errorMessage);
		}
	}

	/**
	 * Returns true at the first human step whose question has a disabled work setting. Non-human
	 * steps and steps without a question are skipped, and an empty map list gives false.
	 */
	private boolean isCampaignContainsDisabledUseCases(Campaign campaign) {
		List<CampaignMap> nonDeletedCampaignMaps = campaign.getNonDeletedCampaignMaps();
		for (CampaignMap nonDeletedCampaignMap : nonDeletedCampaignMaps) {
			Campaign step = nonDeletedCampaignMap.getCampaign();
			if (step.isHuman()) {
				if (step.getQuestion() != null) {
					if (!step.getQuestion().getWorkSetting().isEnabled()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Skipped entirely when the schema, its answers or the run attributes are null. Otherwise each
	 * answer code is looked up as an attribute key. For example, a required answer whose code has
	 * no attribute, or whose attribute value is empty, throws.
	 */
	private void checkFieldSchema(Run selectedRun) {
		FieldSchema fieldSchema = selectedRun.getFieldSchema();
		if (fieldSchema != null && fieldSchema.getAnswers() != null &&
				selectedRun.getDescription().getAttributes() != null) {

			for (Answer answer : fieldSchema.getAnswers()) {
				Map<String, String> attributesAsMap = convertAttributesToMap(
						selectedRun.getDescription().getAttributes());
				String val = attributesAsMap.get(answer.getAnswerCode());

				if (answer.getRequired() && StringUtils.isEmpty(val)) {
					throw new IllegalStateException(jobErrorCustomAttributesBp);
				}
			}
		}
	}

	/**
	 * When two attributes share a key, the later one in iteration order wins; a Set gives no
	 * defined order.
	 */
	private Map<String, String> convertAttributesToMap(Set<RunAttribute> attributes) {
		Map<String, String> map = new HashMap<>();
		for (RunAttribute attribute : attributes) {
			map.put(attribute.getAttrKey(), attribute.getAttrValue());
		}
		return map;
	}

	@Override
	public void updateDueDate(Run run) {
		if (!run.isDraft()) {
			RunDescription description = run.getDescription();
			ScheduleDateType scheduleDateType = description.getScheduleDateType();
			if (scheduleDateType != null) {
				Date dueDate = null;
				Long dueDatePeriod = description.getDueDatePeriod();
				if (scheduleDateType == ScheduleDateType.PERIOD) {
					dueDate = DateUtils.addSeconds(run.getStartDate(), dueDatePeriod.intValue());
				} else if (scheduleDateType == ScheduleDateType.DATE) {
					dueDate = DateTimeUtils.convertWithTimeZone(dueDatePeriod);
				}
				run.setDueDate(dueDate);
			}
		}
	}

	private void stepCheckCostAndBalance(CompositeTaskExecutionService.ExecutionContext executionContext, boolean runInProduction) {
		try {
			Campaign firstCampaign = executionContext.getCampaign().findExecutedFirstCampaign();
			boolean enoughFunds = true;
			// Automation processes are always cost-checked, in sandbox too. Other processes are
			// checked against fundsValidator only in production and only when the first executed
			// step is human; sandbox runs and machine-first runs skip the check.
			if (isAutomationBp(executionContext.getMainRun())) {
				enoughFunds = checkEstimatedCostForAutomationBp(executionContext);
			} else if (runInProduction && firstCampaign.isHuman()) {
				enoughFunds = fundsValidator.hasFundsForRun(executionContext.getCampaign().getId(),
						executionContext.getHitCount());
			}
			if (!enoughFunds) {
				logger.error("Insufficient funds for run {} ", executionContext.getMainRun().getId());
				throw new IllegalStateException(
						"Insufficient funds for run " + executionContext.getMainRun().getId());
			}
			// Reached only after the funds check passes. An error thrown by start is wrapped here
			// and again by runBusinessProcess.
			start(executionContext);

		} catch (Exception e) {
			logger.error("Error during checking cost and balance for run {} ", executionContext.getMainRun().getId(),
					e);
			throw new IllegalStateException(
					"Error during checking cost and balance for run " + executionContext.getMainRun().getId(), e);
		}
	}

	private String prepareErrorLogForLicenses(Collection<Campaign> badLicenseCampaigns) {
		// Titles are collected in map-step order and passed as one list argument to the configured
		// pattern.
		return MessageFormat
				.format(invalidLicense, badLicenseCampaigns.stream().map(Campaign::getTitle).collect(Collectors.toList()));
	}

	/**
	 * A process counts as automation when its active campaign carries an automation config.
	 */
	public boolean isAutomationBp(Run selectedRun) {
		return selectedRun.getActiveCampaign().getAutomationConfig() != null;
	}

	private double calculateRunCost(Campaign campaign, Integer hitCount) {
		// The fee map is computed from the step's question and passed unchanged to the composite
		// service, which does the actual cost arithmetic.
		Map<Long, Double> fees = taskInfoService.calculateTaskFee(campaign.getQuestion());
		return compositeTaskService.calculateRunCost(campaign.getQuestion(), hitCount, fees);
	}

	public void start(CompositeTaskExecutionService.ExecutionContext executionContext) {
		try {
			compositeTaskExecutionService.processFormSubmission(executionContext);
		}
		catch (Exception e) {
			logger.error("Error during processing data for run {} ", executionContext.getMainRun().getId(), e);
			throw new IllegalStateException("Error during processing data for run " + executionContext.getMainRun().getId(), e);
		}
	}

	/**
	 * Builds a minimum and a maximum total cost across all steps, but only the minimum decides
	 * sufficiency. Each human campaign is counted once by id. Its hit count is divided by the
	 * block size and rounded up, so 10 hits with block size 3 become 4.
	 */
	private boolean checkEstimatedCostForAutomationBp(CompositeTaskExecutionService.ExecutionContext executionContext) {
		boolean enoughFunds = true;
		Set<License> humanLicenses = Sets.newHashSet();
		Map<String, Double> recallMap = getCampaignRecallMap(executionContext.getMainRun());
		double maxTotalCost = 0.0;
		double minTotalCost = 0.0;
		Set<Long> processedHumanCampaigns = new HashSet<>();
		for (CampaignMap activeCampaignMap : executionContext.getCampaign().getNonDeletedCampaignMaps()) {
			Campaign activeCampaign = activeCampaignMap.getCampaign();
			if (activeCampaign.isHuman() && !processedHumanCampaigns.contains(activeCampaign.getId())) {
				int hitCountWithBlockSize = executionContext.getHitCount();
				if (activeCampaign.getQuestion().getBlockSize() != null
						&& activeCampaign.getQuestion().getBlockSize() > 1) {
					hitCountWithBlockSize = IntMath
							.divide(hitCountWithBlockSize, activeCampaign.getQuestion().getBlockSize(), RoundingMode.UP);
				}

				processedHumanCampaigns.add(activeCampaign.getId());
				humanLicenses.addAll(activeCampaign.getQuestion().getWorkforce().getLicenses());
				double runCost = calculateRunCost(activeCampaign, hitCountWithBlockSize);
				maxTotalCost += runCost;
				// When the automated campaign has a config, the minimum cost covers only the share
				// that automation misses. For example, recall 0.75 on 4 hits leaves round(0.25*4)
				// = 1 hit; the maximum always uses the full cost.
				String automatedCampaignUuid = activeCampaignMap.getAutomatedCampaignUuid();
				AutomationConfig automationConfig
						= automationConfigService.findByOriginalCampaignUuid(automatedCampaignUuid);
				if (automationConfig != null) {
					Double recall = recallMap.get(activeCampaign.getUuid());
					int nonAutomatedHitCount = (int) Math.round((1 - recall) * hitCountWithBlockSize);
					minTotalCost += calculateRunCost(activeCampaign, nonAutomatedHitCount);
				} else {
					minTotalCost += runCost;
				}
			} else if (activeCampaign.isMachine()) {
				// Machine steps add a per-row cost times the main row count, and they add it
				// equally to the minimum and the maximum.
				String content = activeCampaign.getMachineConfig().getContent();
				minTotalCost += MachineConfigParseUtils.getCost(content) * executionContext.getMainRows();
				maxTotalCost += MachineConfigParseUtils.getCost(content) * executionContext.getMainRows();
			}
		}

		// Each license found on any human step must on its own cover the whole minimum cost. Once
		// one falls short the flag stays false, so only the first shortfall is logged.
		for (License license : humanLicenses) {
			Double balanceNumber = license.getBalanceNumber();
			if (enoughFunds && balanceNumber < minTotalCost) {
				enoughFunds = false;
				logger.debug("Insufficient funds on license #{} for run with cost {}", license.getUuid(), maxTotalCost);
			}
		}
		return enoughFunds;
	}

	/**
	 * Iterates over description's StepDescriptions and returns recalls of
	 * campaigns uuids
	 */
	private Map<String, Double> getCampaignRecallMap(Run rootRun) {
		// The map keys are used as original campaign UUIDs. Campaigns without an automation config
		// are left out, and a null recall becomes 0, which means full cost in the minimum
		// estimate.
		Map<String, StepDescription> stepDescriptionMap = rootRun.getDescription().getStepDescriptionMap();
		Map<String, Double> result = new HashMap<>();

		for (Map.Entry<String, StepDescription> campaignUUIDToStepDescriptionEntry : stepDescriptionMap.entrySet()) {

			AutomationConfig automationConfig
					= automationConfigService.findByOriginalCampaignUuid(campaignUUIDToStepDescriptionEntry.getKey());
			if (automationConfig != null) {
				Double recall = automationConfig.getAutomationRecall();
				if (recall == null) {
					recall = 0D;
				}
				result.put(campaignUUIDToStepDescriptionEntry.getKey(), recall);
			}
		}
		return result;
	}

	/**
	 * A run that has started and has an id gets processed gold data from the composite service.
	 * Otherwise the gold file of the first workflow step is used. The result is null when neither
	 * is found.
	 */
	public ExtendedFileData getGoldData(Run run) {
		ExtendedFileData goldFile = null;

		if (isRunStarted(run)) {
			goldFile = compositeTaskService.getProcessedGoldData(run, null);

		} else {
			Campaign firstStepCampaign = getFirstCampaignStep(run);
			if (firstStepCampaign != null) {
				goldFile = getGoldFile(run, firstStepCampaign.getUuid());
			}
		}
		return goldFile;
	}

	/**
	 * Both are required, so a run reported as started but not yet saved still takes the
	 * not-started path.
	 */
	private boolean isRunStarted(Run run) {
		return RunUtils.isStarted(run) && run.getId() != null;
	}

	private Campaign getFirstCampaignStep(Run run) {
		Map<String, Campaign> campaigns = new HashMap<>();
		for (CampaignMap campaignMap : run.getCampaign().getNonDeletedCampaignMaps()) {
			Campaign campaign = campaignMap.getCampaign();
			// putIfAbsent keeps the first campaign seen for each UUID. The de-duplicated map is
			// then resolved against the workflow XML.
			campaigns.putIfAbsent(campaign.getUuid(), campaign);
		}

		return workflowDesignerService.getFirstStepCampaign(run.getCampaign().getCompositeStructureXml(), campaigns);
	}

	private ExtendedFileData getGoldFile(Run run, String campaignUUID) {
		return initGoldData(run).get(campaignUUID);
	}

	private Map<String, ExtendedFileData> initGoldData(Run run) {
		Map<String, ExtendedFileData> goldData = new HashMap<>();
		RunDescription description = run.getDescription();
		Map<String, Long> goldFiles;

		try {
			// Gson returns null for null input, which leaves goldData empty. The JSON maps
			// campaign UUIDs to file ids.
			goldFiles = GsonUtils.GSON.fromJson(description.getGoldFiles(), GsonUtils.TYPE_MAP_STRING_LONG);
		} catch (JsonSyntaxException e) {
			// Fallback for unparsable JSON: gold file ids are read by 1-based step position over
			// the non-deleted maps, and null or non-positive ids are skipped.
			logger.error("Error during parsing gold files : {}", e);
			goldFiles = new HashMap<>();
			int step = 0;
			for (CampaignMap map : run.getCampaign().getNonDeletedCampaignMaps()) {
				step++;
				Long id = description.getGoldFileId(step);
				if (id != null && id > 0) {
					goldFiles.put(map.getCampaign().getUuid(), id);
				}
			}
		}

		if (goldFiles != null) {
			for (Map.Entry<String, Long> entry : goldFiles.entrySet()) {
				// Ids whose file cannot be loaded are left out of the result.
				ExtendedFileData fileData = taskService.loadData(entry.getValue());
				if (fileData != null) {
					goldData.put(entry.getKey(), fileData);
				}
			}
		}

		return goldData;
	}

	/**
	 * Walks the non-deleted maps with a 1-based step counter. Every step with a gold file adds its
	 * id to fileIds, and every step adds an AdditionalDataDescr. Only step 1 has its gold file
	 * opened as a CSV source and sets the gold percentage. The descriptors are serialized as a
	 * JSON array into goldFileStr.
	 */
	private GoldInfo extractGoldInfo(Campaign campaign, RunDescription mainRunDescription) throws IOException {
		GoldInfo result = new GoldInfo();
		List<AdditionalDataDescr> extraDataDescriptionList = new ArrayList<>();

		Map<String, Long> goldFiles = GsonUtils.GSON.fromJson(mainRunDescription.getGoldFiles(), GsonUtils.TYPE_MAP_STRING_LONG);
		if (goldFiles == null) {
			goldFiles = Collections.emptyMap();
		}

		int step = 0;
		for (CampaignMap campaignMap : campaign.getNonDeletedCampaignMaps()) {
			step++;
			Campaign c = campaignMap.getCampaign();
			if (step == 1) {
				result.setFirstStepIsHuman(c.isHuman());
			}

			Long goldFileId = goldFiles.get(c.getUuid());
			if (goldFileId != null) {

				result.getFileIds().add(goldFileId);

				if (step == 1) {
					ExtendedFileData fileData = taskService.loadDataCached(goldFileId, null);
					// This stream stays open after the method returns; GoldInfo owns it until
					// closeStreams runs in runBusinessProcess's finally.
					FileInputStream fis = new FileInputStream(fileData.getPath());
					String separator = fileData.getSeparator().getSeparator();
					result.getFiles().add(new ParsingCVSFileSource(
							fis, fileData.getOriginalName(), fileData.getEncoding(), separator, false));

					result.setGoldPercentage(c.getGoldBucketBlockSize());
				}
			}
			// -1 marks a step without a gold file in the serialized descriptor.
			long fileId = goldFileId != null ? goldFileId : -1L;
			extraDataDescriptionList.add(
					new AdditionalDataDescr(fileId, 0, false, c.getGoldBucketBlockSize(), true, step));
		}

		result.setGoldFileStr(GsonUtils.GSON.toJson(extraDataDescriptionList.toArray()));
		return result;
	}

	/**
	 * Per-call holder that carries gold-file ids, the descriptor JSON, the first-step flags and
	 * the open first-step gold sources from extractGoldInfo into runBusinessProcess.
	 */
	private static class GoldInfo {

		private List<Long> fileIds;
		private String goldFileStr;
		private boolean firstStepIsHuman;
		private Integer goldPercentage;
		private List<ParsingCVSFileSource> files;

		GoldInfo() {
			fileIds = new ArrayList<>();
			files = new ArrayList<>();
		}

		/**
		 * Each stream is closed on its own and an IOException is only logged, so one failed close
		 * does not stop the rest.
		 */
		void closeStreams() {
			for (ParsingCVSFileSource file : files) {
				try {
					file.getInputStream().close();
				} catch (IOException e) {
					logger.warn("Error closing gold file stream", e);
				}
			}
		}

		public List<Long> getFileIds() {
			return fileIds;
		}

		public void setFileIds(List<Long> fileIds) {
			this.fileIds = fileIds;
		}

		public String getGoldFileStr() {
			return goldFileStr;
		}

		public void setGoldFileStr(String goldFileStr) {
			this.goldFileStr = goldFileStr;
		}

		public boolean isFirstStepIsHuman() {
			return firstStepIsHuman;
		}

		public void setFirstStepIsHuman(boolean firstStepIsHuman) {
			this.firstStepIsHuman = firstStepIsHuman;
		}

		public Integer getGoldPercentage() {
			return goldPercentage;
		}

		public void setGoldPercentage(Integer goldPercentage) {
			this.goldPercentage = goldPercentage;
		}

		public List<ParsingCVSFileSource> getFiles() {
			return files;
		}

		public void setFiles(List<ParsingCVSFileSource> files) {
			this.files = files;
		}
	}
}
