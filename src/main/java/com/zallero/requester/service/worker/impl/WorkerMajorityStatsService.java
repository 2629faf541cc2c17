/*
 * Computes counts that compare one worker assignment with the approved and gold answers of a
 * single hit question. There are three counts: the number of matches, a recall total taken from
 * the approved-answer map alone, and an accuracy-based total built from the question items. Worker
 * answers come from AnswerUtils indexes keyed by form input name, with multivalue answers split
 * into separate values. Matching uses the IAnswerComparator that the registry gives for each
 * field. Apart from the logger the class keeps no state between calls.
 */
package com.zallero.requester.service.worker.impl;

import com.zallero.objective.IAnswerComparator;
import com.zallero.objective.model.IComparatorRegistry;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AnswerValueType;
import com.zallero.requester.util.AnswerUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * This service is responsible for calculating majority totals for worker's hits.
 */
@Service
public class WorkerMajorityStatsService {
    private static final Logger logger = LoggerFactory.getLogger(WorkerMajorityStatsService.class);

    /**
     * Sums, over each field of the approved-and-gold map, how many approved answers the worker
     * matched. A single-value field with a correct flag is decided by that flag alone and adds at
     * most 1. Any other field adds one for each approved answer that some worker value compares
     * equal to: approved {a,b} against worker {a,c} adds 1. A field the worker left unanswered
     * adds 0.
     */
    public int calculateMatchedMajorityAnswerCount(AwsHitAssignment assignment, AwsHitQuestion question, IComparatorRegistry comparatorRegistry) {
        int workerMajorityCount = 0;

        // inputNameIndex holds one answer object per input, which carries the correct flag.
        // answerIndex holds the split worker values used for comparison.
        Map<String, AwsHitAssignmentAnswer> inputNameIndex = AnswerUtils.indexCheckableAnswerByInputName(assignment);
        Map<String, Collection<String>> answerIndex = AnswerUtils.indexCheckableAnswersByInputNameAndSplitMultivalue(assignment);
        // Multivalue inputs are always scored by comparison, never by the correct flag, so each of
        // their approved values can count separately.
        Set<String> multiValueAnswerNames = AnswerUtils.filterAnswerNamesByValueType(assignment, AnswerValueType.MULTIVALUE);

        Map<String, List<String>> approvedAnswers =  question.getApprovedAndGoldAnswersMap();
        for (Map.Entry<String, List<String>> entry : approvedAnswers.entrySet()) {
            String fieldName = entry.getKey();
            List<String> answers = entry.getValue();
            IAnswerComparator comparator = comparatorRegistry.getAnswerComparator(fieldName);
            Collection<String> workerAnswers = answerIndex.get(fieldName);
            //worker's answer for this input, may carry a correct marker
            AwsHitAssignmentAnswer assignmentAnswer = inputNameIndex.get(fieldName);
            // A null correct flag counts as unset, and the field falls back to comparison.
            boolean correctFlagSet = assignmentAnswer != null && assignmentAnswer.getCorrect() != null;
            boolean correctFlagUsableForMajority = !multiValueAnswerNames.contains(fieldName) && correctFlagSet;
            int matchedAnswers = 0;
            if (correctFlagUsableForMajority) {
                // A false flag adds 0 without running the comparator, even if the worker text
                // equals an approved answer.
                if (assignmentAnswer.getCorrect()) {
                    matchedAnswers++;
                }
            } else if (workerAnswers != null) {
                //each approved answer counts once if any worker answer matches it
                for (String approvedAnswer : answers) {
                    // The break stops after the first matching worker value, so duplicate worker
                    // values cannot count one approved answer twice. One worker value may still
                    // match, and count for, several approved answers.
                    for (String workerAtomicAnswer :  workerAnswers) {
                        // Here the approved answer is passed before the worker answer; the helper
                        // below passes them the other way round.
                        if (comparator.compare(fieldName, approvedAnswer, workerAtomicAnswer) == 0) {
                            matchedAnswers++;
                            break;
                        }
                    }
                }
            }
            logger.trace("Matched answers {} for input {}", matchedAnswers, fieldName);
            workerMajorityCount += matchedAnswers;
        }
        logger.debug("Matched answers total for assignment {} : {}", assignment.getAssignmentId(), workerMajorityCount);

        return workerMajorityCount;
    }


    /**
     * Calculates majority count. 1 answer item == 1 pts
     * @param question question object with answers and approved answers
     * @return count of approved and gold answers
     */
    public int calculateTotalRecallAnswerCount(AwsHitAssignment assignment, AwsHitQuestion question) {
        int totalMajorityCount = 0;
        Map<String, List<String>> approvedAnswers =  question.getApprovedAndGoldAnswersMap();
        // Adds up the sizes of the approved lists, so fields {a,b} and {c} give 3. Worker answers
        // are never read, and duplicates within a list each count.
        for (List<String> answer : approvedAnswers.values()) {
            totalMajorityCount += answer.size();
        }
        return  totalMajorityCount;
    }

