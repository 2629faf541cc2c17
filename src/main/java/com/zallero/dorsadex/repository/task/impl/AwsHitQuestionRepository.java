/*
 * Reads hit questions in bulk by hit ids or question ids. Two lookups project two columns per
 * question into Pair lists in question id order, one holding the data item id and the other the
 * JSON answers. The third loads whole questions with their hit and field name collections
 * initialized, so they can be read after the session closes. Null or empty id collections return
 * an empty list without querying.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.IAwsHitQuestionRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.AwsHitQuestion;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Hibernate;
import org.springframework.stereotype.Repository;

@Repository
public class AwsHitQuestionRepository extends GenericRepository<AwsHitQuestion, Long> implements IAwsHitQuestionRepository {

    @Override
    public List<Pair<Long, Long>> getHitQuestionMap(Collection<Long> hitIds) {
        List<Pair<Long, Long>> result = new ArrayList<>();
        // Returning before the query avoids binding an empty IN list.
        if (hitIds == null || hitIds.isEmpty()) {
            return result;
        }
        // a question is known by the id of the data item it answers
        List<Object[]> rows = getSession().createQuery("select q.hitId, q.itemId from AwsHitQuestion q"
                + " where q.hitId in (:hitIds) order by q.id", Object[].class)
                .setParameterList("hitIds", hitIds)
                .list();
        // Each row holds hitId then itemId in select order, and a hit with several questions gives
        // one pair per question, so hit ids can repeat: hit 5 with items 11 and 12 gives (5,11)
        // and (5,12).
        for (Object[] row : rows) {
            result.add(Pair.of((Long) row[0], (Long) row[1]));
        }
        return result;
    }

    @Override
    public List<Pair<Long, String>> getHitQuestionAnswersMap(Collection<Long> hitIds) {
        List<Pair<Long, String>> result = new ArrayList<>();
        if (hitIds == null || hitIds.isEmpty()) {
            return result;
        }
        // Same row shape and ordering as getHitQuestionMap, but the right side of each pair is the
        // stored JSON answer text.
        List<Object[]> rows = getSession().createQuery("select q.hitId, q.jsonAnswers from AwsHitQuestion q"
                + " where q.hitId in (:hitIds) order by q.id", Object[].class)
                .setParameterList("hitIds", hitIds)
                .list();
        for (Object[] row : rows) {
            result.add(Pair.of((Long) row[0], (String) row[1]));
        }
        return result;
    }

    @Override
    public List<AwsHitQuestion> loadHitQuestionData(Collection<Long> questionIds) {
        if (questionIds == null || questionIds.isEmpty()) {
            return new ArrayList<>();
        }
        // distinct removes the repeated root rows that fetching the notToCheckFieldNames
        // collection produces, and the hit and that collection arrive in the same select.
        List<AwsHitQuestion> questions = getSession().createQuery("select distinct q from AwsHitQuestion q"
                + " left join fetch q.hit left join fetch q.notToCheckFieldNames where q.id in (:ids)", AwsHitQuestion.class)
                .setParameterList("ids", questionIds)
                .list();
        for (AwsHitQuestion question : questions) {
            // allFieldNames is not fetched by the query, so it is initialized here for each
            // question; without this step, reading it after the session ends fails if the
            // collection is lazy.
            Hibernate.initialize(question.getAllFieldNames());
        }
        return questions;
    }
}
