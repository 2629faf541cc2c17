/*
 * A repository for AwsHitQuestion entities that adds a bulk HQL delete of all questions whose
 * itemId is in a given collection, returning how many rows were removed.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.ITaskQuestionRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.AwsHitQuestion;
import java.util.Collection;
import org.springframework.stereotype.Repository;

@Repository
public class TaskQuestionRepository extends GenericRepository<AwsHitQuestion, Long> implements ITaskQuestionRepository {

    @Override
    public int deleteByItemIds(Collection<Long> itemIds) {
        // Null or empty input returns 0 at once, so the query is never built with an empty IN
        // list.
        if (itemIds == null || itemIds.isEmpty()) {
            return 0;
        }
        return getSession().createQuery("delete from AwsHitQuestion q where q.itemId in (:itemIds)")
                .setParameterList("itemIds", itemIds)
                .executeUpdate();
    }
}
