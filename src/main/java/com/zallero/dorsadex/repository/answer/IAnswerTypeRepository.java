package com.zallero.dorsadex.repository.answer;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AnswerType;

import java.util.List;
import java.util.Set;

/**
 * Answer types, identified by code and listed by title.
 */
public interface IAnswerTypeRepository extends IGenericRepository<AnswerType, Long> {

    /**
     * The answer types an answer of the parent type may hold: all but the parent type and its
     * ancestors, by title.
     */
    List<AnswerType> getAvailableAnswerTypesForParentType(String parentTypeCode, Set<String> ancestorTypeCodes);
}
