/*
 * Creates and edits requester tasks and business processes inside one transactional Spring
 * service. createTask builds a draft human run with its own UUID, a run description, a question
 * whose answers and template are cloned from a work setting, a single campaign and a mix strategy,
 * then saves the run and registers a stream for it. createBusinessProcessWithExistingTask wraps an
 * existing step campaign into a new composite draft run. addAnswer, configureGeolocation and
 * uploadData find the run by UUID, reject a missing run or one in the wrong state, then change the
 * question, its answers or its data and save. The remaining methods turn workforces or rules into
 * UUID-to-name maps, or remove a user's preferences and filters.
 */
package com.zallero.requester.service.test;

import com.zallero.account.model.User;
import com.zallero.appliance.conversion.TemplateParseUtils;
import com.zallero.mturk.date.DateTimeUtils;
import com.zallero.mturk.date.TimeMeasureEnum;
import com.zallero.objective.IDataSourceNonJobService;
import com.zallero.objective.model.DataSourceRunContext;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.FileData;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionMixStrategy;
import com.zallero.requester.model.QuestionRuleMap;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunDescription;
import com.zallero.requester.model.StepDescription;
import com.zallero.requester.model.StreamDescription;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.BusinessProcessStatusEnum;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.CampaignType;
import com.zallero.requester.model.enums.CurrencyEnum;
import com.zallero.requester.model.enums.EntityStatus;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.enums.FileDataType;
import com.zallero.requester.model.enums.GoldSource;
import com.zallero.requester.model.enums.GoldType;
import com.zallero.requester.model.enums.LimitAssignmentsApplyEnum;
import com.zallero.requester.model.enums.LimitAssignmentsMeasureEnum;
import com.zallero.requester.model.enums.Origination;
import com.zallero.requester.model.enums.QuestionAttrName;
import com.zallero.requester.model.enums.RuleTypeEnum;
import com.zallero.requester.model.enums.RunAutomationType;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.RunTypeEnum;
import com.zallero.requester.model.enums.TaskNotificationSchedule;
import com.zallero.requester.model.usecase.CompositeWorkSetting;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.model.usecase.WorkSettingContentType;
import com.zallero.requester.service.account.IPreferenceService;
import com.zallero.requester.service.account.IUserService;
import com.zallero.requester.service.answer.IAnswerService;
import com.zallero.requester.service.answer.IAnswerTypeService;
import com.zallero.requester.service.automation.IBusinessProcessCampaignCreator;
import com.zallero.requester.service.campaign.ICampaignService;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.file.ICsvFileValidator;
import com.zallero.requester.service.file.IFileService;
import com.zallero.requester.service.file.dto.ExtendedFileData;
import com.zallero.requester.service.file.dto.ExtendedFileDataBuilder;
import com.zallero.requester.service.file.exception.FileProcessingException;
import com.zallero.requester.service.mes.IWorkforceService;
import com.zallero.requester.service.question.IQuestionMixStrategyService;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.run.IStreamService;
import com.zallero.requester.service.run.ITaskDisplayPriorityService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.test.exception.InvalidParameterException;
import com.zallero.requester.service.test.exception.InvalidStateException;
import com.zallero.requester.service.test.model.QuestionContext;
import com.zallero.requester.service.usecase.ICompositeWorkSettingService;
import com.zallero.requester.service.usecase.IWorkSettingService;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.model.task.CrowdPrice;
import com.zallero.dorsadex.utils.TemplateUtils;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.service.properties.ServiceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in one Spring transaction, so the several saves in createTask or
 * uploadData are committed together; under Spring's default rules an unchecked exception that
 * escapes rolls all of them back.
 */
@Service
@Transactional
public class TestService implements ITestService {

    /**
     * Shared message for the case where the run UUID resolves to no run.
     */
    private static final String INVALID_PARAMETER_MESSAGE = "Run doesn't exist";
    /**
     * Used by addAnswer when the run is completed, and by uploadData and configureGeolocation when
     * the run is not a draft.
     */
    private static final String INVALID_STATE_MESSAGE = "Run should not be completed";