    /**
     * Adds a denominator for each question item that is checked. An item adds 1 when it has no
     * approved answers, and 1 when it is single-value. A multivalue item adds its approved count
     * plus the number of worker values that match none of them: approved {a,b} with worker {a,c,d}
     * adds 2+2=4.
     */
    public int calculateAccuracyBasedTotal(AwsHitAssignment assignment, AwsHitQuestion question, IComparatorRegistry comparatorRegistry) {
        Map<String, Collection<String>> answerIndex = AnswerUtils.indexCheckableAnswersByInputNameAndSplitMultivalue(assignment);
        List<AwsHitQuestionItem> questionItems = question.getQuestionItems();
        int totalMajorityCount = 0;
        // The set of multivalue codes comes from the run's question definition, not from the
        // assignment's answer types as in the matched count.
        Run run = assignment.getAwsHit().getRun();
        List<Answer> answers = run.getQuestion().getAnswers();
        Set<String> multivalueAnswerCodes = new HashSet<>();
        for (Answer answer : answers) {
            if (answer.getAnswerTypeObject().isMultivalue()) {
                multivalueAnswerCodes.add(answer.getAnswerCode());
            }
        }
        for (AwsHitQuestionItem questionItem : questionItems) {
            if (!questionItem.isToCheckAnswer()) {
                continue;
            }
            String inputName = questionItem.getFormInputName();
            Collection<String> workerAnswers = answerIndex.get(inputName);
            List<AwsHitQuestionAnswerItem> answerItems = questionItem.getAnswerItems();
            List<String> approvedAnswers = new ArrayList<>();
            for (AwsHitQuestionAnswerItem answerItem : answerItems) {
                // Only answer items with a true status go into this item's approved list.
                if (answerItem.getStatus()) {
                    approvedAnswers.add(answerItem.getFormInputValue());
                }
            }
            int delta;
            if (approvedAnswers.isEmpty()) {
                //still can be matched
                delta = 1;
                logger.trace("There is no majority for {}, so total increased by 1", inputName);
            } else if (multivalueAnswerCodes.contains(AnswerUtils.extractAnswerCode(inputName))) {
                if (workerAnswers != null && !workerAnswers.isEmpty()) {
                    //worker answers matching no approved answer add to the total
                    List<String> notProcessedWorkerAnswers = getWorkerAnswersNotPresentedInMajority(workerAnswers, approvedAnswers, comparatorRegistry, inputName);
                    logger.trace("Majority total increased by {}+{} for single answer {}", approvedAnswers.size(), notProcessedWorkerAnswers.size(), inputName);
                    delta = approvedAnswers.size() + notProcessedWorkerAnswers.size();
                } else {
                    logger.trace("Total for empty answer with found majority : {}", approvedAnswers.size() + 1);
                    // A multivalue field the worker left empty still adds one slot beyond the
                    // approved answers: approved {a,b} adds 3.
                    delta = approvedAnswers.size() + 1;
                }
            } else {
                // A single-value field adds 1 however many approved answers it has.
                delta = 1;
            }
            totalMajorityCount += delta;
        }
        logger.debug("Answers total for assignment {} : {}", assignment.getAssignmentId(), totalMajorityCount);
        return  totalMajorityCount;
    }

    /**
     * Filter worker's answers and return those not matching any approved answer
     * @param workerAnswers list of worker's answers
     * @param approvedAnswers list of approved answers
     * @return sorted list of worker's answers not matched by any approved answer
     */
    private List<String> getWorkerAnswersNotPresentedInMajority(Collection<String> workerAnswers, List<String> approvedAnswers, IComparatorRegistry comparatorRegistry, String inputName) {
        // Returns a sorted copy of the worker values with every value removed that the input's
        // comparator equates with some approved answer. Each worker value can be removed only
        // once, while one approved answer can remove several worker values. For example, approved
        // {a} and worker {c,a,b} leave [b, c].
        IAnswerComparator comparator = comparatorRegistry.getAnswerComparator(inputName);
        List<String> notProcessedWorkerAnswers = new ArrayList<>(workerAnswers);
        // Sorting puts the result in natural String order, whatever order the incoming collection
        // had.
        Collections.sort(notProcessedWorkerAnswers);
        Multimap<String, String> multimap = ArrayListMultimap.create();
        for (String approvedAnswer : approvedAnswers) {
            Iterator<String> workerAnswerIter = notProcessedWorkerAnswers.iterator();
            while(workerAnswerIter.hasNext()){
                String workerAnswer = workerAnswerIter.next();
                if (comparator.compare(inputName, workerAnswer, approvedAnswer) == 0) {
                    // Removing through the iterator keeps the loop valid; removing from the list
                    // directly would throw ConcurrentModificationException.
                    workerAnswerIter.remove();
                    multimap.put(approvedAnswer, workerAnswer);
                }
            }
        }
        return notProcessedWorkerAnswers;
    }
}
