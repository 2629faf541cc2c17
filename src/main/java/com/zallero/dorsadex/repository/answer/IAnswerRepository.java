package com.zallero.dorsadex.repository.answer;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Answer;

import java.util.List;

/**
 * Answers of questions, with bulk option updates and usage counts by answer type.
 */
public interface IAnswerRepository extends IGenericRepository<Answer, Long> {

    /**
     * The question's answers with this code, by sequence number then id.
     */
    List<Answer> getByCodeAndQuestionId(String answerCode, Long questionId);

    /**
     * Sets the options of every answer that takes them from the data store.
     */
    void updateAnswersOptionsFromDataStore(Long dataStoreId, String options);

    /**
     * Ids of the answer types by the number of answers of that type, most used first. A null flag
     * does not restrict the types by where they are shown.
     *
     * @param excludeAnswerTypeId type left out, may be null
     * @param excludeChildAnswerTypes when true, answers nested in another answer are not counted
     */
    List<Long> getFrequentlyUsedAnswerTypeIds(Long excludeAnswerTypeId, boolean excludeChildAnswerTypes,
            Boolean forHumanTask, Boolean forMachineConfig, Boolean forFieldScheme);

    /**
     * The answers of the question with their types and child answers, in sequence order.
     */
    List<Answer> loadQuestionAnswers(long questionId);
}