    @Autowired
    private IRunService runService;
    @Autowired
    private IQuestionMixStrategyService questionMixStrategyService;
    @Autowired
    private IQuestionService questionService;
    @Autowired
    private IRuleService ruleService;
    @Autowired
    private ICampaignService campaignService;
    @Autowired
    private IAnswerTypeService answerTypeService;
    @Autowired
    private IAnswerService answerService;
    @Autowired
    private IPreferenceService preferenceService;
    @Autowired
    private IUserService userService;
    @Autowired
    private ITemplateService templateService;
    @Autowired
    private IWorkforceService workforceService;
    @Autowired
    private IWorkSettingService workSettingService;
    @Autowired
    private ITaskDisplayPriorityService taskDisplayPriorityService;
    @Autowired
    private IFileService fileService;
    @Autowired
    private IStreamService streamService;
    @Autowired
    private ICsvFileValidator csvFileValidator;
    @Autowired
    private ServiceProperties serviceProperties;

    @Autowired
    private IExternalDataStoreService externalDataStoreService;
    @Autowired
    private ICompositeWorkSettingService useCaseService;
    @Autowired
    private IBusinessProcessCampaignCreator processCreator;
    @Autowired
    private IDataSourceNonJobService dataSourceService;

    private static final Logger logger = LoggerFactory.getLogger(TestService.class);

    /**
     * Looks up the use case by public id and the step campaign with its dependencies, and has
     * processCreator build the process campaign from them. It then creates a typed run through the
     * data source service and forces it into a composite draft. The return value is the UUID of
     * the saved run.
     */
    @Override public String createBusinessProcessWithExistingTask(String processName, String existingUuid,
            String userName, String publicId) {
        // Logged before any lookup, so the message appears even when a later step fails.
        logger.trace("User {} created new BP {}", userName, processName);

        CompositeWorkSetting useCase = useCaseService.getByPublicId(publicId);
        Campaign stepCampaign = campaignService.getByUUIDWithDependencies(existingUuid);
        Campaign processCampaign = processCreator.createCampaign(stepCampaign, useCase);

        String processTitle = getProcessName(processName);
        processCampaign.setTitle(processTitle);

        // Copies the workforce and prices of the step campaign's first run into the new
        // description, but only for a human step campaign.
        RunDescription runDescription = createRunDescription(stepCampaign);
        User user = userService.getByUsername(userName);
        // The context is fixed to a sandbox, non-qualification run owned by the named user and
        // tied to the new process campaign's id.
        DataSourceRunContext dataSourceRunContext = DataSourceRunContext.newBuilder()
                .campaignId(processCampaign.getId())
                .runDescription(runDescription)
                .isQualificationRun(false)
                .sandboxInd(true)
                .user(user)
                .build();
        Run run = dataSourceService.createTypedRun(dataSourceRunContext);
        run.setTitle(processTitle);
        // These overrides replace what createTypedRun set: composite executing type, no campaign
        // map, and draft for both the run status and the business process status, all before the
        // first save.
        run.setExecutingType(ExecutingTypeEnum.COMPOSITE);
        run.setCampaignMap(null);
        run.setStatus(RunStatusEnum.DRAFT);
        run.setBusinessProcessStatus(BusinessProcessStatusEnum.DRAFT);
        // The instance returned by save is kept and its UUID is returned.
        run = runService.save(run);
        return run.getUuid();
    }

    @Override public ExternalDataStore getExternalDataStoreByName(String name) {
        return externalDataStoreService.getByName(name);
    }

    @Override public String getOptionsFromDataStore(Long id) {
        return answerService.getOptionsFromDataStore(id);
    }

