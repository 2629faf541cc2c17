/*
 * Builds the data objects a bot record run needs from stored run, campaign and automation
 * entities. prepareRunDto loads a run with its campaign configuration and copies its identity,
 * dates and mapping. It derives a datastore name when an end step uploads results and attaches
 * automation info when the step names an automated campaign that has a recommendation. It then
 * adds the configuration parameter values that resolve and the automation service URL. The two
 * public prepareCampaignDto overloads pick a campaign and step and share one private builder for
 * source, proxy, step and automl settings. loadExecutableHitIds passes the run's maximum
 * processing count to the task repository as the retry threshold.
 */
package com.dorsadex.service.machine.data;

import com.zallero.account.model.User;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.appliance.conversion.TemplateParseUtils;
import com.zallero.crowdcontrol.webharvest.AutomlConfigDto;
import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.crowdcontrol.webharvest.CampaignMapDto;
import com.zallero.crowdcontrol.webharvest.ProxySettingsDto;
import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.crowdcontrol.webharvest.SourceDto;
import com.zallero.crowdcontrol.webharvest.TrainingType;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.AnswerInfoDTO;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.dto.AutomationInfoDto;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.MachineCampaignSource;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.ProxySettings;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.RunMeta;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.automation.AutomationConfig;
import com.zallero.requester.model.automation.AutomationTrainingType;
import com.zallero.requester.model.automation.TrainingConfig;
import com.zallero.requester.model.automation.TrainingMetric;
import com.zallero.requester.model.configuration.CampaignConfiguration;
import com.zallero.requester.model.configuration.CampaignConfigurationParameter;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.model.enums.StepPositionEnum;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.impl.RunRecordProcessingRetryService;
import com.zallero.requester.service.task.IAutomationConfigService;
import com.zallero.requester.service.task.IBotHitDataService;
import com.zallero.dorsadex.repository.task.ITaskRepository;
import com.zallero.dorsadex.utils.RunUtils;
import com.dorsadex.service.properties.AutomationProperties;
import com.dorsadex.utils.datastore.DataStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prepares run and campaign data needed to execute bot records.
 */
@Service
public class BotRecordContextPreparationService implements IBotHitDataService {

    private static final Logger logger = LoggerFactory.getLogger(BotRecordContextPreparationService.class);

    @Autowired
    private ITaskRepository taskRepository;
    @Autowired
    private RunRecordProcessingRetryService processingRetryService;
    @Autowired
    private IRunService runService;
    @Autowired
    private IAutomationConfigService automationConfigService;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IExternalDataStoreService dataStoreService;
    @Autowired
    private IPreferenceService preferenceService;
    @Autowired
    private AutomationProperties automationProperties;
    @Autowired
    private ICampaignMapService campaignMapService;

