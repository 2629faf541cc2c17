/*
 * Turns the related-assignment decisions collected in a composite rule context into approve and
 * reject calls. processRelatedAssignments groups the decisions by the assignment id found in each
 * item's values. For each id it builds one message through buildMessage, which either wraps the
 * rule's own feedback in an ad hoc template or falls back to the question's accept or reject
 * template. The approve map is handled first, then the reject map. Each handler loads the
 * assignments by id, sends each one to the streaming service on its own with its sandbox flag, and
 * then refreshes the reviewing state of its HIT.
 */
package com.zallero.objective.impl;

import com.zallero.objective.IHitApplicationService;
import com.zallero.objective.model.CompositeRuleContext;
import com.zallero.objective.model.CompositeRuleDataItemContext;
import com.zallero.objective.model.RuleAssingmentDecision;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Template;
import com.zallero.requester.service.mes.IMultipleEndpointStreamingService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.requester.util.AnswerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RelatedAssignmentsProcessor {

    private static final Logger                   logger = LoggerFactory.getLogger(RelatedAssignmentsProcessor.class);

    @Autowired
    private ITaskAssignmentService                taskAssignmentService;

    @Autowired
    private IMultipleEndpointStreamingService     multipleEndpointStreamingService;

    @Autowired
    private IHitApplicationService                hitApplicationService;

    @Autowired
    private TemplateProcessor                     templateProcessor;

    /**
     * Approves or rejects all assignments marked in rules as related to current assignment
     * 
     * @param compositeRuleContext
     */
    public void processRelatedAssignments(CompositeRuleContext compositeRuleContext) {

        // An empty list ends processing before any map is built or any lookup is made.
        List<RuleAssingmentDecision> relatedAssignmetDecisions = compositeRuleContext.getRelatedAssignmetDecisions();
        if (relatedAssignmetDecisions.isEmpty()) {
            return;
        }

        Map<Long, String> approveMap = new HashMap<>();
        Map<Long, String> rejectMap = new HashMap<>();

        // Decisions whose item lacks the _sys_assignment_id value are skipped. For the same id, a
        // later decision replaces an earlier decision's message in the same map, and an id that
        // has decisions of both kinds ends up in both maps.
        for (RuleAssingmentDecision decision : relatedAssignmetDecisions) {
            CompositeRuleDataItemContext item = decision.getItem();
            if (item.getAllItemValues().containsKey("_sys_assignment_id")) {
                // Long.valueOf throws NumberFormatException on a non-numeric id; nothing here
                // catches it, so the whole method stops before anything is sent.
                long assignmentId = Long.valueOf(item.getAllItemValues().get("_sys_assignment_id"));
                if (decision.isApprove()) {
                    approveMap.put(assignmentId, buildMessage(decision, assignmentId));
                } else {
                    rejectMap.put(assignmentId, buildMessage(decision, assignmentId));
                }
            }
        }

        // Approvals are sent before rejections.
        approveAssignments(approveMap);

        rejectAssignments(rejectMap);

    }

    /**
     * Sends message to MES to approve passed assignments
     * 
     * @param approveAssignments
     */
    private void approveAssignments(Map<Long, String> approveAssignments) {
        if (!approveAssignments.isEmpty()) {

            // Only assignments that findByIds returns are processed; ids with no matching row are
            // passed over without a log entry.
            List<AwsHitAssignment> approved = taskAssignmentService.findByIds(approveAssignments.keySet());

            for (AwsHitAssignment assignment : approved) {
                // Each assignment is sent in its own one-entry map inside its own try, so a
                // failure is logged and the loop moves on to the next assignment.
                try {
                    Map<AwsHitAssignment, String> approvedAssignment = new HashMap<>();
                    // The feedback can be null when buildMessage found no template or the template
                    // failed to render.
                    String feedback = approveAssignments.get(assignment.getId());
                    approvedAssignment.put(assignment, feedback);

                    // The sandbox flag comes from the endpoint task of the assignment's HIT, so
                    // each assignment is sent with the flag of its own task.
                    Boolean sandbox = assignment.getAwsHit().getEndpointTask().isSandboxInd();
                    multipleEndpointStreamingService.approveAssignments(approvedAssignment, sandbox);
                    // The HIT update runs only after the streaming call has returned without an
                    // exception.
                    hitApplicationService.updateReviewingAssignmentHit(assignment.getAwsHit());
                } catch (Exception exc) {
                    logger.error("Error during approving assignment " + assignment.getAssignmentId(), exc);
                }
            }
        }
    }

    /**
     * Sends message to MES to reject passed assignments
     * 
     * @param rejectAssignments
     */
    private void rejectAssignments(Map<Long, String> rejectAssignments) {
        if (!rejectAssignments.isEmpty()) {
            List<AwsHitAssignment> rejected = taskAssignmentService.findByIds(rejectAssignments.keySet());

            // Works like the approval loop: one map per assignment, and errors are logged per
            // assignment without stopping the rest.
            for (AwsHitAssignment assignment : rejected) {
                try {
                    Map<AwsHitAssignment, String> assignmentFeedbackMap = new HashMap<>();
                    assignmentFeedbackMap.put(assignment, rejectAssignments.get(assignment.getId()));

                    Boolean sandbox = assignment.getAwsHit().getEndpointTask().isSandboxInd();
                    multipleEndpointStreamingService.rejectAssignments(assignmentFeedbackMap, sandbox);
                    hitApplicationService.updateReviewingAssignmentHit(assignment.getAwsHit());
                } catch (Exception exc) {
                    logger.error("Error during rejecting assignment " + assignment.getAssignmentId(), exc);
                }
            }
        }
    }

    /**
     * Builds message content based on template or feedback from rule content
     * 
     * @param decision
     * @param assignmentId
     * @return
     */
    private String buildMessage(RuleAssingmentDecision decision, long assignmentId) {
        String message = null;
        Template template = null;
        // Non-blank rule feedback wins: it becomes the content of a template built on the spot and
        // named after the decision kind.
        if (StringUtils.isNotBlank(decision.getFeedback())) {
            template = new Template();
            template.setContent(decision.getFeedback());
            template.setName(decision.isApprove() ? "Task approved" : "Task Rejected");
        } else {
            // Without feedback, the assignment is loaded again by id to reach its question. The
            // chosen template may be null, and then the method returns null.
            AwsHitAssignment assignment = taskAssignmentService.getById(assignmentId);
            Question question = assignment.getAwsHit().getRun().getQuestion();

            template = decision.isApprove() ? question.getAcceptTemplate() : question.getRejectTemplate();
        }
        if (template != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            // Templates see the item's values under the key data, with answer suffixes stripped
            // from the keys.
            params.put("data", removeToCheckSuffixes(decision.getItem().getAllValues()));
            try {
                // A rendering failure is logged and leaves the message null, so the decision is
                // still sent, just without a message.
                message = templateProcessor.process(template, params);
            } catch (Exception exc) {
                String errorMessage = "Error during building " + (decision.isApprove() ? "accept" : "reject")
                        + " message";
                logger.error(errorMessage, exc);
            }
        }
        return message;
    }

    /**
     * Removed special fields (containing TO_CHECK_SUFFIX ) in data context to avoid misinterpretation of this fields
     * in the content of message
     * 
     * @param allValues
     * @return
     */
    private Map<String, String> removeToCheckSuffixes(Map<String, String> allValues) {
        // Works on a copy so the item's own map is left untouched, and loops over the original's
        // keys so the copy can be changed during the loop.
        Map<String, String> valuesWithouSuffix = new HashMap<String, String>(allValues);
        for (String key : allValues.keySet()) {
            if (AnswerUtils.endsWithSuffix(key)) {
                // A key ending in the answer suffix is moved to its stripped name: a suffixed key
                // holding v becomes the bare key holding v. If the bare key already existed, the
                // suffixed value overwrites it.
                valuesWithouSuffix.put(AnswerUtils.removeAnswerSuffix(key), valuesWithouSuffix.remove(key));
            }
        }
        return valuesWithouSuffix;
    }

}