    /**
     * Checks run in this order: name, run exists, run not completed, answer type code, data store,
     * answer code present and unique within the question, parent answer. A failing check throws
     * before the question is changed. The new answer is appended after the existing ones and saved
     * through its question, and its id is read afterwards.
     */
    @Override public Long addAnswer(String runUUID, String answerName, String answerType, String answerCode,
            String description, String options, String dataStoreName, boolean required, boolean allowNA,
            boolean useBlocks, boolean nonAdjudicated, String cssRules, String defaultValue, String hotKey,
            Long parentAnswerId, boolean multiValue, boolean constantable, boolean manualField, boolean shuffle)
            throws InvalidParameterException, InvalidStateException {
        if (StringUtils.isBlank(answerName)) {
            throw new InvalidParameterException("Answer name is not provided");
        }
        Run run = runService.getByUUID(runUUID);
        if (run == null) {
            throw new InvalidParameterException(INVALID_PARAMETER_MESSAGE);
        }
        if (run.getStatus() == RunStatusEnum.COMPLETED) {
            throw new InvalidStateException(INVALID_STATE_MESSAGE);
        }
        AnswerType answerTypeObject = answerTypeService.getByCode(answerType);
        if (answerTypeObject == null) {
            throw new InvalidParameterException("Answer Type doesn't exist");
        }

        // Without a data store name the given options are stored and the answer has no data store
        // id.
        Long dataStoreId = null;
        String optionsOverride = options;
        // When a data store name is given, the options argument is ignored and replaced by the
        // options loaded from that store.
        if (dataStoreName != null) {
            ExternalDataStore ds = externalDataStoreService.getByName(dataStoreName);
            if (ds == null) {
                throw new InvalidParameterException("Data store doesn't exist");
            }
            dataStoreId = ds.getId();
            optionsOverride = answerService.getOptionsFromDataStore(dataStoreId);
        }

        Question question = run.getQuestion();
        // The question is refreshed so that the duplicate-code check and the position number use
        // its stored answer list.
        questionService.refresh(question);
        List<Answer> answers = question.getAnswers();
        if (StringUtils.isBlank(answerCode)) {
            throw new InvalidParameterException("Answer Code is not provided");
        }
        // Codes are compared with equals, so the match is exact and case-sensitive; "A1" and "a1"
        // count as different codes.
        for (Answer answer : answers) {
            if (answerCode.equals(answer.getAnswerCode())) {
                throw new InvalidParameterException("Answer with such code already exists");
            }
        }

        Answer parentAnswer = null;
        // The parent is found by id alone; the code does not check that it belongs to the same
        // question.
        if (parentAnswerId != null) {
            parentAnswer = answerService.getById(parentAnswerId);
            if (parentAnswer == null) {
                throw new InvalidParameterException("Parent Answer not found");
            }
        }

        // The position is the current answer count plus one; with three existing answers the new
        // one gets 4.
        Answer answer = new Answer(answerName, answerCode, answers.size() + 1, answerTypeObject);
        answer.setAnswerHtml(description);
        answer.setRequired(required);
        answer.setAllowNA(allowNA);
        answer.setUseBlocks(useBlocks);
        answer.setDoNotUseInAdjudication(nonAdjudicated);
        answer.setHtmlClasses(cssRules);
        answer.setOptions(optionsOverride);
        answer.setDefaultValue(defaultValue);
        answer.setQuestion(question);
        answer.setHotKey(hotKey);
        answer.setMultiValue(multiValue);
        answer.setParentAnswer(parentAnswer);
        answer.setConstantable(constantable);
        answer.setManualField(manualField);
        answer.setDataStoreId(dataStoreId);
        answer.setShuffle(shuffle);

        // The answer is linked both ways, through setQuestion above and addAnswer here, before the
        // question is saved.
        question.addAnswer(answer);

        questionService.save(question);

        return answer.getId();
    }

    /**
     * Resolves the user by name and passes true as the third argument to removeUserPreferences; an
     * unknown username throws InvalidParameterException and nothing is removed.
     */
    @Override
    public void deletePreference(String username, String preferenceKey) throws InvalidParameterException {
        User user = userService.getByUsername(username);
        if (user != null) {
            preferenceService.removeUserPreferences(user, preferenceKey, true);
        } else {
            throw new InvalidParameterException("User doesn't exist");
        }
    }

