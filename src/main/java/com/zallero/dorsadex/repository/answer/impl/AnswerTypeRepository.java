/*
 * Lists answer types by title, leaving out the parent type and its ancestors. Both sets of codes
 * are merged into one exclusion set first, so either argument may be null.
 */
package com.zallero.dorsadex.repository.answer.impl;

import com.zallero.dorsadex.repository.answer.IAnswerTypeRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.AnswerType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class AnswerTypeRepository extends GenericRepository<AnswerType, Long> implements IAnswerTypeRepository {

    @Override
    @Transactional(readOnly = true)
    public List<AnswerType> getAvailableAnswerTypesForParentType(String parentTypeCode, Set<String> ancestorTypeCodes) {
        Set<String> excluded = new HashSet<>();
        if (parentTypeCode != null) {
            excluded.add(parentTypeCode);
        }
        if (ancestorTypeCodes != null) {
            excluded.addAll(ancestorTypeCodes);
        }
        // A null code is dropped because SQL "not in" with a null in its list matches no row at
        // all.
        excluded.remove(null);
        // With nothing to exclude, all types are returned, so the query never sends an empty "not
        // in ()" list.
        if (excluded.isEmpty()) {
            return getSession().createQuery("from AnswerType t order by t.title, t.id", AnswerType.class).list();
        }
        return getSession().createQuery("from AnswerType t where t.code not in (:codes) order by t.title, t.id", AnswerType.class)
                .setParameterList("codes", excluded)
                .list();
    }
}