    /**
     * The threshold lookup and the repository query run in the same read-only transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public Set<Long> loadExecutableHitIds(Long runId) {
        // Records processed more times than this are excluded from the executable set.
        int retryThreshold = processingRetryService.getMaximumProcessingCount(runId);
        return taskRepository.loadExecutableRunHitIds(runId, retryThreshold);
    }

    /**
     * Precondition: the run must have a description and a campaign, since both are dereferenced
     * without null checks below.
     */
    @Override
    @Transactional(readOnly = true)
    public RunDto prepareRunDto(Long runId) {
        // The fetch path built from RunMeta names the campaign and its configuration, which
        // fillConfigurationParameters reads later in this same transaction.
        Run run = runService.getByIdEager(runId, RunMeta.campaign().campaignConfiguration().toString());

        RunDto res = new RunDto();
        res.setRunId(runId);
        res.setRootRunUuid(run.getRootRunUUID());
        res.setParentRunUuid(run.getParentRunUUID());
        res.setUuid(run.getUuid());

        res.setDueDate(run.getDueDate());
        res.setStartDate(run.getStartDate());
        res.setSandbox(run.isSandboxInd());
        res.setSubmissionSize(run.getSubmissionSize());
        res.setMapping(run.getDescription().getMapping());
        res.setSnapshotParams(run.getDescription().getSnapshotParams());
        res.setMaxProcessingCount(run.getDescription().getMaximumProcessingCount());

        // The campaign title serves both as the campaign name set here and as the starting value
        // for the datastore name derived below.
        String name = run.getCampaign().getTitle();
        res.setCampaignName(name);
        res.setDefinitionUuid(run.getCampaign().getUuid());

        // step may be null; then step identity, tags, upload type and automation all stay unset.
        CampaignMap step = run.getCampaignMap();
        RunDescription.UploadResultsType uploadResultsType = null;
        boolean automation = false;
        if (step != null) {
            res.setStepIdentity(step.getStepIndex());
            res.setStepTags(step.getTags());
            // The upload type is taken only when uploadResults is explicitly true (BooleanUtils
            // treats null as false) and the step sits at the END position.
            if (BooleanUtils.isTrue(run.getDescription().getUploadResults())
                    && step.getStepPosition() == StepPositionEnum.END) {
                uploadResultsType = run.getDescription().getUploadResultsType();
            }
            // Only a non-blank automated campaign uuid turns automation on; null, empty or
            // whitespace-only values do not.
            automation = StringUtils.isNotBlank(step.getAutomatedCampaignUuid());
        }

        //prepare datastore name if upload results is enabled
        if (uploadResultsType != null) {
            // CREATE builds a name from the title and the run start date, APPEND keeps the title
            // with its non-word characters replaced, and any other type leaves the title
            // unchanged.
            if (uploadResultsType == RunDescription.UploadResultsType.CREATE) {
                name = DataStoreUtils.generateDataStoreName(name, run.getStartDate());
            } else if (uploadResultsType == RunDescription.UploadResultsType.APPEND) {
                name = DataStoreUtils.replaceNonWordCharacters(name);
            }

            // Names longer than 45 characters are cut; for example a 60-character name keeps only
            // its characters at index 0 to 44.
            if (name.length() > 45) {
                name = name.substring(0, 45);
            }
            res.setDatastoreName(name);
        }

        // step is non-null here, because automation can only become true inside the step check
        // above.
        if (automation) {
            String automatedCampaignUuid = step.getAutomatedCampaignUuid();
            AutomationConfig automationConfig = automationConfigService.findByOriginalCampaignUuid(automatedCampaignUuid);
            // buildAutomationInfo dereferences both the config and its recommendation without
            // checks, so this guard must stay in front of it.
            if (automationConfig != null && automationConfig.getAutomationRecommendation() != null) {
                AutomationInfoDto automationInfo = buildAutomationInfo(run);
                res.setAutomationInfo(automationInfo);
            } else {
                logger.warn("Automation config was not setup correctly for manual campaign uuid '{}'", automatedCampaignUuid);
            }
        }

        // The author is optional; without one, the name and email fields stay unset.
        User author = run.getCreatedBy();
        if (author != null) {
            res.setAuthorFullName(author.getFirstName(), author.getLastName());
            res.setAuthorEmail(author.getEmail());
        }

        Map<String, Object> attrMap = RunUtils.getRunAttributesMap(run.getDescription().getAttributes());
        res.setCustomAttrMap(attrMap);
        fillConfigurationParameters(res, run);

        // Must run after setAutomationInfo, because it only fills the URL on an automation info
        // that already exists.
        initAutomationUrl(res);

        return res;
    }

    /**
     * Uses the run's active campaign together with its campaign map; a null map gives null step
     * and automl data in the result.
     */
    @Transactional(readOnly = true)
    public CampaignDto prepareCampaignDto(Run run) {
        Campaign campaign = run.getActiveCampaign();
        CampaignMap step = run.getCampaignMap();

        return prepareCampaignDto(campaign, step);
    }

    /**
     * The campaign is taken from the looked-up step itself, so the result always describes the
     * step's own campaign.
     */
    @Transactional(readOnly = true)
    public CampaignDto prepareCampaignDto(Long campaignMapId) {
        CampaignMap step = campaignMapService.getById(campaignMapId);
        return prepareCampaignDto(step.getCampaign(), step);
    }