    /**
     * Removes the user's filters, passing null as the filter argument; an unknown username throws
     * InvalidParameterException.
     */
    @Override
    public void deleteAllSelectedFilters(String username) throws InvalidParameterException {
        User user = userService.getByUsername(username);
        if (user != null) {
            preferenceService.removeUserFilters(user, null);
        } else {
            throw new InvalidParameterException("User doesn't exist");
        }
    }

    /**
     * The run is loaded with its files and must be a draft. The data type name is matched
     * case-insensitively, so "gold_data" selects GOLD_DATA. The stream is extracted into tempDir,
     * processed through the CSV validator, and saved as main or gold data. The mix strategy then
     * receives the new row count.
     */
    @Override public void uploadData(InputStream fileStream, String runUUID, String dataType, String tempDir)
            throws InvalidParameterException, InvalidStateException, IOException, FileProcessingException {
        Run run = runService.getByUUID(runUUID, "files");
        if (run == null) {
            throw new InvalidParameterException(INVALID_PARAMETER_MESSAGE);
        }
        if (!run.isDraft()) {
            throw new InvalidStateException(INVALID_STATE_MESSAGE);
        }
        FileDataType fileDataType;
        try {
            // A null dataType throws NullPointerException and an unknown name throws
            // IllegalArgumentException; the catch turns both into InvalidParameterException.
            fileDataType = FileDataType.valueOf(dataType.toUpperCase());
        } catch (Exception e) {
            throw new InvalidParameterException("Invalid data type", e);
        }

        // The stream is checked only after the type, so a bad type is reported even when no data
        // is given.
        if (fileStream == null) {
            throw new InvalidParameterException("No data provided");
        }
        // Declared outside the try so the finally block can clear it; if extraction throws, it
        // stays null and nothing is cleared.
        FileData data = null;
        try {
            data = fileService.extractFileDataWithProperties(fileStream, tempDir);
            ExtendedFileData processedData = ExtendedFileDataBuilder.getInstance()
                            .withValidator(csvFileValidator)
                            .processData(data);
            // Both counts start at zero. For a type other than MAIN_DATA or GOLD_DATA no data is
            // saved and neither strategy count changes, though the block size is still copied and
            // the run saved.
            int mainRows = 0;
            int goldRows = 0;
            if (fileDataType == FileDataType.MAIN_DATA) {
                fileService.saveMainData(run.getId(), processedData);
                mainRows = processedData.getRowCount();
            } else if (fileDataType == FileDataType.GOLD_DATA) {
                // Only gold uploads clear the run's previous gold data first; a main upload goes
                // straight to saveMainData.
                run = fileService.cleanData(run, FileDataType.GOLD_DATA);
                fileService.saveGoldData(processedData, run);
                goldRows = processedData.getRowCount();
            }
            // The run is reloaded with its mix strategy, because cleanData may have returned a
            // different instance. Only the strategy count for the uploaded type is updated, and the
            // count for the other type is kept.
            run = runService.getByIdEager(run.getId(), "mixStrategy");
            QuestionMixStrategy mixStrategy = run.getMixStrategy();
            // The block size is copied from the run on every upload, whatever the data type.
            mixStrategy.setBlockSize(run.getBlockSize());
            if (fileDataType == FileDataType.MAIN_DATA) {
                mixStrategy.setMainRows(mainRows);
            } else if (fileDataType == FileDataType.GOLD_DATA) {
                mixStrategy.setGoldItemSize(goldRows);
            }
            runService.save(run);
        } finally {
            // The extracted data is cleared whether the save succeeds or throws.
            if (data != null) {
                data.clear();
            }
        }
    }

    /**
     * Maps each workforce UUID to its name; a repeated UUID keeps the last name, and HashMap gives
     * no iteration order.
     */
    @Override
    public Map<String, String> getWorkforceList() {
        List<Workforce> workforces = workforceService.findAll();
        Map<String, String> result = new HashMap<>();
        for (Workforce workforce : workforces) {
            result.put(workforce.getUuid(), workforce.getName());
        }
        return result;
    }

