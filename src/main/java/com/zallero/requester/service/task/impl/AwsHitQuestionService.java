/*
 * Transactional service for AwsHitQuestion records, with read-only lookups by item, run and hit
 * plus an update that recomputes per-worker accuracies for each answer of a hit. The per-hit
 * lookups build maps keyed by hit id from repository pairs and return an empty map when no ids are
 * given. updateHitQuestionsItems first takes a reference date from the hit's assignments through
 * getRuleProcessingDate, then for every answer asks IWorkerService for each worker's accuracy,
 * writes the values back into the JSON answers and saves each question.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionAnswerItem;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.model.Question;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.task.IAwsHitQuestionService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.dorsadex.repository.task.IAwsHitQuestionRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AwsHitQuestionService extends BaseService<AwsHitQuestion, Long> implements IAwsHitQuestionService {

    @Autowired
    private IWorkerService workerService;

    @Autowired
    private IQuestionService questionService;

    @Autowired
    private IAwsHitQuestionRepository repository;


    @Transactional(readOnly = true)
    @Override
    public List<AwsHitQuestion> findByItemId(Long itemId) {
        return repository.findByProperty("itemId", itemId);
    }

    @Transactional(readOnly = true)
    @Override
    public List<AwsHitQuestion> findByItemIds(Set<Long> itemIds) {
        return repository.findByProperty("itemId", itemIds);
    }

    @Transactional(readOnly = true)
    @Override
    public Map<Long, Set<Long>> getHitQuestionIds(Set<Long> hitIds) {
        final Map<Long, Set<Long>> result = new HashMap<>();
        if (CollectionUtils.isEmpty(hitIds)) {
            return result;
        }
        // Each pair is (hit id, question id); several pairs for one hit collect into a single set,
        // and a repeated question id is stored once.
        final List<Pair<Long, Long>> hitQuestionMap = repository.getHitQuestionMap(hitIds);
        for (Pair<Long, Long> hitQuestion : hitQuestionMap) {
            final Long hitId = hitQuestion.getKey();
            final Long questionId = hitQuestion.getValue();
            Set<Long> questionIds = result.get(hitId);
            if (questionIds == null) {
                questionIds = new HashSet<>();
                result.put(hitId, questionIds);
            }
            questionIds.add(questionId);
        }
        return result;
    }

    @Transactional(readOnly = true)
    @Override
    public Map<Long, List<AwsHitQuestionItem>> getHitQuestionAnswers(Set<Long> hitIds) {
        final Map<Long, List<AwsHitQuestionItem>> result = new HashMap<>();
        if (CollectionUtils.isEmpty(hitIds)) {
            return result;
        }
        // Each pair holds a hit id and that hit's answers as JSON, parsed through a throwaway
        // AwsHitQuestion; if a hit appears in more than one pair, the later list replaces the
        // earlier one.
        final List<Pair<Long, String>> hitQuestionMap = repository.getHitQuestionAnswersMap(hitIds);
        for (Pair<Long, String> hitQuestion : hitQuestionMap) {
            final Long hitId = hitQuestion.getKey();
            final String jsonAnswers = hitQuestion.getValue();
            final AwsHitQuestion ahq = new AwsHitQuestion();
            ahq.setJsonAnswers(jsonAnswers);
            ahq.getQuestionItems();
            result.put(hitId, ahq.getQuestionItems());
        }
        return result;
    }

    @Override
    public AwsHit updateHitQuestionsItems(AwsHit hit) {
        // Computed once, so every worker accuracy for this hit is evaluated against the same date.
        Date processingDate = getRuleProcessingDate(hit);
        for (AwsHitQuestion hitQuestion : hit.getAwsHitQuestions()) {
            // The lookup depends only on the hit's UUID, so every question of the hit uses the
            // same Question and its work setting.
            Question question = questionService.getByHitUUID(hit.getUuid());
            for (AwsHitQuestionItem questionItem : hitQuestion.getQuestionItems()) {
                for (AwsHitQuestionAnswerItem answerItem : questionItem.getAnswerItems()) {
                    final Map<String, Double> accuracies = new HashMap<>();
                    // The answer code is taken from the item's form input name, so all workers on
                    // one answer item are scored against the same code.
                    String answerCode = AnswerUtils.extractAnswerCode(questionItem.getFormInputName(), question);
                    for (String workerNativeId : answerItem.getWorkerNativeIds()) {
                        // A worker listed twice on one answer is computed twice and keeps a single
                        // map entry.
                        Double accuracy = workerService.calculateWorkerAccuracyForAssignment(answerCode, workerNativeId, question.getWorkSetting().getId(), processingDate);
                        accuracies.put(workerNativeId, accuracy);
                    }
                    // Replaces any earlier accuracies on this answer with the fresh map.
                    answerItem.setWorkerAccuracies(accuracies);
                }
            }
            // Items were edited in memory, so they are written back into the JSON answers before
            // the save.
            hitQuestion.updateJsonAnswersFromItems();
            save(hitQuestion);
        }
        return hit;
    }

    /**
     * Returns the latest approval or rejection time over all assignments, counting an assignment
     * with neither as the current time, and null when the hit has no assignments. Example: one
     * assignment approved at 10:00 and rejected at 11:00 contributes 11:00, and a second with no
     * times contributes now, so the result is now.
     */
    private Date getRuleProcessingDate(AwsHit hit) {
        Date result = null;
        for (AwsHitAssignment assignment : hit.getAwsHitAssignments()) {
            Date accepted = assignment.getApprovalTime();
            Date rejected = assignment.getRejectionTime();
            Date currentMax;
            if (accepted != null && rejected != null) {
                currentMax = accepted.after(rejected)
                        ? accepted : rejected;
            } else {
                currentMax = accepted != null
                        ? accepted : (rejected != null
                        ? rejected : Calendar.getInstance().getTime());
            }
            result = result == null ? currentMax
                    : (currentMax.after(result) ? currentMax : result);
        }
        return result;
    }

    @Override
    protected IGenericRepository<AwsHitQuestion, Long> getRepository() {
        return repository;
    }

    @Override
    public List<Long> getByRunId(Long runId) {
        // Returns matching ids only, not loaded entities.
        return repository.findIdsByProperty("runId", runId);
    }

    @Override
    public List<AwsHitQuestion> loadHitQuestionData(List<Long> questionIds) {
        return repository.loadHitQuestionData(questionIds);
    }
}
