/*
 * Reads and interprets worker answers to HIT assignments. It looks up answers by assignment id,
 * decides whether an answer belongs to an address question, rewrites a '|'-separated address into
 * one comma-separated line, and passes worker accuracy and answer count queries on to the
 * repository. Most reads are read-only transactions, and the address check runs in its own new
 * one.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.requester.dto.preview.AnswerValueDTO;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignmentAnswer;
import com.zallero.requester.model.AwsHitAssignmentAnswerMeta;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.enums.AwsHitAssignmentProcessingStatus;
import com.zallero.requester.service.answer.IAnswerService;
import com.zallero.requester.service.task.ITaskAssignmentAnswerService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.worker.model.WorkerCorrectnessStatistics;
import com.zallero.dorsadex.repository.task.ITaskAssignmentAnswerRepository;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskAssignmentAnswerService implements ITaskAssignmentAnswerService {

    private static final int OLD_ADDRESS_PART_NUMBER = 4;
    private static final int COUNTRY_CODE_INDEX = 1;

    @Autowired
    private ITaskAssignmentAnswerRepository repository;

    @Autowired
    private IAnswerService answerService;

    @Override
    @Transactional(readOnly = true)
    public List<AwsHitAssignmentAnswer> getByAssignmentId(String assignmentId) {
        // Matches on the assignment id reached through the answer's assignment, so every answer
        // from that assignment is returned.
        return repository.findByProperty(AwsHitAssignmentAnswerMeta.awsHitAssignment().assignmentId(), assignmentId);
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public boolean isAddressAnswer(AwsHitAssignmentAnswer assignmentAnswer, AwsHit hit) {
        // The answer code comes from the form input name, and it is used to find the matching
        // answers of the run's question.
        String answerCode = AnswerUtils.extractAnswerCode(assignmentAnswer.getFormInputName());
        List<Answer> answers = findAnswerByCode(hit, answerCode);
        // findAnswerByCode returns null when the run has no question, and this check treats that
        // the same as an empty list.
        if (CollectionUtils.isEmpty(answers)) {
            return false;
        }
        for (Answer answer : answers) {
            // One ADDRESS-typed answer among several with the same code is enough to return true.
            // Null entries are skipped.
            if (answer != null && AnswerTypeEnum.ADDRESS.toString().equals(answer.getAnswerTypeCode())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AnswerValueDTO createAddressValueAnswer(String formInputValue, AwsHitAssignmentProcessingStatus status) {
        String singleLineAddress = extractSingleLineAddress(formInputValue);
        // The status passes through unchanged, and only the value is reformatted.
        return new AnswerValueDTO(singleLineAddress, status);
    }

    @Override
    @Transactional(readOnly = true)
    public Table<String, String, WorkerCorrectnessStatistics> calculateWorkerAccuracyByAnswerCodeAndUseCase(Long useCaseId,
                                                                                                   Set<String> workerNativeIds,
                                                                                                   Set<String> answerCodes) {
        return repository.calculateWorkerAccuraciesByAnswerCodeAndUseCase(useCaseId, workerNativeIds, answerCodes);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Map<String, Integer>> findToCheckValuesByHitIds(Set<Long> hitIds) {
        return repository.findToCheckValuesByHitIds(hitIds);
    }

    @Override
    @Transactional(readOnly = true)
    public int getWorkersCorrectAnswers(String answerCode, String workerId, long workSettingId, Date processingDate) {
        // The correct and total counts use the same repository query and differ only in the final
        // flag, true here and false in getWorkersTotalAnswers.
        return repository.getAnswersCountForWorker(answerCode, workerId, workSettingId, processingDate, true);
    }

    @Override
    @Transactional(readOnly = true)
    public int getWorkersTotalAnswers(String answerCode, String workerId, long workSettingId, Date processingDate) {
        return repository.getAnswersCountForWorker(answerCode, workerId, workSettingId, processingDate, false);
    }

    /**
     * Returns Single line Address string from the '|'-separated address multivalue field.
     * If the address has more than OLD_ADDRESS_PART_NUMBER parts, the part at COUNTRY_CODE_INDEX is moved to the end.
     * @param formInputValue Address Multivalue string
     * @return single line Address String
     */
    private String extractSingleLineAddress(String formInputValue) {
        // Empty parts are kept, so "a||c" becomes "a, , c".
        Iterable<String> addressParts = Splitter.on("|").split(formInputValue);
        List<String> addressPartsList = Lists.newArrayList(addressParts);
        // Addresses of OLD_ADDRESS_PART_NUMBER parts or fewer keep their order. For example,
        // "a|b|c|d|e" has five parts, so "b" moves to the end and the result is "a, c, d, e, b".
        if (addressPartsList.size() > OLD_ADDRESS_PART_NUMBER) {
            moveCountryToEnd(addressPartsList);
        }
        return Joiner.on(", ").join(addressPartsList);
    }

    private List<Answer> findAnswerByCode(AwsHit hit, String answerCode) {
        List<Answer> result = null;
        Question question = hit.getRun().getQuestion();
        if (question != null) {
            result = answerService.getByCodeAndQuestionId(answerCode, question.getId());
        }
        return result;
    }

    private void moveCountryToEnd(List<String> addressMultiValues) {
        // The value is read before removal, because removing it shifts every later part down by
        // one index.
        String country = addressMultiValues.get(COUNTRY_CODE_INDEX);
        addressMultiValues.remove(COUNTRY_CODE_INDEX);
        addressMultiValues.add(country);
    }

}