    @Override
    public Map<String, String> getRuleList(String type) throws InvalidParameterException {
        RuleTypeEnum ruleType;
        try {
            ruleType = RuleTypeEnum.valueOf(type.toUpperCase());
        } catch (Exception e) {
            throw new InvalidParameterException("Invalid rule type\u042d", e);
        }
        List<BusinessRule> rules = ruleService.findByType(ruleType);
        Map<String, String> result = new HashMap<>();
        for (BusinessRule rule : rules) {
            result.put(rule.getUuid(), rule.getName());
        }
        return result;
    }

    /**
     * After the existence, draft and human checks, all seven geolocation fields are overwritten
     * exactly as passed, nulls included. Latitude, longitude and radius are not range-checked.
     */
    @Override
    public void configureGeolocation(String runUUID, boolean geolocationEnabled, boolean useCommonHitCoordinates,
            Double latitude, Double longitude, Integer radius, String latitudeColumnName, String longitudeColumnName)
            throws InvalidParameterException, InvalidStateException {
        Run run = runService.getByUUID(runUUID);
        if (run == null) {
            throw new InvalidParameterException(INVALID_PARAMETER_MESSAGE);
        }
        if (!run.isDraft()) {
            throw new InvalidStateException(INVALID_STATE_MESSAGE);
        }
        if (!run.isHumanTask()) {
            throw new InvalidStateException("Run should be human");
        }
        Question question = run.getQuestion();
        question.setGeolocationEnabled(geolocationEnabled);
        question.setUseCommonHitCoordinates(useCommonHitCoordinates);
        question.setLatitude(latitude);
        question.setLongitude(longitude);
        question.setRadius(radius);
        question.setLatitudeColumnName(latitudeColumnName);
        question.setLongitudeColumnName(longitudeColumnName);

        questionService.save(question);
    }

    /**
     * One Date is shared by the run start, the question's creation and last-modified dates, and
     * the campaign creation date, so they match. The question is built before the campaign because
     * the campaign refers to it. The campaign is saved before the mix strategy is created from it.
     * The run is saved last, and its UUID is then used to create the stream.
     */
    @Override
    public Run createTask(String title, String description, String keywords, int blockSize, double price,
            String workforceUUID, boolean isSandbox, int maxAssignments, boolean dynamicTaskRenderingEnabled,
            String username, String adjudicationRuleUUID, String useCasePublicId) {
        // A null or empty workforce UUID falls back to the default workforce configuration.
        Workforce workforce = getWorkforce(workforceUUID);
        User user = userService.getByUsername(username);
        // The rule is not null-checked here; whatever getByUUID returns goes into the question's
        // rule map.
        BusinessRule adjudicationRule = ruleService.getByUUID(adjudicationRuleUUID);

        Date currentDate = new Date();

        Run run = createRun(title, isSandbox, user, currentDate, blockSize);

        RunDescription runDescription = createRunDescription(workforce, price);
        run.setDescription(runDescription);

        QuestionContext questionContext = QuestionContext.newBuilder()
                .title(title)
                .description(description)
                .keywords(keywords)
                .blockSize(blockSize)
                .price(price)
                .workforce(workforce)
                .maxAssignments(maxAssignments)
                .dynamicTaskRenderingEnabled(dynamicTaskRenderingEnabled)
                .currentDate(currentDate)
                .adjudicationRule(adjudicationRule)
                .build();

        Question question = createQuestion(questionContext, useCasePublicId);
        run.setQuestion(question);

        Campaign campaign = createCampaign(question, title, description, currentDate);
        run.setCampaign(campaign);

        QuestionMixStrategy questionMixStrategy = questionMixStrategyService.createQuestionMixStrategy(campaign);
        run.setMixStrategy(questionMixStrategy);

        run = runService.save(run);

        // The normal display priority's value is narrowed to a byte and widened back to long, then
        // passed as the stream priority with 0 as the last argument.
        long priority = taskDisplayPriorityService.getNormal().getValue().byteValue();
        streamService.createOrUpdateStream(run.getUuid(), priority, 0L);
        return run;
    }

