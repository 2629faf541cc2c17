/*
 * Declares lookups of AwsHitQuestion records keyed by Long, by item, hit and run, on top of the
 * IBaseService contract.
 */
package com.zallero.requester.service.task;

import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionItem;
import com.zallero.requester.service.IBaseService;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IAwsHitQuestionService extends IBaseService<AwsHitQuestion, Long> {

    public List<AwsHitQuestion> findByItemId(Long itemId);

    public List<AwsHitQuestion> findByItemIds(Set<Long> ids);

    /**
     * Both maps use Long keys for the given set of hit ids; the next method returns
     * AwsHitQuestionItem lists instead of id sets.
     */
    Map<Long, Set<Long>> getHitQuestionIds(Set<Long> hitIds);

    Map<Long, List<AwsHitQuestionItem>> getHitQuestionAnswers(Set<Long> hitIds);

    AwsHit updateHitQuestionsItems(AwsHit hit);

    List<Long> getByRunId(Long runId);

    List<AwsHitQuestion> loadHitQuestionData(List<Long> hitQuestionIds);
}