    /**
     * Precondition: the campaign must have a machine config, which is dereferenced without a null
     * check; step may be null.
     */
    private CampaignDto prepareCampaignDto(Campaign campaign, CampaignMap step) {
        CampaignDto campaignDto = new CampaignDto();
        campaignDto.setCampaignId(campaign.getId());
        campaignDto.setTitle(campaign.getTitle());
        MachineConfig config = campaign.getMachineConfig();

        campaignDto.setMachine(campaign.getExecutingType() == ExecutingTypeEnum.MACHINE);
        campaignDto.setUuid(campaign.getUuid());
        campaignDto.setMachineConfig(config.getContent());
        campaignDto.setMachineConfigInclusionCode(config.getInclusionCode());
        campaignDto.setMachineConfigGavc(config.getGavc());

        MachineCampaignSource source = config.getSource();
        // The source and proxy objects are always created and linked, so callers get empty objects
        // rather than null when no source or proxy is configured.
        SourceDto sourceDto = new SourceDto();
        ProxySettingsDto proxySettingsDto = new ProxySettingsDto();
        sourceDto.setProxySettings(proxySettingsDto);

        if (source != null) {
            sourceDto.setId(source.getId());
            sourceDto.setName(source.getName());
            sourceDto.setDescription(source.getDescription());
            sourceDto.setUrl(source.getUrl());
            ProxySettings proxy = source.getProxySettings();
            if (proxy != null) {
                proxySettingsDto.setServer(proxy.getServer());
                proxySettingsDto.setPort(proxy.getPort());
                proxySettingsDto.setUsername(proxy.getUsername());
                proxySettingsDto.setPassword(proxy.getPassword());
            }
        }

        campaignDto.setSource(sourceDto);

        campaignDto.setCampaignMapDto(getCampaignMap(step));

        // Every CampaignDto built here is flagged for the new workflow.
        campaignDto.setNewWorkflow(true);

        campaignDto.setAutomlConfigDto(getAutomlConfig(step));

        return campaignDto;
    }


    /**
     * For a non-null step, its campaign and parent are dereferenced directly, so each step passed
     * in must have both.
     */
    private CampaignMapDto getCampaignMap(CampaignMap step) {
        CampaignMapDto res = null;

        if (step != null) {
            res = new CampaignMapDto();
            res.setCampaignId(step.getCampaign().getId());
            res.setParentCampaignId(step.getParent().getId());
            res.setParentCampaignUuid(step.getParent().getUuid());
        }
        return res;
    }

    /**
     * Only a null uuid skips the lookup here, and a found config is converted even when it has no
     * recommendation; a missing config is logged and yields null.
     */
    private AutomlConfigDto getAutomlConfig(CampaignMap step) {
        if (step != null) {
            String automatedCampaignUuid = step.getAutomatedCampaignUuid();
            if (automatedCampaignUuid != null) {
                AutomationConfig automationConfig = automationConfigService.findByOriginalCampaignUuid(automatedCampaignUuid);
                if (automationConfig != null) {
                    return fromAutomationConfiguration(automationConfig);
                } else {
                    logger.warn("Automation config was not setup correctly for manual campaign uuid '{}'", automatedCampaignUuid);
                }
            }
        }
        return null;
    }

    /**
     * A null training config leaves an empty DTO. HPO copies time, parallel field count and the
     * optional metric; SEARCH_ENGINE_2_0 copies the parallel field count; any other type,
     * including a null type, becomes IE_FIXED with the parallel field count.
     */
    private AutomlConfigDto fromAutomationConfiguration(AutomationConfig automationConfig) {
        AutomlConfigDto config = new AutomlConfigDto();

        TrainingConfig trainingConfig = automationConfig.getTrainingConfig();
        if (trainingConfig != null) {
            if (trainingConfig.getTrainingType() == AutomationTrainingType.HPO) {
                config.setTrainingType(TrainingType.HPO);
                config.setMaxTrainingTime(trainingConfig.getMaxTrainingTime());
                config.setNumberOfParallelFields(trainingConfig.getNumberOfParallelFields());
                TrainingMetric metric = trainingConfig.getMetric();
                if (metric != null) {
                    config.setScoreFunction(metric.getScoreFunction());
                    config.setScoreFunctionParamName(metric.getScoreFunctionParamName());
                    config.setScoreParam(metric.getScoreParam());
                }
            } else if (trainingConfig.getTrainingType() == AutomationTrainingType.SEARCH_ENGINE_2_0) {
                config.setTrainingType(TrainingType.SEARCH_ENGINE_2_0);
                config.setNumberOfParallelFields(trainingConfig.getNumberOfParallelFields());
            } else {
                config.setTrainingType(TrainingType.IE_FIXED);
                config.setNumberOfParallelFields(trainingConfig.getNumberOfParallelFields());
            }
        }

        return config;
    }