    private Workforce getWorkforce(String workforceUUID) {
        Workforce workforce;
        // isEmpty treats null and "" as missing, but a blank string such as " " still goes to
        // getByUuid.
        if (StringUtils.isEmpty(workforceUUID)) {
            workforce = workforceService.getDefaultConfig();
        } else {
            workforce = workforceService.getByUuid(workforceUUID);
        }
        return workforce;
    }

    /**
     * A fresh run is its own root because the root UUID equals its UUID. It starts as a human,
     * simple draft with force-complete at 100 and a recursive count of 1. It is not saved here.
     */
    private Run createRun(String title, boolean isSandbox, User user, Date currentDate, int blockSize) {
        Run run = new Run();

        String uuid = UUIDUtils.generateUUID();
        run.setUuid(uuid);
        run.setRootRunUUID(uuid);
        run.setSandboxInd(isSandbox);
        run.setTaskDisplayPriority(taskDisplayPriorityService.getNormal());
        run.setTitle(title);
        run.setCreatedBy(user);
        run.setStatus(RunStatusEnum.DRAFT);
        run.setExecutingType(ExecutingTypeEnum.HUMAN);
        run.setRunType(RunTypeEnum.SIMPLE);
        run.setForceCompletePercent((byte) 100);
        run.setStartDate(currentDate);
        run.setBlockSize(blockSize);
        run.setRecursiveCount(1);
        return run;
    }

    /**
     * The same price is set as both the crowd price and the current crowd price. The streaming
     * value is 100, automation is off and results are uploaded in create mode.
     */
    private RunDescription createRunDescription(Workforce workforce, double price) {
        RunDescription runDescription = new RunDescription();
        runDescription.setStreamingValue(100);
        runDescription.setWorkforce(workforce);
        runDescription.setCrowdPrices(price);
        runDescription.setCurrentCrowdPrices(price);
        runDescription.setAutomationType(RunAutomationType.NONE);
        runDescription.setUploadResultsType(RunDescription.UploadResultsType.CREATE);
        return runDescription;
    }

    /**
     * The campaign is saved at once, and the saved instance is returned so the run and the mix
     * strategy refer to the persisted campaign.
     */
    private Campaign createCampaign(Question question, String title, String description, Date currentDate) {
        Campaign campaign = new Campaign();
        campaign.setUuid(UUIDUtils.generateUUID());
        campaign.setQuestion(question);
        campaign.setTitle(title);
        campaign.setActive(true);
        campaign.setDescription(description);
        campaign.setType(CampaignType.SINGLE);
        campaign.setExecutingType(ExecutingTypeEnum.HUMAN);
        campaign.setCreatioDate(currentDate);
        campaign.setStreamComplexRunThreshold(100);
        campaign.setGoldType(GoldType.Percentage);
        campaign.setGoldSource(GoldSource.Empty);
        campaign.setStreamTimeInterval(StreamDescription.TimeInterval.Immediately);
        campaign.setStreamValueType(StreamDescription.ValueType.Tasks);
        campaign.setOrigination(Origination.CREATED_AUTOMATICALLY);
        campaign.setStatus(CampaignStatus.ACTIVE);
        campaign = campaignService.save(campaign);

        return campaign;
    }

