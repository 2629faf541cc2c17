/*
 * Turns a data item's string values into a worker-activity DTO, turns that DTO into an assignment
 * whose attribute map holds the same values under "wa_"-prefixed keys, and applies such attributes
 * to a WorkerActivityLog while adding the changes to a WorkerDayActivity. The usual path is
 * buildWorkerActivty, then buildAssignmentFromDto, then updateWorkerActivityLog, with stringToDate
 * and the numeric parsers doing the conversions. All shared state is static and final: the key
 * names, the logger and one Joda formatter. Bad dates and numbers are logged and treated as
 * absent, so they never stop the other fields.
 */
package com.zallero.objective.util;

import com.zallero.objective.model.CompositeRuleDataItemContext;
import com.zallero.requester.dto.WorkerActivityDTO;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.utils.UUIDUtils;
import com.zallero.worker.model.WorkerActivityLog;
import com.zallero.worker.model.WorkerDayActivity;

import java.util.Date;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerActivityUtils {

    private static final Logger logger = LoggerFactory.getLogger(WorkerActivityUtils.class);

    /**
     * Month/day/year with 24-hour time; no zone is set on the formatter, so Joda parses in the JVM
     * default time zone.
     */
    private static final DateTimeFormatter ASSIGNMENT_TIME_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss");

    /**
     * Every key below uses this prefix, and the same names serve as the default input keys in item
     * values and as the attribute keys in assignments, so renaming one changes both sides.
     */
    private static final String FIELD_PREFIX = "wa_";

    /**
     * Placeholder stored when the item has no worker id under the mapped or default key.
     */
    private static final String WORKER_NATIVE_ID_DEFAULT = "unknownWorkerId";

    private static final String WORKER_NATIVE_ID_FIELD_NAME = FIELD_PREFIX + "worker_native_id";
    private static final String REWARD_FIELD_NAME = FIELD_PREFIX + "reward";
    private static final String SPEND_TIME_FIELD_NAME = FIELD_PREFIX + "spend_time";
    private static final String ACCEPT_TIME_FIELD = FIELD_PREFIX + "accept_time";
    private static final String SUBMIT_TIME_FIELD = FIELD_PREFIX + "submit_time";
    private static final String APPROVAL_TIME_FIELD = FIELD_PREFIX + "approval_time";
    private static final String ANSWERS_TOTAL_FIELD = FIELD_PREFIX + "answers_total";
    private static final String ANSWERS_ACCEPTED_FIELD = FIELD_PREFIX + "answers_accepted";
    private static final String ANSWERS_REJECTED_FIELD = FIELD_PREFIX + "answers_rejected";
    private static final String RIGHT_GOLD_ANSWERS_FIELD = FIELD_PREFIX + "right_gold_answers";
    private static final String WRONG_GOLD_ANSWERS_FIELD = FIELD_PREFIX + "wrong_gold_answers";
    private static final String REWARD_RECEIVED_DATE_FIELD = FIELD_PREFIX + "reward_received_date";
    private static final String LIABILITY_FIELD = FIELD_PREFIX + "liability";
    private static final String BONUS_FIELD = FIELD_PREFIX + "bonus";

    private static final String BONUS_COUNT_FIELD = FIELD_PREFIX + "bonus_count";
    /**
     * These two keys are written into assignment attributes but never read from item values; the
     * DTO builder sets them itself.
     */
    private static final String WORKER_MAJORITY_COUNT = FIELD_PREFIX + "worker_majority_count";
    private static final String TOTAL_MAJORITY_COUNT = FIELD_PREFIX + "total_majority_count";

    /**
     * Each DTO field is a raw string copied through getMappedValue without parsing; missing values
     * stay null except the worker id, which falls back to the placeholder. A new assignment id is
     * generated on each call, so building twice from the same item gives two different ids.
     */
    public static WorkerActivityDTO buildWorkerActivty(CompositeRuleDataItemContext dataItem, Map<String, String> fieldMapping) {
        WorkerActivityDTO activityDto = new WorkerActivityDTO();

        Map<String, String> values = dataItem.getAllItemValues();
        activityDto.setAssignmentId(UUIDUtils.generateUUID());

        String workerNativeId = getMappedValue(values, WORKER_NATIVE_ID_FIELD_NAME, fieldMapping);
        activityDto.setWorkerNativeId(workerNativeId != null ? workerNativeId : WORKER_NATIVE_ID_DEFAULT);

        activityDto.setReward(getMappedValue(values, REWARD_FIELD_NAME, fieldMapping));
        activityDto.setSpendTime(getMappedValue(values, SPEND_TIME_FIELD_NAME, fieldMapping));
        activityDto.setAcceptTime(getMappedValue(values, ACCEPT_TIME_FIELD, fieldMapping));
        activityDto.setSubmitTime(getMappedValue(values, SUBMIT_TIME_FIELD, fieldMapping));
        activityDto.setApprovalTime(getMappedValue(values, APPROVAL_TIME_FIELD, fieldMapping));
        activityDto.setAnswersTotal(getMappedValue(values, ANSWERS_TOTAL_FIELD, fieldMapping));
        activityDto.setAnswersRejected(getMappedValue(values, ANSWERS_REJECTED_FIELD, fieldMapping));
        activityDto.setAnswersAccepted(getMappedValue(values, ANSWERS_ACCEPTED_FIELD, fieldMapping));
        activityDto.setRightGoldAnswers(getMappedValue(values, RIGHT_GOLD_ANSWERS_FIELD, fieldMapping));
        activityDto.setWrongGoldAnswers(getMappedValue(values, WRONG_GOLD_ANSWERS_FIELD, fieldMapping));
        activityDto.setRewardReceivedDate(getMappedValue(values, REWARD_RECEIVED_DATE_FIELD, fieldMapping));
        activityDto.setLiability(getMappedValue(values, LIABILITY_FIELD, fieldMapping));
        activityDto.setBonus(getMappedValue(values, BONUS_FIELD, fieldMapping));

        activityDto.setBonusCount(getMappedValue(values, BONUS_COUNT_FIELD, fieldMapping));
        // Both majority counts are fixed to "1" whatever the item holds, so each built activity
        // counts as one majority vote out of one.
        activityDto.setWorkerMajorityCount("1");
        activityDto.setTotalMajorityCount("1");

        return activityDto;

    }

    /**
     * The mapping replaces the key rather than adding a fallback: with {"wa_reward" -> "price"}
     * only values.get("price") is read, and "wa_reward" is not tried if "price" is missing; with
     * no entry, values.get("wa_reward") is read.
     */
    private static String getMappedValue(Map<String, String> values, String key, Map<String, String> keyMapping) {
        return values.get(keyMapping.containsKey(key) ? keyMapping.get(key) : key);
    }

    /**
     * The assignment and worker ids are copied to the assignment's own fields; the other values go
     * into the attribute map as the original strings.
     */
    public static AwsHitAssignment buildAssignmentFromDto(WorkerActivityDTO activityDto) {
        // One Date is created up front, so any of the three times that is null in the DTO gets the
        // very same instant.
        Date now = new Date();
        AwsHitAssignment awsHitAssignment = new AwsHitAssignment();
        awsHitAssignment.setAssignmentId(activityDto.getAssignmentId());
        awsHitAssignment.setWorkerNativeId(activityDto.getWorkerNativeId());

        // Only a null string falls back to now; a non-null string that does not match the format
        // gives null from stringToDate, and that null is stored.
        awsHitAssignment.setAcceptTime(activityDto.getAcceptTime() != null ? stringToDate(activityDto.getAcceptTime()) : now);
        awsHitAssignment.setSubmitTime(activityDto.getSubmitTime() != null ? stringToDate(activityDto.getSubmitTime()) : now);
        awsHitAssignment.setApprovalTime(activityDto.getApprovalTime() != null ? stringToDate(activityDto.getApprovalTime()) : now);

        // Null DTO values are put into the map as well; the time strings are stored unparsed, next
        // to the Date fields set above.
        awsHitAssignment.getAttributes().put(REWARD_FIELD_NAME, activityDto.getReward());
        awsHitAssignment.getAttributes().put(SPEND_TIME_FIELD_NAME, activityDto.getSpendTime());
        awsHitAssignment.getAttributes().put(ACCEPT_TIME_FIELD, activityDto.getAcceptTime());
        awsHitAssignment.getAttributes().put(SUBMIT_TIME_FIELD, activityDto.getSubmitTime());
        awsHitAssignment.getAttributes().put(APPROVAL_TIME_FIELD, activityDto.getApprovalTime());
        awsHitAssignment.getAttributes().put(ANSWERS_TOTAL_FIELD, activityDto.getAnswersTotal());
        awsHitAssignment.getAttributes().put(ANSWERS_ACCEPTED_FIELD, activityDto.getAnswersAccepted());
        awsHitAssignment.getAttributes().put(ANSWERS_REJECTED_FIELD, activityDto.getAnswersRejected());
        awsHitAssignment.getAttributes().put(RIGHT_GOLD_ANSWERS_FIELD, activityDto.getRightGoldAnswers());
        awsHitAssignment.getAttributes().put(WRONG_GOLD_ANSWERS_FIELD, activityDto.getWrongGoldAnswers());
        awsHitAssignment.getAttributes().put(REWARD_RECEIVED_DATE_FIELD, activityDto.getRewardReceivedDate());
        awsHitAssignment.getAttributes().put(LIABILITY_FIELD, activityDto.getLiability());
        awsHitAssignment.getAttributes().put(BONUS_FIELD, activityDto.getBonus());
        awsHitAssignment.getAttributes().put(BONUS_COUNT_FIELD, activityDto.getBonusCount());
        awsHitAssignment.getAttributes().put(WORKER_MAJORITY_COUNT, activityDto.getWorkerMajorityCount());
        awsHitAssignment.getAttributes().put(TOTAL_MAJORITY_COUNT, activityDto.getTotalMajorityCount());
        return awsHitAssignment;
    }

    /**
     * For each attribute that is present and parses, the log value is overwritten, and for the
     * counted fields the difference new minus old is added to the day activity, so replacing a
     * value does not count it twice. Example: log reward 0.5 and attribute "0.75" give log reward
     * 0.75 and day reward +0.25; applying the same attributes again adds 0. Spend time and the
     * accept, submit and reward-received dates change only the log, and the approval time
     * attribute is not read here.
     */
    public static void updateWorkerActivityLog(WorkerActivityLog wal, WorkerDayActivity wda, AwsHitAssignment assignment) {
        try {
            Map<String, String> attributes = assignment.getAttributes();
            // An empty map leaves both the log and the day activity untouched.
            if(attributes.isEmpty()) {
                return;
            }

            Double newReward = getDoubleValue(attributes, REWARD_FIELD_NAME);
            if(newReward != null) {
                // The old value must be read before the setter runs, or the delta would always be
                // zero.
                double oldReward = wal.getReward();
                wal.setReward(newReward);
                wda.addReward(newReward - oldReward);
            }

            // Spend time replaces the log value only; no day total is adjusted.
            Long newSpendTime = getLongValue(attributes, SPEND_TIME_FIELD_NAME);
            if(newSpendTime != null) {
                wal.setSpendTime(newSpendTime);
            }

            // Null for a missing key and for an unparseable string alike, so a bad date keeps the
            // log's current value.
            Date newAcceptTime = stringToDate(attributes.get(ACCEPT_TIME_FIELD));
            if(newAcceptTime != null) {
                wal.setAcceptTime(newAcceptTime);
            }

            Date newSubmitTime = stringToDate(attributes.get(SUBMIT_TIME_FIELD));
            if(newSubmitTime != null) {
                wal.setSubmitTime(newSubmitTime);
            }

            Integer newAnswersTotal = getIntValue(attributes, ANSWERS_TOTAL_FIELD);
            if(newAnswersTotal != null) {
                int oldAnswersTotal = wal.getAnswersTotal();
                wal.setAnswersTotal(newAnswersTotal);
                wda.addAnswersTotal(newAnswersTotal - oldAnswersTotal);
            }

            Integer newAnswersAccepted = getIntValue(attributes, ANSWERS_ACCEPTED_FIELD);
            if(newAnswersAccepted != null) {
                int oldAnswersAccepted = wal.getAnswersAccepted();
                wal.setAnswersAccepted(newAnswersAccepted);
                wda.addAnswersAccepted(newAnswersAccepted - oldAnswersAccepted);
            }

            Integer newAnswersRejected = getIntValue(attributes, ANSWERS_REJECTED_FIELD);
            if(newAnswersRejected != null) {
                int oldAnswersRejected = wal.getAnswersRejected();
                wal.setAnswersRejected(newAnswersRejected);
                wda.addAnswersRejected(newAnswersRejected - oldAnswersRejected);
            }

            Integer newRightGoldAnswers = getIntValue(attributes, RIGHT_GOLD_ANSWERS_FIELD);
            if(newRightGoldAnswers != null) {
                int oldRightGoldAnswers = wal.getRightGoldAnswers();
                wal.setRightGoldAnswers(newRightGoldAnswers);
                wda.addRightGoldAnswers(newRightGoldAnswers - oldRightGoldAnswers);
            }

            Integer newWrongGoldAnswers = getIntValue(attributes, WRONG_GOLD_ANSWERS_FIELD);
            if(newWrongGoldAnswers != null) {
                int oldWrongGoldAnswers = wal.getWrongGoldAnswers();
                wal.setWrongGoldAnswers(newWrongGoldAnswers);
                wda.addWrongGoldAnswers(newWrongGoldAnswers - oldWrongGoldAnswers);
            }

            Date newRewardReceivedDate = stringToDate(attributes.get(REWARD_RECEIVED_DATE_FIELD));
            if(newRewardReceivedDate != null) {
                wal.setRewardReceivedDate(newRewardReceivedDate);
            }

            Double newLiability = getDoubleValue(attributes, LIABILITY_FIELD);
            if(newLiability != null) {
                double oldLiability = wal.getLiability();
                wal.setLiability(newLiability);
                wda.addLiability(newLiability - oldLiability);
            }

            Double newBonus = getDoubleValue(attributes, BONUS_FIELD);
            if(newBonus != null) {
                double oldBonus = wal.getBonus();
                wal.setBonus(newBonus);
                wda.addBonus(newBonus - oldBonus);
            }

            // Parsed as a long, so a value such as "2.0" fails Long.valueOf, is logged, and leaves
            // the bonus count unchanged.
            Long newBonusCount = getLongValue(attributes, BONUS_COUNT_FIELD);
            if(newBonusCount != null) {
                long oldBonusCount = wal.getBonusCount();
                wal.setBonusCount(newBonusCount);
                wda.addBonusCount(newBonusCount - oldBonusCount);
            }

            Integer newWorkerMajorityCount = getIntValue(attributes, WORKER_MAJORITY_COUNT);
            if(newWorkerMajorityCount != null) {
                int oldWorkerMajorityCount = wal.getWorkerMajorityCount();
                wal.setWorkerMajorityCount(newWorkerMajorityCount);
                wda.addWorkerMajorityCount(newWorkerMajorityCount - oldWorkerMajorityCount);
            }

            Integer newTotalMajorityCount = getIntValue(attributes, TOTAL_MAJORITY_COUNT);
            if(newTotalMajorityCount != null) {
                int oldTotalMajorityCount = wal.getTotalMajorityCount();
                wal.setTotalMajorityCount(newTotalMajorityCount);
                wda.addTotalMajorityCount(newTotalMajorityCount - oldTotalMajorityCount);
            }

        } catch(Exception exc) {
            // An exception stops the remaining fields, but the fields already set on the log and
            // day activity stay changed; nothing is rethrown, so the caller cannot tell a partial
            // update from a full one.
            logger.error("Error during updating WorkerActivityLog #{}", wal.getId(), exc);
        }
    }

    /**
     * Null in gives null out without logging; a string that does not match the format is logged
     * with its stack trace and also gives null, so callers cannot tell the two cases apart.
     */
    public static Date stringToDate(String dateStr) {
        if(dateStr == null) {
            return null;
        } 

        try {
            DateTime dateTime = ASSIGNMENT_TIME_FORMAT.parseDateTime(dateStr);
            return dateTime.toDate();
        } catch (Exception e) {
            logger.error("Eror during converting date string {}", dateStr, e);
            return null;
        }
    }

    /**
     * Returns null for a missing key or a value Double.valueOf rejects; Double.valueOf trims
     * surrounding whitespace and accepts forms like "1.5" or "1e3". Failures are logged without
     * the exception.
     */
    private static Double getDoubleValue(Map<String, String> attr, String key) {
        String value = attr.get(key);
        if(value == null) {
            return null;
        }
        try {
            return Double.valueOf(value);
        } catch(Exception exc) {
            logger.error(String.format("Error during conversion attribue %s value '%s' to Double", key, value));
            return null;
        }
    }

    /**
     * Long.valueOf accepts only an optional sign and digits, so "2.0" or " 2" gives null and the
     * caller skips the field.
     */
    private static Long getLongValue(Map<String, String> attr, String key) {
        String value = attr.get(key);
        if(value == null) {
            return null;
        }
        try {
            return Long.valueOf(value);
        } catch(Exception exc) {
            logger.error(String.format("Error during conversion attribue %s value '%s' to Long", key, value));
            return null;
        }
    }

    /**
     * Same contract as the other parsers; a value above 2147483647 or with a decimal point gives
     * null, and the field keeps its current value.
     */
    private static Integer getIntValue(Map<String, String> attr, String key) {
        String value = attr.get(key);
        if(value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch(Exception exc) {
            logger.error(String.format("Error during conversion attribue %s value '%s' to Integer", key, value));
            return null;
        }
    }
}
