/*
 * Answers automation questions for runs and campaigns and rewrites business rules to match an
 * automation configuration. It reports whether automation recommendation is enabled for a run or
 * for its composite business process, and picks a trainable model version from training-set record
 * counts and the retrain setting. It also finds which campaigns have jobs in progress, decides
 * whether suggested tags show, and reads model thresholds. Record hashes are MD5 digests built
 * from approved answers of finished hits. For rules, the stored rule text is parsed into a
 * definition, the automation outcomes get new `$item.checkValue` expressions, and the definition
 * is serialised back.
 */
package com.zallero.requester.service.automation.impl;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.automation.AutomationConfiguration;
import com.zallero.requester.model.automation.ModelGroup;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.AwsHitQuestionStatus;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.service.automation.IAutomationBusinessProcessService;
import com.zallero.requester.service.automation.IAutomationMetaModelService;
import com.zallero.requester.service.automation.IAutomationService;
import com.zallero.requester.service.automation.ITableauService;
import com.zallero.requester.service.automation.exception.AutomationException;
import com.zallero.requester.service.automation.model.LaunchContext;
import com.zallero.requester.service.automation.util.AutomationStoreResultUtil;
import com.zallero.requester.service.datastore.IDataStoreSelectionService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.datastore.ITrainingSetService;
import com.zallero.requester.service.datastore.dto.DbRowDTO;
import com.zallero.requester.service.rule.OutcomeName;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.AutomationUtil;
import com.zallero.requester.util.extraction.TextAggregationProcessor;
import com.zallero.dorsadex.model.workflow.OutcomeDefinition;
import com.zallero.dorsadex.model.workflow.RuleDefinition;
import com.zallero.dorsadex.model.workflow.ValueCheckOperator;
import com.zallero.dorsadex.utils.RunUtils;
import com.zallero.dorsadex.workflow.ICompositeRuleOutcomesConverter;
import com.google.common.base.Joiner;
import com.dorsadex.utils.datastore.DataStoreUtils;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AutomationService implements IAutomationService {

	private static final Logger logger = LoggerFactory.getLogger(AutomationService.class);

	@Autowired
	private IExternalDataStoreService externalDataStoreService;

	@Autowired
	private IDataStoreSelectionService dataStoreSelectionService;

	@Autowired
	private IAutomationMetaModelService automationMetaModelService;

	@Autowired
	private IRunService runService;

	@Autowired
	private IAutomationBusinessProcessService automationBusinessProcessService;

	@Autowired
	private ICompositeRuleOutcomesConverter compositeRuleOutcomesConverter;

	@Autowired
	private ITableauService tableauService;

	@Autowired
	private ITrainingSetService trainingSetService;

	@Override
	public List<Run> startAutomationBusinessProcessLearning(Long runId, boolean forceComplete, boolean singleTask,
			boolean skipRecordValidation) {
		// The prepare step must run first; the contexts it returns are handed unchanged to the
		// start step, which produces the launched runs.
		List<LaunchContext> contexts = automationBusinessProcessService.prepareAutomationBusinessProcessLearning(runId,
				forceComplete, singleTask, skipRecordValidation);
		return automationBusinessProcessService.startAutomationBusinessProcessLearning(contexts);
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isAutomationRecommendationEnabledBPorTask(Run run) {
		boolean automationRecommendationEnabled = false;
		// A composite task counts as enabled only once its whole business process is completed,
		// and then only if any non-deleted human run under the same root UUID is enabled; an
		// unfinished process gives false.
		if (run.isCompositeTask()) {
			if (automationBusinessProcessService.isBusinessProcessCompleted(run)) {
				logger.info("Complete root uuid : {}", run.getRootRunUUID());
				List<Run> runs = runService.getNonDeletedByRootUUIDAndType(run.getRootRunUUID(),
						ExecutingTypeEnum.HUMAN);
				for (Run runCh : runs) {
					// The short-circuit OR stops loading further runs once one enabled run has
					// been found.
					automationRecommendationEnabled = automationRecommendationEnabled
							|| isAutomationRecommendationEnabled(runCh.getId());
				}
			}
		} else {
			automationRecommendationEnabled = isAutomationRecommendationEnabled(run.getId());
		}
		logger.debug("Automation recommendation enabled : {}", automationRecommendationEnabled);
		return automationRecommendationEnabled;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isAutomationRecommendationEnabled(Long runId) {
		// The run is reloaded by id, so the answer reflects the stored run rather than any
		// in-memory copy.
		Run run = runService.getById(runId);
		return RunUtils.isAutomationEnabled(run);
	}

	@Override
	@Transactional
	public Set<String> calculateUniqueRecordHashes(long runId) {

		Run run = runService.getById(runId);

		List<Answer> answers = run.getQuestion().getAnswers();
		final Answer ieAnswer = AnswerUtils.getAnswerByAnswerType(answers, AnswerTypeEnum.INFO_EXTRACTION);

		Set<String> result = new HashSet<>();
		boolean includeOriginalData = run.getActiveCampaign().isIncludeOriginalData();

		// Only questions with APPROVED status inside hits whose processing status is DONE
		// contribute; the set collapses identical records, so its size is the number of distinct
		// records.
		run.getAwsHits().stream()
				.filter(awsHit -> awsHit.getProcessingStatus() == AwsHitProcessingStatusEnum.DONE)
				.map(AwsHit::getAwsHitQuestions)
				.flatMap(Collection::stream)
				.filter(awsHitQuestions -> awsHitQuestions.getStatus() == AwsHitQuestionStatus.APPROVED)
				.forEach(awsHitQuestion -> {
							Map<String, String> codeValueMap = AutomationStoreResultUtil.getCodeValueMap(awsHitQuestion,
									includeOriginalData);
							String hash = generateRunRecordHash(codeValueMap, ieAnswer);
							result.add(hash);
						}
				);

		return result;
	}

	/**
	 * With an info-extraction answer, only the tagged text stored under the answer code plus
	 * "_tagged" is hashed, after dynamic attributes are stripped, so every other field is ignored.
	 * Without one, all map values are concatenated with no separator in the map's iteration order;
	 * for example values "x" and "yz" hash the string "xyz".
	 */
	private String generateRunRecordHash(Map<String, String> codeValueMap, Answer ieAnswer) {
		String stringForHash;
		if (ieAnswer != null) {
			String taggedText = codeValueMap.get(ieAnswer.getAnswerCode() + "_tagged");
			stringForHash = TextAggregationProcessor.cleanDynamicAttributesFromTaggedText(taggedText);
		} else {
			stringForHash = StringUtils.join(codeValueMap.values(), "");
		}
		return DigestUtils.md5Hex(stringForHash);
	}

	@Override
	@Transactional(readOnly = true)
	public String getAvailableAutomationModelVersion(Run run, boolean skipRecordValidation)
			throws AutomationException {
		AutomationConfig automationConfig = run.getActiveCampaign().getAutomationConfig();
		String modelCode = automationConfig.getModelCode();
		int answerCount = 0;
		int newRecordCount = 0;
		// Both counts become Integer.MAX_VALUE instead of real counts, and the retrain check below
		// is not applied.
		if (skipRecordValidation) {
			logger.info("Record count validation skipped");
			// Skip record count check
			answerCount = Integer.MAX_VALUE;
			newRecordCount = Integer.MAX_VALUE;
		} else {
			ExternalDataStore dataStore = externalDataStoreService.getByName(AutomationUtil.getDataStoreName(run));
			// When no data store exists under the run's name, both counts stay 0.
			if (dataStore != null) {
				answerCount = Math
						.toIntExact(trainingSetService.countUniqueRecords(AutomationUtil.getDataStoreName(run)).intValue());
				newRecordCount = Math.toIntExact(
						trainingSetService.countUniqueRecordsWithStatus(AutomationUtil.getDataStoreName(run), "NEW").intValue());
			}
			long delta = getRetrainCount(run);
			logger.info("Checking automation availability for campaign {}, delta {}, new {}",
					run.getCampaign().getUuid(), delta, newRecordCount);
			// Example: with a retrain count of 50 and 30 NEW records the method returns null; with
			// 60 NEW records the new count becomes Integer.MAX_VALUE, so only the total unique
			// count constrains the lookup.
			if (delta > 0) {
				// For retrain only the amount of new records is checked
				if (delta > newRecordCount) {
					return null;
				} else {
					newRecordCount = Integer.MAX_VALUE;
				}
			}
		}
		String modelVersion = automationMetaModelService.getAvailableAutomationModelVersion(answerCount, newRecordCount, modelCode);
		// A version pinned in the configuration replaces the looked-up one only when the lookup
		// found a version; a null lookup stays null even if a version is pinned.
		if (modelVersion != null && automationConfig.getModelVersion() != null) {
			modelVersion = automationConfig.getModelVersion();
		}
		return modelVersion;
	}

	/**
	 * Returns 0 when the campaign has no automation config or when the retrain count is null or
	 * zero, so callers can test for a positive value only.
	 */
	private Long getRetrainCount(Run run) {
		Long count = 0L;
		AutomationConfig automationConfig = run.getActiveCampaign().getAutomationConfig();
		if (automationConfig != null && automationConfig.getRetrainCount() != null
				&& automationConfig.getRetrainCount().longValue() != 0L) {
			count = automationConfig.getRetrainCount();
		}
		return count;
	}

	@Override
	@Transactional(readOnly = true)
	public Map<String, Boolean> hasJobInProgressStatus(String... campaignUUIDs) {
		// Only campaigns that have rows get an entry; a campaign with no in-progress jobs is
		// absent from the map rather than mapped to false. A missing job data store or an empty
		// argument list gives an empty map.
		Map<String, Boolean> campaignAutomationStatus = new HashMap<>();
		ExternalDataStore dataStore = externalDataStoreService.getByName("WFML_Job_Data");
		if (dataStore != null && campaignUUIDs != null && campaignUUIDs.length > 0) {
			// escape values before they are put into the SQL literal
			String[] escapedUUIDs = new String[campaignUUIDs.length];
			for (int i = 0; i < campaignUUIDs.length; i++) {
				// Example: the UUID O'x becomes O''x, and a backslash becomes two backslashes,
				// before the value is wrapped in single quotes.
				escapedUUIDs[i] = campaignUUIDs[i].replace("\\", "\\\\").replace("'", "''");
			}
			// Example: escaped values a and b become the list 'a','b' for the IN clause.
			String campaignUUIDString = "'" + Joiner.on("','").join(escapedUUIDs) + "'";
			List<DbRowDTO> rows = dataStoreSelectionService.executeSelectQuery(-1, "SELECT originalCampaignUUID, COUNT(*) FROM "
					+ DataStoreUtils.getDataStoreTableName(dataStore.getName())
					+ " WHERE originalCampaignUUID IN (" + campaignUUIDString + ") AND status = 'IN_PROGRESS' GROUP BY originalCampaignUUID");
			for (DbRowDTO dbRowDTO : rows) {
				Object[] rowData = dbRowDTO.getRowData();
				// Column 0 is the campaign UUID and column 1 the group count; parsing through
				// toString accepts whatever numeric type the query service returns. Since grouping
				// only yields groups with rows, the stored flag is true for each returned
				// campaign.
				String campaignUUID = rowData[0].toString();
				int count = Integer.parseInt(rowData[1].toString());
				campaignAutomationStatus.put(campaignUUID, count > 0);
			}
		}
		return campaignAutomationStatus;
	}

	@Override
	@Transactional(readOnly = true)
	public Boolean getSuggestedTagsForTask(Run run, StepDescription stepDescription) {
		// Tri-state result: null when suggested tags are unavailable, which happens unless the run
		// has an info-extraction answer, the campaign has an automation recommendation and the run
		// is not a TRAIN run. Otherwise the step's own setting is returned, defaulting to true
		// when the step leaves it null.
		AutomationConfig automationConfig = run.getActiveCampaign().getAutomationConfig();
		boolean isAutomationCampaign = automationConfig != null && automationConfig.getAutomationRecommendation() != null;
		boolean isNotTraining = run.getDescription().getAutomationType() != RunAutomationType.TRAIN;
		List<Answer> answers = run.getQuestion().getAnswers();
		boolean isInformationExtraction = AnswerUtils.getAnswerByAnswerType(answers, AnswerTypeEnum.INFO_EXTRACTION) != null;
		boolean showSuggestedTagsAvailable =  isInformationExtraction && isAutomationCampaign && isNotTraining;
		Boolean showSuggestedTags = stepDescription.getShowSuggestedTags();
		if (showSuggestedTagsAvailable) {
			showSuggestedTags = showSuggestedTags == null ? true : showSuggestedTags;
		} else {
			showSuggestedTags = null;
		}
		return showSuggestedTags;
	}

	@Override
	public boolean setupRuleConditions(BusinessRule businessRule, AutomationConfig automationConfig) {
		AutomationConfiguration configuration = tableauService.getAutomationConfiguration(automationConfig);
		// With no configuration from the tableau service the rule is left untouched and false is
		// returned.
		if (configuration == null) {
			return false;
		}

		String content = businessRule.getContent();
		boolean ruleChanged = false;
		// The parsed definition is changed in place by updateRuleDefinition and then serialised;
		// true is returned only when the new text differs from the stored text.
		RuleDefinition ruleDefinition = compositeRuleOutcomesConverter.converRuleToRuleDefinition(content);
		updateRuleDefinition(configuration, ruleDefinition);
		try {
			String newContent = compositeRuleOutcomesConverter.convertRuleDefinitionToRule(ruleDefinition);
			if (!newContent.equals(content)) {
				businessRule.setContent(newContent);
				ruleChanged = true;
			}
		} catch (IOException e) {
			// On either conversion failure the error is logged, the rule content stays as it was
			// and false is returned.
			logger.error("Failed to create composite rule", e);
		} catch (TemplateException e) {
			logger.error("Failed to parse template", e);
		}
		return ruleChanged;
	}

	void updateRuleDefinition(AutomationConfiguration configuration, RuleDefinition ruleDefinition) {
		String tableauConditions = generateScoreCondition(configuration.getModelGroups());
		String initialConditions = generateInitialConditions();
		// The score expression is the initial check OR-ed with each model-group check, joined by "
		// ||\n ". With no model groups the group part is the literal false, so only the initial
		// check can match.
		String scoreConditions = Joiner.on(" ||\n ").join(Arrays.asList(initialConditions, tableauConditions));
		List<OutcomeDefinition> outcomeDefinitions = ruleDefinition.getOutcomeDefinitions();
		for (OutcomeDefinition outcomeDefinition : outcomeDefinitions) {
			String outcomeId = outcomeDefinition.getOutcomeId();
			// Outcomes outside the automation set keep their conditions untouched.
			if (!OutcomeName.AUTOMATION_OUTCOMES.contains(outcomeId)) {
				continue;
			}
			// clean old conditions
			outcomeDefinition.getConditions().clear();
			outcomeDefinition.getCustomConditions().clear();

			if (OutcomeName.SUCCESS.isSameOutcome(outcomeId)) {
				// add _sys_ie_extract_success check
				String extractSuccessCondition = generateCondition(
						"_sys_ie_extract_success", ValueCheckOperator.EQ, "true");
				// The score expression is an OR chain, so it is wrapped in parentheses to keep the
				// && applying to all of it.
				outcomeDefinition.addCustomCondition(extractSuccessCondition + " && \n (" + scoreConditions + ")");
				outcomeDefinition.setConditional(true);
			} else if (OutcomeName.FAILURE.isSameOutcome(outcomeId)) {
				// Failure is the exact negation of the score expression, without the
				// extract-success check, and it also flags the automation answer item for
				// renaming.
				outcomeDefinition.addCustomCondition("!(" + scoreConditions + ")");
				outcomeDefinition.setConditional(true);
				outcomeDefinition.setRenameAutomationAnswerItem(true);
			} else if (OutcomeName.PARTIAL_SUCCESS.isSameOutcome(outcomeId)) {
				// add !_sys_ie_extract_success check
				String extractFailureCondition = generateCondition(
						"_sys_ie_extract_success", ValueCheckOperator.EQ, "false");
				outcomeDefinition.addCustomCondition(extractFailureCondition + " && \n (" + scoreConditions + ")");
				outcomeDefinition.setConditional(true);
			}
		}
	}

	@Override
	public Map<String, Integer> getModelThresholdValues(Long runId) throws AutomationException {
		// Returns null when the campaign has no automation config or no version can be found;
		// otherwise returns a map with minDocs and minDelta, which is empty when the model details
		// are empty.
		Run run = runService.getByIdWithCampaignMap(runId);

		AutomationConfig automationConfig = run.getActiveCampaign().getAutomationConfig();
		if (automationConfig == null) {
			return null;
		}
		String version = automationConfig.getModelVersion();

		if (version == null) {
			//Get by model
			version = getAvailableAutomationModelVersion(run, true);
			if (version == null) {
				logger.error("Version is not defined");
				return null;
			}
		}
		String modelCode = run.getActiveCampaign().getAutomationConfig().getModelCode();
		Map automationModelDetails = automationMetaModelService.getAutomationModelDetails(modelCode, version);

		Map<String, Integer> result = new HashMap<>(2);

		if (MapUtils.isNotEmpty(automationModelDetails)) {
			// Both thresholds are read from the nested mainHyperModel map and cast to Integer.
			Map mainHyperModel = (Map) automationModelDetails.get("mainHyperModel");
			result.put("minDocs", (Integer) mainHyperModel.get("minDocs"));
			result.put("minDelta", (Integer) mainHyperModel.get("minDelta"));
		} else {
			logger.error("Your model settings are not correct, system can not get automation model details for model code - '{}' and version - '{}'",
					modelCode, version);
		}

		return result;
	}

	/**
	 * Each model group becomes a check that the group equals the cleaned field list and the group
	 * probability lies between the group's minimum and 1.0. For example, fields "name(3),date(12)"
	 * with a minimum of 0.8 yield the group "name,date" and the probability range 0.8 to 1.0. The
	 * group checks are OR-ed together.
	 */
	private String generateScoreCondition(List<ModelGroup> modelGroups) {
		if (CollectionUtils.isNotEmpty(modelGroups)) {
			List<String> subConditions = new ArrayList<>();
			for (ModelGroup modelGroup : modelGroups) {
				String fields = cleanSpanCountValues(modelGroup.getFields());
				double averageProbabilityMax = 1.0;
				String subCondition = "(" +
						generateCondition("_sys_group", ValueCheckOperator.EQ, fields) + " && " +
						generateCondition("_sys_group_probability", ValueCheckOperator.GE, String.valueOf(modelGroup.getAverageProbabilityMin())) + " && " +
						generateCondition("_sys_group_probability", ValueCheckOperator.LE, String.valueOf(averageProbabilityMax)) + ")";
				subConditions.add(subCondition);
			}
			return Joiner.on(" ||\n ").join(subConditions);
		} else {
			return "false";
		}
	}

	private String generateInitialConditions() {
		// Matches items whose group probability equals the string "-1.0"; this check is placed
		// first in the OR chain built by updateRuleDefinition.
		return generateCondition("_sys_group_probability", ValueCheckOperator.EQ, "-1.0");
	}

	private String cleanSpanCountValues(String fields) {
		// Removes each parenthesised run of digits. For example "a(2)b(10)" becomes "ab", while
		// "(x)" is kept because it has no digits.
		return fields.replaceAll("[(][0-9]+[)]", "");
	}

	private String generateCondition(String param, ValueCheckOperator operator, String value) {
		// Builds the text of a call whose three arguments are all quoted strings; the operator is
		// written using its toString form. For example, a check on _sys_group with value a,b
		// becomes $item.checkValue("_sys_group", operator text, "a,b").
		return "$item.checkValue(\"" + param + "\", \"" + operator.toString() + "\", \"" + value + "\")";
	}
}
