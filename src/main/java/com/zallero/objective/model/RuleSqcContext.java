/*
 * Turns majority and gold results into statistical quality control (SQC) bookkeeping for worker
 * assignments, using an injected ISqcService as the store. isNeedInspect asks the service whether
 * a worker's next result needs inspecting, then tags the assignment CHECK_WAITING or AUTO_APPROVE.
 * inspectAllHitAssignments later scores each approved or rejected assignment, reports the outcome
 * per answer or per assignment, and writes a correctness ratio and a final check status onto the
 * assignment. Workers are keyed by worker id plus campaign UUID.
 */
package com.zallero.objective.model;

import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.model.enums.SqcCheckingStatus;
import com.zallero.requester.service.sqc.ISqcService;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleSqcContext {
    public static final String EXECUTOR_TYPE = "AR";
    public static final String SOURCE_ID = "local";
    private static final Logger logger = LoggerFactory.getLogger(RuleSqcContext.class);

    /**
     * isApprovedBySqc reads approvedBySqc, which reflects only the most recent isNeedInspect call,
     * so read it right after that call.
     */
    private ISqcService sqcService;
    private boolean approvedBySqc;
    /**
     * When false, each checked answer is reported separately; when true, one all-correct-or-not
     * result is reported per assignment.
     */
    private boolean calculateResultForAssignment = false;

    public RuleSqcContext(ISqcService sqcService) {
        this.sqcService = sqcService;
    }

    public void inspectAllHitAssignments(RuleContext ruleContext) {
        // Nothing is scored or reported when the majority set is empty.
        Set<String> majority = ruleContext.majorityWithSqc();
        if (!majority.isEmpty()) {
            for (RuleAssigmentContext item : ruleContext.getAssignments()) {
                AwsHitAssignment assignment = item.getAssignment();
                if ((AwsHitAssignmentProcessingStatus.APPROVED == assignment.getStatus())
                        || (AwsHitAssignmentProcessingStatus.REJECTED == assignment.getStatus())) {
                    // Captured before updateAssignmentSqcResults changes the status, so the
                    // per-assignment report below still filters on the status the assignment had
                    // going in.
                    SqcCheckingStatus sqcCheckStatus = assignment.getSqcCheckStatus();

                    int totalAnswers = 0;
                    int correctAnswers = 0;
                    for (AwsHitAssignmentAnswer answer : assignment.getAnswersToCheck()) {

                        totalAnswers++;
                        if (answer.getCorrect()) {
                            correctAnswers++;
                        }
                        if (!calculateResultForAssignment) {
                            logger.debug("addContinuousInspectionResult for executorId= {}, value={}",
                                    getExecutorId(item),
                                    answer.getCorrect());
                            // The TARGET_QUALITY property must hold an Integer, because it is cast
                            // and unboxed to int.
                            addContinuousInspectionResult(item,
                                    (Integer) ruleContext.getProperties().get("TARGET_QUALITY"),
                                    answer.getCorrect(),
                                    sqcCheckStatus);
                        }
                    }

                    // Throws ArithmeticException when the assignment has no answers to check,
                    // which stops the rest of the loop.
                    updateAssignmentSqcResults(assignment, sqcCheckStatus, totalAnswers, correctAnswers);

                    if (calculateResultForAssignment) {
                        // For example, 3 of 4 correct reports false, and 4 of 4 reports true.
                        boolean allAnswersCorrect = correctAnswers == totalAnswers;
                        logger.debug("addContinuousInspectionResult for executorId= {}, value={}",
                                getExecutorId(item),
                                allAnswersCorrect);
                        addContinuousInspectionResult(item,
                                (Integer) ruleContext.getProperties().get("TARGET_QUALITY"),
                                allAnswersCorrect,
                                sqcCheckStatus);
                    }
                }

            }
        }
    }

    public boolean isNeedInspect(RuleAssigmentContext item, int targetQuality) {
        AwsHitAssignment assignment = item.getAssignment();
        Run run = assignment.getAwsHit().getRun();

        String executorId = getExecutorId(item);
        String runTitle = run.getTitle();
        boolean needInspectNextResult = sqcService.isNeedInspectNextResult(SOURCE_ID,
                executorId,
                EXECUTOR_TYPE,
                runTitle,
                targetQuality);

        // set status for worker's assignment
        if (needInspectNextResult) {
            assignment.setSqcCheckStatus(SqcCheckingStatus.CHECK_WAITING);
        } else {
            assignment.setSqcCheckStatus(SqcCheckingStatus.AUTO_APPROVE);
        }

        // Holds the inverse of the service's answer: not needing inspection means the result
        // counts as auto-approved.
        approvedBySqc = !needInspectNextResult;
        return needInspectNextResult;
    }

    /**
     * Just delegate operation to SQC
     */
    public int getContinuousFailedCount(RuleAssigmentContext item) {
        return this.sqcService.getContinuousFailedCount(RuleSqcContext.SOURCE_ID,
                getExecutorId(item));
    }

    public void addContinuousInspectionResult(RuleAssigmentContext item,
            int targetQuality,
            boolean correct,
            SqcCheckingStatus sqcCheckStatus) {
        double inspectionResult = correct ? 1.0 : 0.0;
        Run run = item.getAssignment().getAwsHit().getRun();

        // Results are sent only for assignments waiting on a check, or for correct answers with no
        // status yet. AUTO_APPROVE assignments and incorrect answers with a null status are never
        // reported.
        if (SqcCheckingStatus.CHECK_WAITING == sqcCheckStatus || (correct && sqcCheckStatus == null)) {
            sqcService.addInspectionResult(RuleSqcContext.SOURCE_ID,
                    getExecutorId(item),
                    RuleSqcContext.EXECUTOR_TYPE,
                    run.getTitle(),
                    inspectionResult,
                    targetQuality);
        }
    }

    public boolean isApprovedBySqc() {
        return approvedBySqc;
    }

    public void setCalculateResultForAssignment(boolean value) {
        this.calculateResultForAssignment = value;
    }

    private void updateAssignmentSqcResults(AwsHitAssignment assignment,
            SqcCheckingStatus sqcCheckStatus,
            int totalAnswers,
            int correctAnswers) {
        if (totalAnswers == 0) {
            throw new ArithmeticException(String.format("Can't update assignment %s because total answers number is %d",
                    assignment.getId(),
                    totalAnswers));
        }

        // For example, 3 correct out of 4 stores 0.75.
        assignment.setSqcCheckStatusResult((double) correctAnswers / totalAnswers);

        // With a null status and no correct answers the status stays null. Statuses other than
        // null and CHECK_WAITING, such as AUTO_APPROVE, are left unchanged.
        if ((sqcCheckStatus == null) && (correctAnswers > 0)) {
            assignment.setSqcCheckStatus(SqcCheckingStatus.CHECKED_BY_MAJORITY);
        } else if (sqcCheckStatus == SqcCheckingStatus.CHECK_WAITING) {
            if (totalAnswers == correctAnswers) {
                assignment.setSqcCheckStatus(SqcCheckingStatus.CHECKED_SUCCESS);
            } else {
                assignment.setSqcCheckStatus(SqcCheckingStatus.CHECKED_FAILED);
            }
        }
    }

    private String getExecutorId(RuleAssigmentContext item) {
        AwsHitAssignment assignment = item.getAssignment();
        Long workerId = item.getWorker().getId();
        Run run = assignment.getAwsHit().getRun();
        // add campaignId to executorId to avoid mixing statistic between different campaigns
        String executorId = workerId + ":" + run.getActiveCampaign().getUuid();
        return executorId;
    }
}
