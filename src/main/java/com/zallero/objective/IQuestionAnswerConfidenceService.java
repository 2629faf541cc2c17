package com.zallero.objective;

import com.zallero.objective.model.RuleContext;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitQuestion;

import java.util.Set;

/**
 * Sets confidence on forVote from the assignments in matchingAssignments and data read from the
 * rule context. The assignments are passed as a Set, so duplicates collapse.
 */
public interface IQuestionAnswerConfidenceService {
    /**
     * Calculate confidence level for each question answers based on input from context
     * 
     * @param forVote
     * @param iRuleContext
     * @param matchingAssignments
     */
    void updateQuestionConfidence(AwsHitQuestion forVote, RuleContext iRuleContext, Set<AwsHitAssignment> matchingAssignments);
}
