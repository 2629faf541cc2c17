/*
 * Holds the working state of one composite business rule run, evaluated by a Drools working memory
 * inherited from RuleContextSupport. Callers register the data items of each run with addFacts and
 * then call updateWorkingMemory, which inserts those items and re-announces this context so rules
 * conditioned on it re-evaluate. Rules call back into the context to route records to campaign
 * steps by outcome link or step index, to mark steps for forking, and to test joins against
 * streaming progress. Side effects are not applied here: HIT assignment, rework, completion,
 * renamed answers, custom attribute changes and approve or reject decisions are collected into
 * sets and maps that callers read through the getters after the rules have fired.
 */
package com.zallero.objective.model;

import com.zallero.objective.util.WorkerActivityUtils;
import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.dto.WorkerActivityDTO;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CompositeStepLink;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.service.sqc.ISqcService;
import com.zallero.utils.UUIDUtils;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.drools.runtime.rule.FactHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeRuleContext extends RuleContextSupport {
    private static final Logger logger = LoggerFactory.getLogger(CompositeRuleContext.class);

    private static final long serialVersionUID = -7090379242004531650L;

    /**
     * Free-form key/value bag that rules can write and read through addProperty and getProperty;
     * nothing else in this class reads it.
     */
    private final Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * Data items per run; the LinkedHashMap keeps addFacts order, so working-memory insertion,
     * join checks, getLevel and toString all walk runs in the order they were added.
     */
    private final Map<Run, List<CompositeRuleDataItemContext>> facts = new LinkedHashMap<Run, List<CompositeRuleDataItemContext>>();
    
    private List<Run> runs;
    
    /**
     * Random per instance, used only to tie debug log lines from logExecutedRule to this context.
     */
    private final String contextUuid;
    
    private List<CompositeStep> activities = new ArrayList<CompositeStep>();
    
    /**
     * Filled only by a successful joinSteps call and emptied at the start of each call and again
     * when the join fails.
     */
    private final Set<Run> joinRuns = new HashSet<Run>();

    private final Set<AwsHitQuestion> questionsToUpdate = new HashSet<AwsHitQuestion>();
    
    /**
     * Records which steps each data item has already been routed to, so the same item is not
     * delivered twice to one step; lookups rely on the item's equals and hashCode.
     */
    private final Map<CompositeRuleDataItemContext, List<CompositeStep>> sentItems = Maps.newHashMap();
    
    private Integer softJoinRun;
    
    /**
     * Step indexes that received at least one record through sendResultTo or
     * sendResultToUnconditionalOutcomes, plus any added explicitly through addSoftJoinRun.
     */
    private Set<Integer> softJoinRuns = new HashSet<Integer>();
    
    private boolean initialized;
    
    /**
     * May be null; getDefaultNextStepIdentity maps null to 0.
     */
    private final Integer defaultNextStepIdentity;
    
    private final List<CompositeRuleDataItemContext> lastStepDataItems = new ArrayList<CompositeRuleDataItemContext>(); 
    
    /**
     * Per-run streaming value supplied through addCurrentStreamingValue; joinSteps ignores runs
     * with no entry here.
     */
    private final Map<Run, Integer> currentStreamingValues = new HashMap<Run, Integer>();

    private final Run sourceRun;
    
    /**
     * Set by each updateWorkingMemory call to the filter it was given, which may be an empty list.
     */
    private List<Integer> stepIdentities;
    
    private final Set<String> hitsToAssignSameWorker = new HashSet<String>();
    
    private final Set<String> hitsToAssignOtherWorker = new HashSet<String>();
    
    /**
     * HIT id to the worker activity built for it at the moment completeTargetHit was called.
     */
    private final Map<String, WorkerActivityDTO> hitsToComplete = new HashMap<String, WorkerActivityDTO>();
    
    private final Map<String, String> fieldMappingForCompleteHit = new HashMap<String, String>();
    
    private final Map<String, Object> customAttributes = new HashMap<String, Object>();
    
    /**
     * Changes requested by rules, kept apart from customAttributes, which this class never writes.
     */
    private final Map<String, Object> newCustomAttributes = new HashMap<String, Object>();
    
    private final Set<String> answersToAddForReviewingHit = new HashSet<String>();
    
    private final Set<String> hitsToRework = new HashSet<String>();
    
    private final Set<String> reworkNotifications = new HashSet<String>();
    
    private final List<RuleAssingmentDecision> relatedAssignmetDecisions = new ArrayList<RuleAssingmentDecision>();
    
    private final Set<String> overrideAnswers = new HashSet<String>();

    /**
     * Maps a question id to its HIT id; createSubmissionResultDto looks up the HIT id here rather
     * than reading it from the question.
     */
    private final Map<Long, String> indexedHitIds;

    /**
     * Transient, so it is not written by Java serialization and is null after deserialization
     * until setSqcService is called again.
     */
    private transient ISqcService sqcService;

    private final CampaignMap currentCampaignMap;
    
    /**
     * Only stores its arguments and generates the context UUID; facts, activities and runs are
     * supplied afterwards through addFacts, setActivities and setRuns.
     */
    public CompositeRuleContext(final BusinessRule rule, final Integer defaultNextStepIdentity, final Run sourceRun, 
                                final Map<Long, String> indexedHitIds, final CampaignMap currentCampaignMap) {
        super(rule);
        this.defaultNextStepIdentity = defaultNextStepIdentity;
        this.sourceRun = sourceRun;
        this.contextUuid = UUIDUtils.generateUUID();
        this.indexedHitIds = indexedHitIds;
        this.currentCampaignMap = currentCampaignMap;
    }
    
    public void addFacts(final Run run, final List<CompositeRuleDataItemContext> questions) {
        // A second call for the same run replaces its item list rather than appending to it.
        facts.put(run, questions);
    }

    public List<CompositeStep> getActivities() {
        return activities;
    }

    public void setActivities(final List<CompositeStep> activities) {
        this.activities = activities;
    }

    public void addProperty(final String key, final Object value) {
        properties.put(key, value);
    }

    public Object getProperty(final String key) {
        return properties.get(key);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void updateWorkingMemory() {
        // An empty filter means every run's items are inserted.
        updateWorkingMemory(new Integer[0]);
    }

    public Set<Run> getJoinRuns() {
        return joinRuns;
    }

    /**
     * Removes the item and its question and answer items from working memory, answers before the
     * question item that holds them, then updates this context so rules matching on it see the
     * change.
     */
    public void retract(final CompositeRuleDataItemContext fact) {
        for (final AwsHitQuestionItem item : fact.getQuestionItems()) {
            for (final AwsHitQuestionAnswerItem a : item.getAnswerItems()) {
                // Answer and question items may never have been inserted on their own, so a
                // missing handle is skipped instead of retracted.
                FactHandle handle = workingMemory.getFactHandle(a);
                if (null != handle) {
                    workingMemory.retract(handle);
                }
            }
                
            FactHandle handle = workingMemory.getFactHandle(item);
            if (null != handle) {
                workingMemory.retract(handle);
            }
        }
            
        FactHandle handle = workingMemory.getFactHandle(fact);
        workingMemory.retract(handle);
            
        handle = workingMemory.getFactHandle(this);
        workingMemory.update(handle, this);
    }

    /**
     * Inserts the items of every run whose step identity is in the filter, or of all runs when the
     * filter is empty; for example, with filter {2} and runs at steps 1 and 2, only the step 2
     * items are inserted.
     */
    public void updateWorkingMemory(final Integer[] stepIdentities) {
        this.stepIdentities = Arrays.asList(stepIdentities);
        for (final Run run : facts.keySet()) {
            if (!this.stepIdentities.isEmpty() && !this.stepIdentities.contains(run.getStepIdentity())) {
                continue;
            }
            
            for (final CompositeRuleDataItemContext fact : facts.get(run)) {
                workingMemory.insert(fact);
            }
        }
        // The flag is set before the update below, so rules that check isInitialized see it as
        // true when they re-evaluate.
        initialized = true;
        final FactHandle handle = workingMemory.getFactHandle(this);
        workingMemory.update(handle, this);
    }

    public void forkSteps(final Integer[] stepIdentities) {
        forkSteps(Arrays.asList(stepIdentities));
    }

    /**
     * Marks every activity whose step index equals an identity as a next step; matching uses
     * equals, so identities must be Integers to match.
     */
    public void forkSteps(final Collection<?> stepIdentities) {
        for (final Object stepIdentity : stepIdentities) {
            for (final CompositeStep step : activities) {
                if (step.getActivity().getStepIndex().equals(stepIdentity)) {
                    step.setNextStep(true);
                }
            }                        
        }
    }

    public boolean joinSteps(final Integer[] stepIdentities) {
        return joinSteps(Arrays.asList(stepIdentities), true);
    }
    
    public boolean joinSteps(final Integer[] stepIdentities, final boolean useOnlyLastRuns) {
        return joinSteps(Arrays.asList(stepIdentities), useOnlyLastRuns);
    }

    public boolean joinSteps(final Collection<?> stepIdentities) {
        return joinSteps(stepIdentities, true);
    }

    /**
     * Succeeds only when each requested step identity has a run that is not deleted or being
     * deleted, has a streaming value that is -1 or at least the run description's threshold for
     * its submission size, and, when useOnlyLastRuns is set, has no child run.
     */
    public boolean joinSteps(final Collection<?> stepIdentities, final boolean useOnlyLastRuns) {
        joinRuns.clear();
        
        final Set<Object> result = new HashSet<Object>();
        // For each identity only the first qualifying run, in facts order, is added to joinRuns
        // before moving to the next identity.
        for (final Object stepIdentity : stepIdentities) {
            for (final Run run : facts.keySet()) {
                if ((run.getStatus() == RunStatusEnum.DELETED) || (run.getStatus() == RunStatusEnum.DELETING)) {
                    continue;
                }
                
                // Example: a run with submission size giving a threshold of 10 joins with a
                // streaming value of 10 or 12, or -1, but not with 9, and never without an entry
                // in currentStreamingValues.
                if ((null != currentStreamingValues.get(run))
                   && ((currentStreamingValues.get(run) == -1) || (currentStreamingValues.get(run) >= run.getDescription().computeStreamingValue(run.getSubmissionSize())))
                   && run.getStepIdentity().equals(stepIdentity)
                   && (!useOnlyLastRuns || (null == run.getChildrenRunUUID())) ) {
                    
                    joinRuns.add(run);
                    result.add(stepIdentity);
                    break;
                }
            }
        }
        
        
        // Compares distinct matched identities with the size of the argument, so a request listing
        // the same identity twice cannot succeed; on failure joinRuns is emptied so no partial
        // join is left behind.
        if (result.size() == stepIdentities.size()) {
            return true;
        } else {
            joinRuns.clear();
            return false;
        }
    }

    public void acceptQuestion(final SubmissionResultDTO question) {
        // Routes to the default next step, which is 0 when no default identity was given.
        acceptQuestion(Integer.valueOf(getDefaultNextStepIdentity()), question);
    }

    public void acceptQuestion(final CompositeRuleDataItemContext ctx) {
        acceptQuestion(getDefaultNextStepIdentity(), ctx);
    }

    /**
     * Does nothing when no activity has this step index.
     */
    public void acceptQuestion(final Integer step, final SubmissionResultDTO question) {
        final CompositeStep s = findCompositeStep(step);
        
        if (null != s) {
            findCompositeStep(step).acceptQuestion(question);
        }
    }

    public void acceptQuestion(final int step, final CompositeRuleDataItemContext ctx) {
        final CompositeStep s = findCompositeStep(step);
        
        if (null != s) {
            findCompositeStep(step).acceptQuestion(ctx);
        }
    }

    /**
     * Returns the first activity with this step index, or null when none has it.
     */
    public CompositeStep findCompositeStep(final int step) {
        for (final CompositeStep activity : activities) {
            if (activity.getActivity().getStepIndex() == step) {
                return activity;
            }
        }
        return null;
    }

    public void sendResultTo(final String outcomeId, final CompositeRuleDataItemContext dataItem) {
        sendResultTo(outcomeId, dataItem, true);
    }

    /**
     * Delivers the item to the step behind the outcome link unless that step was not found,
     * already received this item, or the item's question is gold; only the not-found case is
     * logged.
     */
    public void sendResultTo(final String outcomeId, final CompositeRuleDataItemContext dataItem, final boolean mergeRecords) {
        CompositeStep step = findCompositeStepByOutcome(outcomeId);        
        if ((null != step) && !isResultAlreadySentToStep(dataItem, step) && !dataItem.getQuestion().isGold()) {
            // On delivery the outcome id is recorded on the item, the step is marked as sent, and
            // its index joins softJoinRuns.
            step.acceptQuestion(createSubmissionResultDto(dataItem, mergeRecords));                        
            dataItem.getOutcomeIds().add(outcomeId);
            markResultAsSentToStep(dataItem, step);
            softJoinRuns.add(step.getActivity().getStepIndex());
        } else {
            if (null == step) {
                logger.error("Record from run '{}' was sent to not configured '{}' outcome", dataItem.getParentRun().getUuid(), outcomeId);
            }
        }
    }

    /**
     * Unlike the data-item overload, this path keeps no sent-items record and applies no gold
     * check, so repeated calls deliver the record repeatedly.
     */
    public void sendResultTo(final String outcomeId, final SubmissionResultDTO newDataItem) {
        CompositeStep step = findCompositeStepByOutcome(outcomeId);        
        if (null != step) {
            step.acceptQuestion(newDataItem);
            softJoinRuns.add(step.getActivity().getStepIndex());
        } else {
            logger.error("Record from hit '{}' was sent to not configured '{}' outcome", newDataItem.getHitId(), outcomeId);
        }
    }

    public void sendResultToUnconditionalOutcomes(final CompositeRuleDataItemContext item, 
                                                  final boolean onlyUnsentItem) {
        sendResultToUnconditionalOutcomes(item, onlyUnsentItem, true);
    }

    /**
     * Delivers the item to the target step of every default outcome link in the current campaign
     * map, with the same not-found, already-sent and gold checks as sendResultTo.
     */
    public void sendResultToUnconditionalOutcomes(final CompositeRuleDataItemContext item, 
                                                  final boolean onlyUnsentItem,
                                                  final boolean mergeRecords) {
        //sending item which was never been sent or loopbacking
        if (onlyUnsentItem && sentItems.containsKey(item)) {
            return;
        }
        
        List<CompositeStepLink> defaultOutcomes = findDefaultOutcomes();
        if (!defaultOutcomes.isEmpty()) {
            for (CompositeStepLink defaultOutcome : defaultOutcomes) {
                CompositeStep step = findActivityByMap(defaultOutcome.getToStep());                
                
                if ((null != step) && !isResultAlreadySentToStep(item, step) && !item.getQuestion().isGold()) {
                    step.acceptQuestion(createSubmissionResultDto(item, mergeRecords));
                    softJoinRuns.add(step.getActivity().getStepIndex());
                    item.getOutcomeIds().add(defaultOutcome.getOutcomeId());
                    markResultAsSentToStep(item, step);
                }
            }
        } else {
            logger.error("Record from run '{}' was sent to not configured default outcome", item.getParentRun().getUuid());
        }
    }

    public void renameAnswerItem(final CompositeRuleDataItemContext dataItem, 
                                 final String oldAnswerName, 
                                 final String newAnswerName) {
        // Renames by rewriting the form input name as the question's item id, an underscore and
        // the new name, for example item id 7 and name score give 7_score; the JSON answers are
        // rebuilt from the items and the question is queued for the caller.
        AwsHitQuestion  question     = dataItem.getQuestion();
        AwsHitQuestionItem questionItem = question.getQuestionItem(oldAnswerName);
        
        // An unknown old answer name leaves the question untouched and unqueued.
        if (null != questionItem) {
            questionItem.setFormInputName(question.getItemId() + "_"  + newAnswerName);
            question.updateJsonAnswersFromItems();
            questionsToUpdate.add(question);
        }
    }
    
    public void assignToSameWorker(final CompositeRuleDataItemContext dataItem) {
        hitsToAssignSameWorker.add(dataItem.getQuestion().getHitId());        
    }
    
    public void assignToOtherWorker(final CompositeRuleDataItemContext dataItem) {
        hitsToAssignOtherWorker.add(dataItem.getQuestion().getHitId());        
    }
    
    /**
     * The activity is built with the field mapping as it stands now, so mappings added later do
     * not change HITs already queued; a second call for the same HIT replaces the first.
     */
    public void completeTargetHit(final CompositeRuleDataItemContext dataItem) {
        hitsToComplete.put(dataItem.getQuestion().getHitId(), 
                           WorkerActivityUtils.buildWorkerActivty(dataItem, fieldMappingForCompleteHit));
        
    }
    
    // the mapping is keyed by the target field
    public void addFieldMappingForCompleteHit(final String actualField, final String targetField) {
        // A second mapping for the same target field replaces the earlier source field.
        fieldMappingForCompleteHit.put(targetField, actualField);
    }
    
    public void reworkSameWorker(final CompositeRuleDataItemContext dataItem) {
        reworkSameWorker(dataItem, false);
    }
    
    /**
     * A notification request is recorded as a separate entry so callers can rework without
     * notifying.
     */
    public void reworkSameWorker(final CompositeRuleDataItemContext dataItem, final boolean sendNotification) {
        hitsToRework.add(dataItem.getQuestion().getHitId());
        if (sendNotification) {
            reworkNotifications.add(dataItem.getQuestion().getHitId());
        }
    }
    
    public void addAnswersToReviewingHit(final ArrayList<String> answerCodes) {
        answersToAddForReviewingHit.addAll(answerCodes);
    }
    
    public void overrideAnswers(final ArrayList<String> answerCodes) {
        overrideAnswers.addAll(answerCodes);
    }
    
    /**
     * Builds the record handed to a step: the HIT id comes from indexedHitIds by question id, so a
     * question missing from that map yields a null HIT id, and the data is all item values of the
     * data item.
     */
    private SubmissionResultDTO createSubmissionResultDto(final CompositeRuleDataItemContext dataItem,
                                                          final boolean mergeRecord) {
        final AwsHitQuestion question = dataItem.getQuestion();
        final String hitId = indexedHitIds.get(question.getId());
        final SubmissionResultDTO result = new SubmissionResultDTO(hitId, question.getItemId());
        result.setMergeRecord(mergeRecord);
        result.putData(dataItem.getAllItemValues());
        result.setSplitted(question.getHit().isSplitted());
        return result;
    }

    private void markResultAsSentToStep(final CompositeRuleDataItemContext dataItem, final CompositeStep step) {
        // The per-item list is created on first use, so an item's entry exists only once it has
        // been sent somewhere.
        if (!sentItems.containsKey(dataItem)) {
            sentItems.put(dataItem, new ArrayList<CompositeStep>());
        }
        
        sentItems.get(dataItem).add(step);
    }

    private boolean isResultAlreadySentToStep(final CompositeRuleDataItemContext dataItem, final CompositeStep step) {
        return sentItems.containsKey(dataItem) && sentItems.get(dataItem).contains(step);
    }

    /**
     * Collects every outcome link flagged as default, in link order; an empty result means nothing
     * is routed.
     */
    private List<CompositeStepLink> findDefaultOutcomes() {
        List<CompositeStepLink> defaultOutcomes = new ArrayList<CompositeStepLink>();
        List<CompositeStepLink> links = this.getCurrentCampaignMap().getOutcomeLinks();
        for (CompositeStepLink link : links) {
            if (link.isDefaultOutcome()) {
                defaultOutcomes.add(link);
            }
        }
        return defaultOutcomes;
    }

private CampaignMap getCurrentCampaignMap() {
		return this.currentCampaignMap;
	}

    /**
     * Uses the first link whose outcome id matches and returns null both when no link matches and
     * when its target map has no activity.
     */
    private CompositeStep findCompositeStepByOutcome(final String outcomeId) {
        final List<CompositeStepLink> links = getCurrentCampaignMap().getOutcomeLinks();        
        for (final CompositeStepLink link : links) {
            if (link.getOutcomeId().equals(outcomeId)) {
                final CampaignMap stepTo = link.getToStep();;
                return findActivityByMap(stepTo);
            }
        }
        return null;
    }

    /**
     * Matches by reference, so the link's target must be the same CampaignMap instance an activity
     * holds, not just an equal one.
     */
    private CompositeStep findActivityByMap(final CampaignMap step) {
        for (final CompositeStep activity : activities) {
            if (activity.getActivity() == step) {
                return activity;
            }
        }
        return null;
    }
    
    public void logExecutedRule(final String rule) {
        logger.debug("Executed in context #{} rule '{}'", contextUuid, rule);
    }

    @Override
    public String toString() {
        // Lists the rule name, the source run, every fact grouped by step identity, and then, for
        // each activity with accepted or calculated records, its campaign title and those records.
        final StringBuilder builder = new StringBuilder(140);
        builder.append('\n').append(rule.getName());
        builder.append("\nLast run UUID: ").append(sourceRun.getUuid());;
        for (final Run run : facts.keySet()) {
            for (final CompositeRuleDataItemContext fact : facts.get(run)) {
                builder.append('\n').append(run.getStepIdentity()).append(": ").append(fact.toString());
            }
        }
        
        for (final CompositeStep activity : activities) {
            final CampaignMap cm = activity.getActivity();
            
            if (null != cm ) {
                if (!activity.getAcceptedQuestions().isEmpty() || !activity.getCalculatedQuestions().isEmpty()) {
                    builder.append("\nStep: ").append(cm.getCampaign().getTitle());
                }
            
                if (!activity.getAcceptedQuestions().isEmpty()) {
                    builder.append("\nAccepted questions:\n");
                    for (final CompositeRuleDataItemContext ctx : activity.getAcceptedQuestions()) {
                        builder.append(ctx.getIdentifier()).append(',');
                    }
                }
            
                if (!activity.getCalculatedQuestions().isEmpty()) {
                    builder.append("\nCalculated questions:\n");
                    for (final SubmissionResultDTO calc : activity.getCalculatedQuestions()) {
                        builder.append(calc).append('\n');
                    }
                }
            }
        }
        builder.append("\n---------------------------------------------------------------\n");
        return builder.toString();
    }

    @Override
    public String getInfoDescription() {
        // A shorter form of toString that names only the steps which received or calculated
        // records, without listing them.
        final StringBuilder builder = new StringBuilder(100);
        builder.append(rule.getName());
        builder.append("\nLast run UUID: ").append(sourceRun.getUuid());

        for (final CompositeStep activity : activities) {
            final CampaignMap cm = activity.getActivity();
            
            if ((null != cm ) && (!activity.getAcceptedQuestions().isEmpty() || !activity.getCalculatedQuestions().isEmpty())) {
                builder.append("\nStep: ").append(cm.getCampaign().getTitle());
            }            
        }
        return builder.toString();
    }

    public int getDefaultNextStepIdentity() {
        return null == defaultNextStepIdentity ? 0 : defaultNextStepIdentity;
    }

    public List<CompositeRuleDataItemContext> getLastStepDataItems() {
        return lastStepDataItems;
    }
    
    public void addLastStepDataItem(final CompositeRuleDataItemContext dataItemContext) { 
        lastStepDataItems.add(dataItemContext);
    }
    
    public void addLastStepDataItems(final Collection<CompositeRuleDataItemContext> dataItemContexts) { 
        lastStepDataItems.addAll(dataItemContexts);
    }

    /**
     * The step identity of the run this context was built for, not of the last run in facts.
     */
    public Integer getLastIdentity() {
        return sourceRun.getStepIdentity();
    }

    public Map<Run, List<CompositeRuleDataItemContext>> getFacts() {
        return facts;
    }

    /**
     * Tags come from the source run's campaign, keyed by step identity.
     */
    public Map<Integer, String> getStepsTags() {
        return sourceRun.getCampaign().getTagsMap();
    }

	/**
	 * Keeps steps whose tag matches the whole pattern, ignoring case; for example review.* keeps
	 * Review-2 but rev alone keeps nothing; a null pattern or an empty tag map returns all tags,
	 * and steps with a null tag never match.
	 */
	public Map<Integer, String> getStepsTagsFiltered(final String regexFilterEx) {
        final Map<Integer, String> result = new HashMap<Integer, String>();
        final Map<Integer, String> stepsTags = getStepsTags();
    
        if ((null != regexFilterEx) && !stepsTags.isEmpty()) {
            final Pattern pattern = Pattern.compile(regexFilterEx, Pattern.CASE_INSENSITIVE);
            for (final Map.Entry<Integer, String> entry : stepsTags.entrySet()) {
                final Integer stepIdentity = entry.getKey();
                final String tag = entry.getValue();  
                
                if (null != tag) {
                    final Matcher matcher = pattern.matcher(tag);
                    
                    if (matcher.matches()) {
                        result.put(stepIdentity, tag);
                    }
                }
            }
        } else {
            result.putAll(stepsTags);
        }
        return result;
    }

	/**
	 * Returns the first matching step in the tag map's iteration order, so with several matches
	 * the one chosen is not fixed; null when the pattern is null or nothing matches.
	 */
	public Integer getUniqueStepByTagFilter(final String regexFilterEx) {
        Integer result = null;
        final Map<Integer, String> stepsTags = getStepsTags();
    
        if ((null != regexFilterEx) && !stepsTags.isEmpty()) {
            final Pattern pattern = Pattern.compile(regexFilterEx, Pattern.CASE_INSENSITIVE);
            for (final Map.Entry<Integer, String> entry : stepsTags.entrySet()) {
                final Integer stepIdentity = entry.getKey();
                final String tag = entry.getValue();  
                
                if (null != tag) {
                    final Matcher matcher = pattern.matcher(tag);
                    
                    if (matcher.matches()) {
                        result = stepIdentity;
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    public List<Integer> getStepsByTagFilter(final String regexFilterEx) {
        return getStepsByTagFilterInternal(regexFilterEx, false);
    }
    
    public List<Integer> getFiredStepsByTagFilter(final String regexFilterEx) {
        return getStepsByTagFilterInternal(regexFilterEx, true);
    }

	/**
	 * Collects every step whose tag fully matches the pattern, ignoring case; with
	 * useOnlyFiredSteps a step is also skipped when it has no activity or its activity is not
	 * fired, and a null pattern returns an empty list.
	 */
	private List<Integer> getStepsByTagFilterInternal(final String regexFilterEx, 
                                                      final boolean useOnlyFiredSteps) {
        final List<Integer> result = new ArrayList<Integer>();
        final Map<Integer, String> stepsTags = getStepsTags();
    
        if ((null != regexFilterEx) && !stepsTags.isEmpty()) {
            final Pattern pattern = Pattern.compile(regexFilterEx, Pattern.CASE_INSENSITIVE);
            for (final Map.Entry<Integer, String> entry : stepsTags.entrySet()) {
                final Integer stepIdentity = entry.getKey();
                final String tag = entry.getValue();  
                final CompositeStep compositeStep = findCompositeStep(stepIdentity);  
                
                if ((useOnlyFiredSteps && ((null == compositeStep) || !compositeStep.isFiredStep())) || (null == tag)) {
                    continue;
                }
                
                final Matcher matcher = pattern.matcher(tag);
                
                if (matcher.matches()) {
                    result.add(stepIdentity);
                }
            }
        }
        return result;
    }
    
    /**
     * Blank names are ignored; a null value is stored as a change like any other.
     */
    public void updateCustomAttribute(final String name, final Object newValue) {
        if (StringUtils.isNotBlank(name)) {
            newCustomAttributes.put(name, newValue);
        }
    }

    public Map<Run, Integer> getCurrentStreamingValues() {
        return currentStreamingValues;
    }
    
    /**
     * A later value for the same run replaces the earlier one, which is what joinSteps reads.
     */
    public void addCurrentStreamingValue(final Run run, final Integer streamingValue) {
        currentStreamingValues.put(run, streamingValue);
    }
    
    public void approveRelatedAssignment(final CompositeRuleDataItemContext item) {
        // Recorded with null feedback.
        approveRelatedAssignment(item, null);
    }
    
    public void approveRelatedAssignment(final CompositeRuleDataItemContext item, final String feedback) {
        relatedAssignmetDecisions.add(new RuleAssingmentDecision(item, true, feedback));
    }
    
    public void rejectRelatedAssignment(final CompositeRuleDataItemContext item) {
        rejectRelatedAssignment(item, null);
    }

    public void rejectRelatedAssignment(final CompositeRuleDataItemContext item, final String feedback) {
        relatedAssignmetDecisions.add(new RuleAssingmentDecision(item, false, feedback));
    }

    /**
     * Counts runs in facts whose id is at or below the source run's id; for example source id 5
     * with runs 3, 5 and 8 gives 2.
     */
    public int getLevel() {
    	int result = 0;
    	for (Run r : facts.keySet()) {
    		if (r.getId().compareTo(sourceRun.getId()) <= 0) {
    			result++;
    		}
    	}
        return result;
    
    }

    public List<Run> getRuns() {
        return runs;
    }

    public void setRuns(final List<Run> runs) {
        this.runs = runs;
    }

    public Integer getSoftJoinRun() {
        return softJoinRun;
    }

    public void setSoftJoinRun(final Integer softJoinRun) {
        // Logs the old and new values before overwriting, using an empty string when there is no
        // source run.
        logger.trace("Last run {}: SoftJoinRun new value: {}, was {}", 
                     new Object[] {sourceRun != null ? sourceRun.getUuid() : "", 
                                   softJoinRun, this.softJoinRun});
        this.softJoinRun = softJoinRun;
    }

    public void addSoftJoinRun(final Integer softJoinRun) {
        logger.trace("Last run {}: , addSoftJoinRun value: {}", 
                     new Object[] {sourceRun != null ? sourceRun.getUuid() : "", softJoinRun});
        this.softJoinRuns.add(softJoinRun);
    }

    public Set<Integer> getSoftJoinRuns() {
        return softJoinRuns;
    }

    public void setSoftJoinRuns(final Set<Integer> softJoinRuns) {
        // Replaces the whole set, so indexes added earlier by routing or addSoftJoinRun are
        // dropped unless the new set holds them.
        this.softJoinRuns = softJoinRuns;
    }

    public List<Integer> getStepIdentities() {
        return stepIdentities;
    }
    
    public void setStepIdentities(final List<Integer> stepIdentities) {
        this.stepIdentities = stepIdentities;
    }

    public Set<AwsHitQuestion> getQuestionsToUpdate() {
        return questionsToUpdate;
    }

    public Set<String> getHitsToAssignSameWorker() {
        return hitsToAssignSameWorker;
    }

    public Set<String> getHitsToAssignOtherWorker() {
        return hitsToAssignOtherWorker;
    }

    public Map<String, WorkerActivityDTO> getHitsToComplete() {
        return hitsToComplete;
    }

    public Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

	public Map<String, Object> getNewCustomAttributes() {
		return newCustomAttributes;
	}

    public Set<String> getAnswersToAddForReviewingHit() {
        return answersToAddForReviewingHit;
    }

    public Set<String> getHitsToRework() {
        return hitsToRework;
    }
    
    public Set<String> getReworkNotifications() {
        return reworkNotifications;
    }
    
    public List<RuleAssingmentDecision> getRelatedAssignmetDecisions() {
        return relatedAssignmetDecisions;
    }
    
    /**
     * Exposes the live map, so changes made through it affect the already-sent checks used by
     * routing.
     */
    public Map<CompositeRuleDataItemContext, List<CompositeStep>> getSentItems() {
        return sentItems;
    }
    
    public Set<String> getOverrideAnswers() {
        return overrideAnswers;
    }
    
	public ISqcService getSqcService() {
		return sqcService;
	}

	public void setSqcService(final ISqcService sqcService) {
		this.sqcService = sqcService;
	}

	public Run getSourceRun() {
		return sourceRun;
	}		
}
