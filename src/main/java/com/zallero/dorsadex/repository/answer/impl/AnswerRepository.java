/*
 * Queries the answers of questions and batch-updates the answers fed from a data store. Lookups by
 * code or by question return answers in sequence order, with id breaking ties. The frequency query
 * ranks answer types by how many answers use them, building its HQL from only the filters that are
 * given. The read methods run in read-only transactions. The data store update has no explicit
 * save: changes to the loaded answers are written when the session flushes.
 */
package com.zallero.dorsadex.repository.answer.impl;

import com.zallero.dorsadex.repository.answer.IAnswerRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.Answer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class AnswerRepository extends GenericRepository<Answer, Long> implements IAnswerRepository {

    @Override
    @Transactional(readOnly = true)
    public List<Answer> getByCodeAndQuestionId(String answerCode, Long questionId) {
        return getSession().createQuery("from Answer a where a.answerCode = :answerCode and a.question.id = :questionId"
                + " order by a.sequenceNumber, a.id", Answer.class)
                .setParameter("answerCode", answerCode)
                .setParameter("questionId", questionId)
                .list();
    }

    @Override
    public void updateAnswersOptionsFromDataStore(Long dataStoreId, String options) {
        List<Answer> answers = getSession().createQuery("from Answer a where a.dataStoreId = :dataStoreId", Answer.class)
                .setParameter("dataStoreId", dataStoreId)
                .list();
        // One timestamp is shared, so all answers updated in a single call carry the same
        // modification time.
        Date now = new Date();
        for (Answer answer : answers) {
            // The loaded answers are managed by the session, so the new values reach the database
            // at flush through dirty checking, without a save call.
            answer.setOptions(options);
            answer.setLastModified(now);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getFrequentlyUsedAnswerTypeIds(Long excludeAnswerTypeId, boolean excludeChildAnswerTypes,
            Boolean forHumanTask, Boolean forMachineConfig, Boolean forFieldScheme) {
        // "1 = 1" lets each optional filter be appended as " and ..." no matter which filters come
        // before it.
        StringBuilder hql = new StringBuilder("select t.id from Answer a join a.answerTypeObject t where 1 = 1");
        if (excludeAnswerTypeId != null) {
            hql.append(" and t.id <> :excludeAnswerTypeId");
        }
        if (excludeChildAnswerTypes) {
            hql.append(" and a.parentAnswer is null");
        }
        if (forHumanTask != null) {
            hql.append(" and t.showForHumanTask = :forHumanTask");
        }
        if (forMachineConfig != null) {
            hql.append(" and t.showForMachineConfig = :forMachineConfig");
        }
        if (forFieldScheme != null) {
            hql.append(" and t.showForFieldScheme = :forFieldScheme");
        }
        // Ties in usage count are ordered by type id, which keeps the order stable. Types with no
        // answers never appear, because the query starts from answers.
        hql.append(" group by t.id order by count(a.id) desc, t.id");
        Query<Long> query = getSession().createQuery(hql.toString(), Long.class);
        // Parameters are bound under the same conditions that put them into the HQL; Hibernate
        // rejects a parameter name the query does not contain.
        if (excludeAnswerTypeId != null) {
            query.setParameter("excludeAnswerTypeId", excludeAnswerTypeId);
        }
        if (forHumanTask != null) {
            query.setParameter("forHumanTask", forHumanTask);
        }
        if (forMachineConfig != null) {
            query.setParameter("forMachineConfig", forMachineConfig);
        }
        if (forFieldScheme != null) {
            query.setParameter("forFieldScheme", forFieldScheme);
        }
        return new ArrayList<>(query.list());
    }

    @Override
    @Transactional(readOnly = true)
    public List<Answer> loadQuestionAnswers(long questionId) {
        // Fetch-joining child answers repeats each parent answer once per child, so "distinct"
        // collapses the rows back to one Answer each.
        return getSession().createQuery("select distinct a from Answer a left join fetch a.answerTypeObject"
                + " left join fetch a.childAnswers where a.question.id = :questionId order by a.sequenceNumber, a.id", Answer.class)
                .setParameter("questionId", questionId)
                .list();
    }
}