    /**
     * Fills a new question with fixed defaults: USD, frame height 2500, 10 pending assignments,
     * 15-minute assignments, a 365-day expiry, 30-day auto-approval and 0 hours for automatic
     * processing. maxAssignments is used for both the maximum and the assignment limit. Answers
     * and the template come from the work setting, each saved before it is attached, and the
     * question is saved last.
     */
    private Question createQuestion(QuestionContext questionContext, String useCasePublicId) {
        Question question = new Question();
        question.setBlockSize(questionContext.getBlockSize());
        question.setWorkforce(questionContext.getWorkforce());
        question.setCrowdPrices(questionContext.getPrice());
        question.setExternalFormUrl(serviceProperties.getExternalFormUrl());
        question.setTitle(questionContext.getTitle());
        question.setCurrency(CurrencyEnum.USD.getIsoCode());
        question.setDescription(questionContext.getDescription());
        question.setKeywords(questionContext.getKeywords());
        question.setFrameHeight(2500L);

        question.setStatus(EntityStatus.ACTIVE);
        question.setTaskNotificationSchedule(TaskNotificationSchedule.IMMEDIATE);
        question.setDynamicTaskRenderingDisabled(!questionContext.isDynamicTaskRenderingEnabled());
        question.setAttrs(attrsAsJson());

        // A single rule map links the adjudication rule, with the question set on the map and the
        // map added to the question.
        QuestionRuleMap questionRuleMap = new QuestionRuleMap();
        questionRuleMap.setBusinessRule(questionContext.getAdjudicationRule());
        questionRuleMap.setQuestion(question);
        question.getQuestionRuleMaps().add(questionRuleMap);

        question.setMaxAssignments((long) questionContext.getMaxAssignments());
        question.setAssignmentLimit((long) questionContext.getMaxAssignments());
        question.setPendingAssignmentsLimit(10);
        question.setAssignmentDuration(DateTimeUtils.convertMeasuredTimetoTime(15L, TimeMeasureEnum.Minutes));
        question.setCreationDate(questionContext.getCurrentDate());
        question.getVersion().setLastModified(questionContext.getCurrentDate());

        WorkSetting workSetting = getWorkSetting(useCasePublicId);
        question.setWorkSetting(workSetting);

        // The work setting's answers are cloned before saving, so the saved copies belong to this
        // question and the work setting's own answer objects are not attached to it.
        List<Answer> savedAnswers =
                saveAnswers(workSetting.getAnswers().stream().map(Answer::clone).collect(Collectors.toList()));
        question.setAnswers(savedAnswers);

        Template template = createTemplate(workSetting, questionContext.getTitle());
        // The cloned template is saved before it is added to the question's template list.
        template = templateService.save(template);
        question.getTemplates().add(template);

        question.setOrigination(Origination.CREATED_AUTOMATICALLY);
        question.setUuid(UUIDUtils.generateUUID());
        question.setExpiredTime(DateTimeUtils.convertMeasuredTimetoTime(365L, TimeMeasureEnum.Days));
        question.setRecursiveThreshold(1);
        question.setAutoApprovalDelay(DateTimeUtils.convertMeasuredTimetoTime(30L, TimeMeasureEnum.Days));
        question.setAutomaticallyProcessed(DateTimeUtils.convertMeasuredTimetoTime(0L, TimeMeasureEnum.Hours));
        question = questionService.save(question);
        return question;
    }

    /**
     * A single map from answer code to saved answer is used for the whole list, so a parent saved
     * once is reused by every child that refers to its code.
     */
    private List<Answer> saveAnswers(List<Answer> clonedAnswers) {
        Map<String, Answer> savedAnswers = new HashMap<>();
        return clonedAnswers.stream().map(answer -> saveAnswer(answer, savedAnswers)).collect(Collectors.toList());
    }

    /**
     * Recursive. A parent that already has an id is left as it is. For an unsaved parent, the map
     * is searched by its code, and on a miss the parent is saved first through this same method.
     * For example, two children whose unsaved parent has code "P" save "P" once; the second child
     * finds it in the map. Unsaved parents that share a code resolve to whichever was saved first.
     */
    private Answer saveAnswer(Answer answer, Map<String, Answer> savedAnswers) {
        if (answer.getParentAnswer() != null && answer.getParentAnswer().getId() == null) {
            Answer savedParent = savedAnswers.get(answer.getParentAnswer().getAnswerCode());
            if (savedParent == null) {
                savedParent = saveAnswer(answer.getParentAnswer(), savedAnswers);
                savedAnswers.put(savedParent.getAnswerCode(), savedParent);
            }
            answer.setParentAnswer(savedParent);
        }
        Answer savedAnswer = answerService.save(answer);
        savedAnswers.put(savedAnswer.getAnswerCode(), savedAnswer);
        return savedAnswer;
    }

