/*
 * Declares storage for hit questions, with a bulk delete by data item ids that returns an int
 * count.
 */
package com.zallero.dorsadex.repository.task;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHitQuestion;
import java.util.Collection;

public interface ITaskQuestionRepository extends IGenericRepository<AwsHitQuestion, Long> {

    int deleteByItemIds(Collection<Long> itemIds);
}
