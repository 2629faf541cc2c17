/*
 * Declares bulk question queries keyed by hit ids, returning pairs of hit id and data item id or
 * pairs of hit id and JSON answers, plus fully loaded questions looked up by question id.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHitQuestion;
import java.util.Collection;
import java.util.List;
import org.apache.commons.lang3.tuple.Pair;

public interface IAwsHitQuestionRepository extends IGenericRepository<AwsHitQuestion, Long> {

    List<Pair<Long, Long>> getHitQuestionMap(Collection<Long> hitIds);

    List<Pair<Long, String>> getHitQuestionAnswersMap(Collection<Long> hitIds);

    List<AwsHitQuestion> loadHitQuestionData(Collection<Long> questionIds);
}