    /**
     * With no public id, the first BLANK-type work setting is used; if none exists, get(0) throws
     * IndexOutOfBoundsException.
     */
    private WorkSetting getWorkSetting(String useCasePublicId) {
        return StringUtils.isEmpty(useCasePublicId) ? workSettingService.findByContentType(
                WorkSettingContentType.BLANK).get(0) : workSettingService.getByPublicId(useCasePublicId);
    }

    /**
     * Clones the work setting's template into a task template with the given title, then passes
     * its content through replaceTitle with the same title. Saving is left to createQuestion.
     */
    private Template createTemplate(WorkSetting workSetting, String title) {
        Template baseTemplate = workSetting.getTemplate();
        Template taskTemplate = TemplateUtils.cloneToTaskTemplate(baseTemplate, title);
        taskTemplate.setContent(TemplateParseUtils.replaceTitle(taskTemplate.getContent(), title));

        return taskTemplate;
    }

    /**
     * Serialises three question attributes as a JSON string map: an assignment limit of "0",
     * measured in Tasks and applied per Run. Key order follows the HashMap.
     */
    private String attrsAsJson() {
        Map<String, String> attrsMap = new HashMap<>();
        attrsMap.put(QuestionAttrName.LIMIT_NUMBER_ASSIGNMENTS.toString(), "0");
        attrsMap.put(QuestionAttrName.LIMIT_NUMBER_ASSIGNMENTS_MEASURE.toString(),
                LimitAssignmentsMeasureEnum.Tasks.name());
        attrsMap.put(QuestionAttrName.LIMIT_NUMBER_ASSIGNMENTS_APPLY.toString(),
                LimitAssignmentsApplyEnum.Run.name());
        return GsonUtils.GSON.toJson(attrsMap, GsonUtils.TYPE_MAP_STRING_STRING);
    }

    /**
     * Clears the mappings and gold files. For a human campaign it takes the first run its run
     * collection yields and records that run's workforce UUID and crowd prices as one step, keyed
     * by the campaign UUID. For a non-human campaign or one without runs, the step map is not set.
     */
    private RunDescription createRunDescription(Campaign stepCampaign) {
        RunDescription runDescription = new RunDescription();
        runDescription.setMapping(null);
        runDescription.setGoldMapping(null);
        runDescription.setGoldFiles(null);
        if (stepCampaign.isHuman()) {
            Map<String, StepDescription> steps = new HashMap<>();
            Optional<Run> optionalRun = stepCampaign.getRuns().stream().findFirst();
            if (optionalRun.isPresent()) {
                Run run = optionalRun.get();
                String campaignUuid = stepCampaign.getUuid();
                String workforceUuid = run.getDescription().getWorkforce().getUuid();
                Set<CrowdPrice> crowdPrices = run.getDescription().getCrowdPrices();
                StepDescription stepDescription = new StepDescription();
                stepDescription.setWorkforceUUID(workforceUuid);
                stepDescription.setCrowdPrices(crowdPrices);
                stepDescription.setCampaignUUID(campaignUuid);
                steps.put(campaignUuid, stepDescription);
                runDescription.setStepDescriptionMap(steps);
            }
        }
        return runDescription;
    }

    /**
     * A blank title is replaced by "Business Process : " plus 10 random characters, " - ", and the
     * current time as MM/dd/yyyy HH:mm:ss in the default time zone; any other title is used
     * unchanged.
     */
    private String getProcessName(String processTitle) {
        String newProcessTitle;
        if (StringUtils.isBlank(processTitle)) {
            String dateSuffix = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
            // The flags select letters only, so the random part never contains digits.
            String mainConfigName = RandomStringUtils.random(10, true, false);
            newProcessTitle = "Business Process : " + mainConfigName + " - " + dateSuffix;
            logger.debug("Process name was not provided, so generate name '{}'", newProcessTitle);
        } else {
            newProcessTitle = processTitle;
            logger.debug("Using provided process title '{}'", processTitle);
        }
        return newProcessTitle;
    }
}