    /**
     * Collects the distinct attribute names that the templates of the campaign's question
     * reference; a name used in several templates appears once in the set.
     */
    private Set<String> getTemplateParams(Campaign automatedCampaign) {
        Set<Template> templates = automatedCampaign.getQuestion().getTemplates();
        return templates.stream()
                .map(Template::getContent)
                .map(TemplateParseUtils::fetchTemplateContentAttributes)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Looks the automation config up again by uuid; the caller has already checked that it and its
     * recommendation exist.
     */
    private AutomationInfoDto buildAutomationInfo(Run run) {
        String automatedCampaignUuid = run.getCampaignMap().getAutomatedCampaignUuid();
        AutomationConfig automationConfig = automationConfigService.findByOriginalCampaignUuid(automatedCampaignUuid);
        Campaign originalCampaign = campaignService.getByUUID(automatedCampaignUuid);

        AutomationInfoDto automationInfo = new AutomationInfoDto();

        // Training mode is on only for TRAIN; a null automation type gives false.
        RunAutomationType automationType = run.getDescription().getAutomationType();
        automationInfo.setTrainingMode(RunAutomationType.TRAIN == automationType);

        automationInfo.setAutomationUseCaseId(automationConfig.getUseCase().getId());
        automationInfo.setOriginalCampaignUuid(automatedCampaignUuid);
        automationInfo.setBpCampaignUuid(run.getCampaign().getUuid());
        // A missing target quality becomes 0.0 instead of failing on unboxing.
        double targetQuality = (automationConfig.getAutomationRecommendation().getTargetQuality() == null) ? 0.0 : automationConfig
                .getAutomationRecommendation().getTargetQuality().doubleValue();
        automationInfo.setTargetQuality(targetQuality);
        Question question = automationConfig.getOriginalCampaign().getQuestion();
        automationInfo.setOriginalCampaignExpirationTime(question.getExpiredTime());
        automationInfo.setExperimentGroup(automationConfig.getAutomationRecommendation().getExperimentGroup());
        automationInfo.setExperimentId(automationConfig.getAutomationRecommendation().getExperimentId());
        automationInfo.setModelType(automationConfig.getModelCode());
        automationInfo.setModelVersion(automationConfig.getModelVersion());
        automationInfo.setOnlineLearningEGID(automationConfig.getOnlineLearningEGID());
        automationInfo.setAutomationDatastoreName(originalCampaign.getAutomationDataStoreName());
        automationInfo.setModelAutoSwitch(automationConfig.getAutomationRecommendation().isModelAutoSwitch());

        String campaignUuid = run.getCampaignMap().getAutomatedCampaignUuid();
        // Same uuid as originalCampaign, loaded again with its question so the answers and
        // templates below can be read.
        Campaign automatedCampaign = campaignService.getByUUID(campaignUuid, "question");
        List<AnswerInfoDTO> answers = getAnswers(automatedCampaign);
        automationInfo.setAnswers(answers);
        // Template params are the union of info-extraction answer codes and template attributes;
        // for example answer code price plus template attributes price and sku gives the set
        // {price, sku}.
        Set<String> templateParams = new HashSet<>();
        for (AnswerInfoDTO answerInfoDTO : answers) {
            if (AnswerTypeEnum.INFO_EXTRACTION.name().equals(answerInfoDTO.getAnswerType())) {
                templateParams.add(answerInfoDTO.getAnswerCode());
            }
        }
        templateParams.addAll(getTemplateParams(automatedCampaign));
        automationInfo.setTemplateParams(templateParams);
        // The preference defaults to 0, and 0 leaves the retrain count on the DTO unset.
        Long defaultRetrainCount = getDefaultRetrainCount();
        if (defaultRetrainCount != 0) {
            automationInfo.setRetrainRecordsCount(defaultRetrainCount);
        }
        return automationInfo;
    }

    /**
     * Builds one DTO per answer and links each child to its parent through dtoIndex, keyed by
     * answer id. computeIfAbsent lets a parent met after its child reuse the placeholder the child
     * created, so links form in any iteration order. Each answer, child or not, is also added to
     * the flat list.
     */
    private List<AnswerInfoDTO> getAnswers(Campaign automatedCampaign) {
        List<AnswerInfoDTO> res = new ArrayList<>();
        Map<Long, AnswerInfoDTO> dtoIndex = new HashMap<>();
        for (Answer answer : automatedCampaign.getQuestion().getAnswers()) {
            AnswerInfoDTO answerDto = dtoIndex.computeIfAbsent(answer.getId(), this::createAnswerDto);
            answerDto.setAnswerCode(answer.getAnswerCode());
            answerDto.setAnswerType(answer.getAnswerTypeCode());
            answerDto.setRequired(answer.getRequired());
            answerDto.setAllowNA(answer.getAllowNA());
            answerDto.setMultiValue(answer.isMultiValue());
            answerDto.setConstantable(answer.isConstantable());
            answerDto.setDefaultValue(answer.getDefaultValue());
            answerDto.setOptions(answer.getOptions());
            // Each answer with a data store costs one separate store lookup to read its name.
            if (answer.getDataStoreId() != null) {
                ExternalDataStore dataStore = dataStoreService.getById(answer.getDataStoreId());
                answerDto.setDataStoreName(dataStore.getName());
            }
            answerDto.setSequenceNumber(answer.getSequenceNumber());
            if (answer.getParentAnswer() != null) {
                AnswerInfoDTO parentDto = dtoIndex.computeIfAbsent(answer.getParentAnswer().getId(), this::createAnswerDto);
                parentDto.getSubAnswers().add(answerDto);
            }
            res.add(answerDto);
        }
        return res;
    }

    /**
     * Placeholder holding only the id; its other fields are filled when the answer with this id is
     * iterated.
     */
    private AnswerInfoDTO createAnswerDto(Long answerId) {
        AnswerInfoDTO res = new AnswerInfoDTO();
        res.setId(answerId);
        return res;
    }

    /**
     * Falls back to 0L when the preference has no value.
     */
    private long getDefaultRetrainCount() {
        return preferenceService.getLongTypePreference(PreferenceKeys.DEFAULT_RETRAIN_RECORDS_COUNT, 0L);

    }

    /**
     * Loads configuration parameters from the campaign and puts them
     * into {@code res}.
     * We loads only those parameters that can be successfully resolved.
     * If some value cannot be loaded it will be skipped.
     */
    private void fillConfigurationParameters(RunDto res, Run run) {
        // Only parameters whose values resolved are present in this map, so unresolved ones are
        // simply not added to res.
        Map<String, String> params = fetchConfigurationParameters(run.getCampaign());

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            res.addParameterValue(name, value);
        }
    }

