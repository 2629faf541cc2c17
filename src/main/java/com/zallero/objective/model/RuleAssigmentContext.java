/*
 * Holds the per-assignment state that rule code reads and writes while one submitted assignment is
 * evaluated: the assignment, its worker, a parent RuleContext, and outputs such as bonus, reject
 * and block reasons, a notification and qualification changes. Answer lookups walk the
 * assignment's answers and split to-check answers into single values with a delimiter and splitter
 * resolved through the parent, so the parent must be set before getValues, hasValue or toString
 * run. Bonus and qualification calls write a marker into the assignment's attribute map and skip
 * later calls with the same key, so the first call wins except in forceGrantQualification.
 * Statistics and answer distributions are keyed maps that hand back a fresh empty object for
 * unknown keys.
 */
package com.zallero.objective.model;

import com.zallero.objective.impl.RuleContentMetadataProvider;
import com.zallero.objective.util.AnswersUtil;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.workers.AggregatedWorkerStatistics;
import com.zallero.requester.model.workers.BaseWorkerStatistics;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.requester.util.IAnswerSpliter;
import com.zallero.worker.model.Worker;
import com.google.common.base.Function;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class RuleAssigmentContext. Describes assignment processing related information and stores rules engine
 * callback preferences regarding assignments.
 */
