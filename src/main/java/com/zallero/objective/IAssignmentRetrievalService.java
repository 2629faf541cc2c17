package com.zallero.objective;

import com.zallero.account.model.License;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Question;

import java.util.List;

/**
 * Envision Interface to manage run assignment loading.
 * 
 */
public interface IAssignmentRetrievalService {

    /**
     * @param license
     *                - license used to define resource limits and access.
     * @param runId
     *                - run to load assignments for
     * @param transientAssignments
     *                - assignment to save unsynchronized as transient objects
     */
    void saveNewTransientAssignments(Long runId, License license, List<AwsHitAssignment> transientAssignments);

    /**
     * Mass update existing assignments
     * 
     * @param id
     * @param status
     * @param ids
     */
    void updateExistingAssignments(Long id, String status, List<String> ids);

    /**
     * Mass update existing assignments approved, rejected based on Hit Id
     * 
     * @param hitId
     * @param transientAssignments
     * 
     */
    void updateAwsHitAssignmentsForStop(String hitId, List<AwsHitAssignment> transientAssignments);

    /**
     * Save HIT assignment
     * 
     * @param task
     * @param transientAssignment
     */
    AwsHitAssignment saveHitAssignment(EndpointTask task,
            AwsHitAssignment transientAssignment);

    /**
     * Declared without a doc comment. It takes a per-HIT reward, a currency code, the number of
     * active HITs and the number of active assignments, and returns the liability as a double.
     * Currency is only a String here, so implementations must agree on its format. The count types
     * also differ: long for HITs, int for assignments.
     */
    double calculateLiability(double rewardPerHit, String currency, long activeHits,
            int activeAssignment);

    /**
     * Preinit answer's input fields and map from answer's xml
     * 
     * @param questionAnswers
     * @param question
     */
    void initAssignmentAnswersInputsAndValues(
            List<AwsHitAssignmentAnswer> questionAnswers, Question question);
}