    /**
     * Loads the values for configuration parameters of {@code campaign}.
     * Gets all the data stores used for configuration parameters and then
     * loads related parameters in batch.
     *
     * @param campaign campaign to read configuration from
     * @return map <tt>(parameter name) -> (loaded value)</tt>
     */
    private Map<String, String> fetchConfigurationParameters(Campaign campaign) {
        // Precondition: the campaign must have a configuration, which is dereferenced without a
        // null check.
        CampaignConfiguration config = campaign.getCampaignConfiguration();

        // Keyed by parameter name, so when two parameters share a name the later one's data store
        // id wins.
        Map<String, Long> parameterDataStore = new HashMap<>();
        for (CampaignConfigurationParameter param : config.getParameters()) {
            parameterDataStore.put(param.getName(), param.getValueHolder().getId());
        }

        Set<String> parameterNames = parameterDataStore.keySet();
        // Copying the values into a set collapses parameters that share one data store into a
        // single id.
        Set<Long> dataStoreIds = new HashSet<>(parameterDataStore.values());

        // map: parameter name -> (data store id -> parameter value)
        Map<String, Map<Long, String>> loadedValues =
                dataStoreService.loadValuesFromConfigurationDataStores(dataStoreIds, parameterNames);

        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, Long> entry : parameterDataStore.entrySet()) {
            String name = entry.getKey();
            Long dataStoreId = entry.getValue();

            Map<Long, String> possibleValues = loadedValues.get(name);
            // A value is kept only if the store this parameter points at returned non-null; for
            // example region bound to store 7 with loaded values {region: {3: EU}} is skipped and
            // logged.
            if (possibleValues != null && possibleValues.get(dataStoreId) != null) {
                String value = possibleValues.get(dataStoreId);
                params.put(name, value);
            } else {
                logger.warn("Parameter '{}' value from campaign {} cannot be resolved", name, campaign.getId());
            }
        }
        return params;
    }

    /**
     * Runs without automation info get no URL.
     */
    private void initAutomationUrl(RunDto runDto) {
        if (runDto.getAutomationInfo() != null) {
            runDto.getAutomationInfo().setAutomationUrl(automationProperties.getServiceURL());
        }
    }
}