@SuppressWarnings({ "serial", "deprecation" })
public class RuleAssigmentContext implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(RuleAssigmentContext.class);

    private static final long serialVersionUID = 6652918768369546430L;

    // Supplies question settings, the accuracy-based qualification uuid and the question list used
    // by the lookups; neither constructor sets it, so setParent must be called first.
    private RuleContext parent;

    private boolean processed;

    private AwsHitAssignment assignment;

    private Set<AwsHitAssignment> reviewingAssignments;

    private Worker worker;

    // Starts at 0 and is overwritten by grantBonus or setBonus; setBonus writes no BONUS_GRANTED
    // marker, so a later grantBonus still takes effect.
    private Double bonus = 0d;

    private String bonusReason;

    // Seconds between accept and submit, computed only by the two-argument constructor; stays 0 if
    // either time is missing.
    private long responseTime;

    private boolean removed;

    private String rejectReason;

    private String blockReason;

    // Attribute key whose presence in the assignment's attribute map makes grantBonus ignore
    // further calls.
    private final static String BONUS_GRANTED = "BONUS_GRANTED";
    // Qualification uuid to score, filled by grantQualification and forceGrantQualification.
    private Map<String, Integer> grantedQualifications = new HashMap<String, Integer>();
    // Qualification uuid to the clamped score worked out by modifyQualification.
    private Map<String, Integer> modifiedQualifications = new HashMap<String, Integer>();
    // Uuids of qualifications to revoke; a set, so repeated uuids are kept once.
    private Set<String> revokedQualifications = new HashSet<String>();
    // to track current states of worker qualifications
    private Map<String, Integer> currentQualifications = new HashMap<String, Integer>();

    // sessionData
    private final Map<String, BaseWorkerStatistics> statistic = new HashMap<String, BaseWorkerStatistics>();

    // Answer distributions by key; getAnswerDistribution never returns null for a missing key.
    private final Map<String, AnswerDistributionRuleContext> answerDistributions = new HashMap<String, AnswerDistributionRuleContext>();

    // notification, can be use only one notification per assignment
    private String notificationSubject;

    // sendNotification overwrites subject and message together, so only the last pair is kept.
    private String notificationMessage;

    private boolean workerRetracted;

    private int retractedTasks;

    private int retractedRounds;

    // Transient, so it is not serialized; after deserialization it is null because field
    // initializers of a Serializable class do not run then.
    private transient AggregatedWorkerStatistics aggregatedWorkerStatistics = new AggregatedWorkerStatistics();

    // Leaves assignment, worker and parent null and responseTime 0; they must be set through the
    // setters before methods that dereference them.
    public RuleAssigmentContext() {

    }

    // Response time is computed at once, so the assignment passed here must not be null.
    public RuleAssigmentContext(AwsHitAssignment assignment, Worker worker) {

        this.assignment = assignment;
        this.worker = worker;

        calculateResponseTime();
    }

    /**
     * Grant bonus to worker with the default bonus reason.
     * 
     * @param bonusValue
     */
    public void grantBonus(final Double bonusValue) {
        // The default reason embeds the assignment id, so the assignment must be set.
        grantBonus(bonusValue, getDefaultBonusReason());
    }

    /**
     * Grant bonus to worker.
     * 
     * @param bonusValue
     *            the value to use as a bonus.
     * @param reason
     *            bonus reason.
     */
    public void grantBonus(final Double bonusValue, final String reason) {

        // A null value is ignored, and once the marker exists every later call does nothing, so
        // the first successful grant wins; with no assignment the marker cannot be stored and no
        // call is blocked.
        if (null == bonusValue || null != getAttribute(BONUS_GRANTED)) {
            return;
        }

        setBonus(bonusValue);

        // A null or blank reason falls back to the default, for example "Bonus for assignment A1"
        // for assignment id A1.
        setBonusReason((StringUtils.isNotBlank(reason)) ? reason : getDefaultBonusReason());

        putAttribute(BONUS_GRANTED, "GRANTED");
    }

    private String getDefaultBonusReason() {
        return "Bonus for assignment " + getAssignment().getAssignmentId();
    }

    public boolean isProcessed() {
        return processed;
    }

    // True when no to-check answer has a non-blank correct input value, including when there are
    // no to-check answers at all.
    public boolean isEmpty() {

        for (AwsHitAssignmentAnswer answer : assignment.getAnswersToCheck()) {
            if (StringUtils.isNotBlank(answer.getCorrectInputValue())) {
                return false;
            }

        }

        return true;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    // Compares the match count with pcnt percent of the assignment's to-check answers.
    public boolean containAll(Set<String> answers, int pcnt) {

        int count = hasValue(answers, false);

        int toCheckAnswers = 0;

        for (AwsHitAssignmentAnswer a : assignment.getAwsHitAssignmentAnswers()) {

            if (a.isToCheckAnswer()) {
                toCheckAnswers++;
            }
        }

        // Floating division keeps fractions: 7 to-check answers at pcnt 50 give a threshold of
        // 3.5, so 4 matches are needed; with no to-check answers the threshold is 0 and the result
        // is true.
        return (count >= (toCheckAnswers * pcnt) / 100.0);
    }

    public boolean containAll(Set<String> answers) {
        return hasValue(answers, false) == answers.size();
    }

    /**
     * 
     * @param answers
     * @return count of matching elements
     */
    public int hasValue(Set<String> answers) {
        return hasValue(answers, false);
    }

    /**
     * 
     * @param answers
     * @return count of matching elements
     */
    public int hasValue(Set<String> answers, Boolean allGold) {
        // Counting is done by RuleStatisticHelper with this context and the parent; allGold is
        // passed straight through.
        return RuleStatisticHelper.countAnswersWithinAssignment(answers, this, parent, allGold);
    }

    // Builds "identifier=value" entries and counts them with allGold false.
    public int hasValue(String identifier, String value) {

        Set<String> answers = new HashSet<String>();
        Boolean allGold = false;

        // A conditional value is kept whole as one entry.
        if (AnswersUtil.isConditionalValue(value, parent)) {
            answers.add(identifier + "=" + value);
        } else {
            // Otherwise the value is split into atoms with the question's delimiter and splitter;
            // if the delimiter is "," then q1 with "a,b" gives q1=a and q1=b.
            String answerDelimiter = AnswersUtil.getMultivalueAnswerDelimeter(identifier, parent);
            IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(identifier, parent.getQuestion());
            for (String atomInputFieldValue : AnswerUtils.splitAnswer(spliter, value, answerDelimiter)) {
                answers.add(identifier + "=" + atomInputFieldValue);
            }
        }
        return hasValue(answers, allGold);
    }

    public int hasValue(RuleQuestionContext rqc, String value) {
        return hasValue(rqc.getIdentifier(), value);
    }

    // Checks only questions with a known value when gold is true, or only those without one when
    // false, and returns the first non-zero count; 0 if none match.
    public int hasValue(String value, boolean gold) {
        int result = 0;
        for (RuleQuestionContext rqc : parent.getAnswers()) {
            if ((gold && rqc.getInAdvanceKnownValue() != null) || (!gold && rqc.getInAdvanceKnownValue() == null)) {
                result = hasValue(rqc, value);
                if (result != 0) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @deprecated
     * @param answers
     */
    @Deprecated
    public void approveAnswer(Collection<String> answers) {
        RuleStatisticHelper.approveAnswer(answers, this.assignment, this.parent);
    }

    @Deprecated
    public void approveAnswer() {
        assignment.approveAnswer();
    }

    public void markAs(AwsHitAssignmentProcessingStatus status) {
        assignment.setStatus(status);
    }

    /**
     * @deprecated
     * @param answers
     */
    @Deprecated
    public void approveAnswer(String answers) {
        RuleStatisticHelper.approveAnswer(Collections.singleton(answers), this.assignment, this.parent);
    }

    /**
     * @deprecated
     * @param rqc
     * @param answers
     */
    @Deprecated
    public void approveAnswer(RuleQuestionContext rqc, String answers) {
        // Prefixes the answer with the question identifier so it takes the same "identifier=value"
        // form as hasValue entries.
        RuleStatisticHelper.approveAnswer(Collections.singleton(rqc.getIdentifier() + "=" + answers), this.assignment,
                this.parent);
    }

    public String getAssignmentId() {
        return assignment.getAssignmentId();
    }

    public AwsHitAssignment getAssignment() {
        return assignment;
    }

    public void setAssignment(AwsHitAssignment assignment) {
        this.assignment = assignment;
    }

    public Worker getWorker() {
        return worker;
    }

    public void setWorker(Worker worker) {
        this.worker = worker;
    }

    public String getNativeWorkerId() {
        return worker.getNativeWorkerId();
    }

    // Maps the literal ACCURACY_BASED_QUALIFICATION to the parent's uuid and passes any other
    // value through; value must not be null, and a null parent uuid makes callers return early.
    private String getQualificationUuid(String value) {
        return value.equals("ACCURACY_BASED_QUALIFICATION") ? parent.getAccuracyBasedQualificationUuid() : value;
    }

    /**
     * 
     * Modify worker qualification.<br/>
     * The resulting score is kept within min (0 if not given) and max (if given).
     * 
     * @param qualificationUUID
     * @param deltaScore
     * @param min
     *            minimum score's value.
     * @param max
     *            maximum score value.
     */
    public void modifyQualification(final String qualificationUUID, Integer deltaScore, Integer min, Integer max) {

        String uuid = getQualificationUuid(qualificationUUID);

        // The attribute key is the uuid itself, shared with grant and revoke, so after any one of
        // them acts for a uuid the others skip it.
        if (uuid == null || getAttribute(uuid) != null) {
            return;
        }

        // Starts from the score loaded through addCurrentQualification, or 0 when none;
        // currentQualifications itself is not changed.
        Integer score = Objects.firstNonNull(this.currentQualifications.get(uuid), 0);
        Integer currentScore = score + deltaScore;

        // Clamping: current 8, delta 5, max 10 gives 13 then 10; no current score and delta -3
        // gives -3, raised to the default minimum 0.
        int minValue = (min == null) ? 0 : min;
        if (currentScore < minValue) {
            currentScore = minValue;
        }

        if (max != null && currentScore > max) {
            currentScore = max;
        }
        modifiedQualifications.put(uuid, currentScore);
        putAttribute(uuid, "MODIFIED");

    }

    public void modifyQualification(final String qualificationUUID, Integer deltaScore) {
        // Uses minimum 0 and no upper bound.
        modifyQualification(qualificationUUID, deltaScore, 0, null);
    }

    /**
     * 
     * Grant qualification to worker.<br/>
     * 
     * @param qualificationUUID
     *            qualification unique identificator, from which this qualification were created.
     * 
     * @param score
     *            qualification score
     * 
     */
    public void grantQualification(final String qualificationUUID, Integer score) {

        String uuid = getQualificationUuid(qualificationUUID);

        if (uuid == null || getAttribute(uuid) != null) {
            return;
        }

        grantedQualifications.put(uuid, score);
        putAttribute(uuid, "GRANTED");

    }

    /**
     * 
     * Grant qualification to worker, even if the qualification was already handled for this assignment.<br/>
     * @param qualificationUUID
     *            qualification unique identificator, from which this qualification were created.
     * 
     * @param score
     *            qualification score
     * 
     */
    public void forceGrantQualification(final String qualificationUUID, Integer score) {
        // Skips the marker check and overwrites the marker, so it applies even after grant, modify
        // or revoke, and afterwards those calls skip this uuid.
        String uuid = getQualificationUuid(qualificationUUID);
        if (uuid == null) {
            return;
        }

        grantedQualifications.put(uuid, score);
        putAttribute(uuid, "GRANTED with score: " + score);
    }

    public void putAttribute(String name, String value) {
        // With no assignment the attribute is silently dropped.
        if (assignment != null) {
            assignment.getAttributes().put(name, value);
        }
    }

    public String getAttribute(String name) {
        String result = null;
        if (assignment != null) {
            result = assignment.getAttributes().get(name);
        }
        return result;
    }

    public boolean hasAttribute(String name) {
        boolean result = false;
        if (assignment != null) {
            result = assignment.getAttributes().get(name) != null;
        }
        return result;
    }

    @Deprecated
    public void grandQualification(final String qualificationUUID, Integer score) {
        grantQualification(qualificationUUID, score);
    }

    /**
     * Revoke worker qualification
     * 
     * @param qualificationUUID
     *            Qualification unique identificator, from which this qualification were created.
     */
    public void revokeQualification(String qualificationUUID) {

        String uuid = getQualificationUuid(qualificationUUID);

        if (uuid == null || getAttribute(uuid) != null) {
            return;
        }

        revokedQualifications.add(uuid);
        putAttribute(uuid, "REVOKED");
    }

    /**
     * The express send notification.
     * 
     * @param subject
     *            notification subject.
     * @param message
     *            the message to sent
     */
    public void sendNotification(String subject, String message) {
        this.notificationMessage = message;
        this.notificationSubject = subject;
    }

    public String getNotificationSubject() {
        return notificationSubject;
    }

    public void setNotificationSubject(String notificationSubject) {
        this.notificationSubject = notificationSubject;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    // The pattern .* matches every form input name, so this returns the first value found.
    public String getValue() {

        return getValue(".*");
    }

    public boolean hasAnswer(String formInputName) {
        // True when getValue finds a value by exact name or by pattern.
        return getValue(formInputName) != null;
    }

    // An exact-name match wins only when it yields exactly one non-empty value; otherwise the
    // first pattern match in answer order is returned, or null when nothing matches.
    public String getValue(String formInputName) {
        String resultString = getFullEqualsCodeValue(formInputName);
        if (StringUtils.isNotEmpty(resultString)) { // full value!
            return resultString;
        }

        Set<String> result = getValues(formInputName);
        if (!result.isEmpty()) {
            // return first iterable value
            return result.iterator().next();
        }
        return null;
    }

    public String getValue(RuleQuestionContext rqc) {
        return getValue(rqc.getIdentifier());
    }

    public Set<String> getValues() {
        return getValues(".*");
    }

    public Set<String> getValues(RuleQuestionContext rqc) {
        return getValues(rqc.getIdentifier());
    }

    public Set<String> getValues(final String pattern) {
        return getValues(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String input) {
                return match(input, pattern);
            }
        });
    }

    // Null unless the answers named exactly formInputName give one distinct value; a to-check
    // answer split into two values gives null.
    public String getFullEqualsCodeValue(final String formInputName) {
        Set<String> values = getValues(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String input) {
                return input.equals(formInputName);
            }
        });
        return (values.size() == 1) ? values.iterator().next() : null;
    }

    private Set<String> getValues(Function<String, Boolean> matcher) {
        // Insertion order follows the answer list and repeated values collapse into one.
        Set<String> result = new LinkedHashSet<String>();

        for (AwsHitAssignmentAnswer answers : assignment.getAwsHitAssignmentAnswers()) {
            String formInputName = answers.getFormInputName();
            if (matcher.apply(formInputName)) {

                String formInputValue = answers.getFormInputValue();
                // Only to-check answers are split; other answers are added whole.
                if (answers.isToCheckAnswer()) {

                    // answers to check may hold several values, split them into single ones
                    String delimiter = AnswersUtil.getMultivalueAnswerDelimeter(formInputName, parent);
                    IAnswerSpliter spliter = AnswerUtils.getAnswerSpliter(formInputName, parent.getQuestion());
                    Collections.addAll(result, AnswerUtils.splitAnswer(spliter, formInputValue, delimiter));
                } else {
                    result.add(formInputValue);
                }
            }
        }
        return result;
    }

    private boolean match(String formInputName, String pattern) {
        // Matches when the name fully matches the pattern as a regex, or starts or ends with it as
        // literal text; pattern q matches q1 by prefix though the regex fails.
        return formInputName.matches(pattern) || formInputName.startsWith(pattern) || formInputName.endsWith(pattern);
    }

    /**
     * Return current bonus value
     * 
     * @return
     */
    public Double getBonus() {
        return bonus;
    }

    /**
     * Alternative bonus granting. <b> Not recommended to use, use {@link #grantBonus(Double)} </b>
     * 
     * @param bonus
     *            bonus value.
     */
    public void setBonus(Double bonus) {
        // Sets the value without the BONUS_GRANTED marker and without a reason.
        this.bonus = bonus;
    }

    public RuleContext getParent() {
        return parent;
    }

    public void setParent(RuleContext parent) {
        this.parent = parent;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public String getBonusReason() {
        return bonusReason;
    }

    public void setBonusReason(String bonusReason) {
        this.bonusReason = bonusReason;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    public String getBlockReason() {
        return blockReason;
    }

    public void setBlockReason(String blockReason) {
        this.blockReason = blockReason;
    }

    /**
     * 
     * @return statistic object from campaign run time
     */
    public BaseWorkerStatistics getRunStatistic() {
        // Each of these three getters reads the statistic map under the enum constant's name.
        return getBaseWorkerStatisticsSafe(RuleContentMetadataProvider.DistributionTime.RunLifetime.name());
    }

    /**
     * 
     * @return statistic object from campaign lifetime
     */
    public BaseWorkerStatistics getCampaignStatistic() {
        return getBaseWorkerStatisticsSafe(RuleContentMetadataProvider.DistributionTime.CampaignLifetime.name());
    }

    /**
     * 
     * @return statistic object from worker life time
     */
    public BaseWorkerStatistics getWorkerStatistic() {
        return getBaseWorkerStatisticsSafe(RuleContentMetadataProvider.DistributionTime.WorkerLifetime.name());
    }

    public void addStatisticData(String key, BaseWorkerStatistics data) {
        statistic.put(key, data);
    }

    public BaseWorkerStatistics getStatistic(String key) {
        return getBaseWorkerStatisticsSafe(key);
    }

    // Never returns null: a missing key gives a new empty BaseWorkerStatistics that is not stored,
    // so changes to it are not kept in the map.
    private BaseWorkerStatistics getBaseWorkerStatisticsSafe(String key) {
        BaseWorkerStatistics result = null;
        try {
            result = statistic.get(key);
        } catch (Exception e) {
            logger.error("Failed to load stats by key '{}'", key, e);
        }
        if (result == null) {
            result = new BaseWorkerStatistics();
        }
        return result;
    }

    public Map<String, Integer> getGrantedQualifications() {
        return grantedQualifications;
    }

    public void setGrantedQualifications(Map<String, Integer> grantedQualifications) {
        this.grantedQualifications = grantedQualifications;
    }

    public Set<String> getRevokedQualifications() {
        return revokedQualifications;
    }

    public void setRevokedQualifications(Set<String> revokedQualifications) {
        this.revokedQualifications = revokedQualifications;
    }

    public AnswerDistributionRuleContext getAnswerDistribution(String key) {
        return getAnswerDistributionSafe(key);
    }

    public void addAnswerDistribution(String key, AnswerDistributionRuleContext data) {
        answerDistributions.put(key, data);
    }

    // Like the statistics lookup, a missing key gives a new unstored empty object.
    private AnswerDistributionRuleContext getAnswerDistributionSafe(String key) {
        AnswerDistributionRuleContext result = null;
        try {
            result = answerDistributions.get(key);
        } catch (Exception e) {
            logger.error("Failed to load answer distribution for key '{}'", key, e);
        }
        if (result == null) {
            result = new AnswerDistributionRuleContext();
        }
        return result;
    }

    public Map<String, Integer> getCurrentQualifications() {
        return currentQualifications;
    }

    public void setCurrentQualifications(Map<String, Integer> currentQualifications) {
        this.currentQualifications = currentQualifications;
    }

    // A null score is stored as 0, and the key goes through the accuracy-qualification mapping.
    public void addCurrentQualification(String qualificationUUID, Integer score) {
        Integer scoreValue;
        if (score == null) {
            scoreValue = 0;
        } else {
            scoreValue = score;
        }
        currentQualifications.put(getQualificationUuid(qualificationUUID), scoreValue);
    }

    /**
     * 
     * @param qualificationUUID
     *            qualification uuid within main application (for system qualification, it's relevant to
     *            "ACCURACY_BASED_QUALIFICATION").
     * @return if worker has qualification within current requester, in other cases false.
     * 
     */
    public boolean hasQualification(String qualificationUUID) {
        // Sees only qualifications loaded through addCurrentQualification or
        // setCurrentQualifications.
        return currentQualifications.containsKey(getQualificationUuid(qualificationUUID));
    }

    // Returns 0 for a missing qualification as well, so hasQualification is needed to tell missing
    // from a score of 0.
    public Integer getQualificationValue(String qualificationUUID) {
        Integer result = currentQualifications.get(getQualificationUuid(qualificationUUID));
        return Objects.firstNonNull(result, 0);
    }

    public Map<String, Integer> getModifiedQualifications() {
        return modifiedQualifications;
    }

    public void setModifiedQualifications(Map<String, Integer> modifiedQualifications) {
        this.modifiedQualifications = modifiedQualifications;
    }

    public Set<AwsHitAssignment> getReviewingAssignments() {
        return reviewingAssignments;
    }

    public void setReviewingAssignments(Set<AwsHitAssignment> reviewingAssignments) {
        this.reviewingAssignments = reviewingAssignments;
    }

    public boolean isWorkerRetracted() {
        return workerRetracted;
    }

    public void setWorkerRetracted(boolean workerRetracted) {
        this.workerRetracted = workerRetracted;
    }

    public int getRetractedTasks() {
        return retractedTasks;
    }

    public void setRetractedTasks(int retractedTasks) {
        this.retractedTasks = retractedTasks;
    }

    public int getRetractedRounds() {
        return retractedRounds;
    }

    public void setRetractedRounds(int retractedRounds) {
        this.retractedRounds = retractedRounds;
    }

    public AggregatedWorkerStatistics getAggregatedWorkerStatistics() {
        return aggregatedWorkerStatistics;
    }

    public void setAggregatedWorkerStatistics(AggregatedWorkerStatistics aggregatedWorkerStatistics) {
        this.aggregatedWorkerStatistics = aggregatedWorkerStatistics;
    }

    @Override
    public String toString() {

        // Sorts the question values so the text does not depend on set order; assignment must be
        // set.
        Set<String> tmp = RuleStatisticHelper.getQuestionValues(this.assignment.getAwsHitAssignmentAnswers(), this.parent);

        List<String> v = new ArrayList<String>(tmp);

        Collections.sort(v);

        return v.toString();
    }

    private void calculateResponseTime() {

        // Integer division truncates: accepted at 1000000 ms and submitted at 1125500 ms gives 125
        // seconds.
        if (assignment.getSubmitTime() != null && assignment.getAcceptTime() != null) {
            responseTime = (assignment.getSubmitTime().getTime() - assignment.getAcceptTime().getTime()) / 1000;
        }
    }

}
