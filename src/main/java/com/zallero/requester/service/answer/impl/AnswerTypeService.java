/*
 * Provides AnswerType lookups by code and by the showForMachineConfig, showForFieldScheme and
 * showForHumanTask flags, each in a read-only transaction. It deletes a type only when no answer
 * references it through answerTypeObject. It also lets callers reload an answer's state from the
 * answer repository.
 */
package com.zallero.requester.service.answer.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.AnswerTypeOptions;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.answer.IAnswerTypeService;
import com.zallero.dorsadex.repository.answer.IAnswerRepository;
import com.zallero.dorsadex.repository.answer.IAnswerTypeRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AnswerTypeService extends BaseService<AnswerType, Long> implements IAnswerTypeService {
    private static final Logger logger = LoggerFactory.getLogger(AnswerTypeService.class);

    @Autowired
    private IAnswerTypeRepository repository;

    @Autowired
    private IAnswerRepository answerRepository;

    @Override
    public boolean delete(AnswerType answerType) {
        logger.debug("Deleting answerType");
        // Counts the answers whose answerTypeObject is this type; the type is removed only when
        // that count is zero.
        Long at = answerRepository.countByProperty("answerTypeObject", answerType, false);
        boolean result = false;
        // With any referencing answer, say a count of 3, nothing is deleted and false is returned.
        if (at == 0) {
            repository.delete(answerType.getId());
            result = true;
        }
        return result;
    }

    @Transactional(readOnly = true)
    @Override
    public List<AnswerTypeOptions> getOptions(Long answerTypeId) {
        // Copies the type's options collection into a new ArrayList, so the caller receives a List
        // in the collection's iteration order.
        return new ArrayList<AnswerTypeOptions>(repository.getById(answerTypeId).getOptions());
    }

    @Transactional(readOnly = true)
    @Override
    public AnswerType getByCode(String code) {
        return repository.getByProperty("code", code);
    }

    @Transactional(readOnly = true)
    @Override
    public List<AnswerType> getAnswerTypesForMachineWorksetting() {
        return repository.findByProperty("showForMachineConfig", true);
    }

    @Transactional(readOnly = true)
    @Override
    public List<AnswerType> getAnswerTypesForFieldScheme() {
        return repository.findByProperty("showForFieldScheme", true);
    }

    @Transactional(readOnly = true)
    @Override
    public List<AnswerType> getAnswerTypesForHumanTask() {
        return repository.findByProperty("showForHumanTask", true);
    }

    @Override
    public List<AnswerType> getAvailableAnswerTypesForParentType(String parentTypeCode, Set<String> ancestorTypeCodes) {
        return repository.getAvailableAnswerTypesForParentType(parentTypeCode, ancestorTypeCodes);
    }

    @Override
    public void refreshAnswer(Answer subquestion) {
        // Reloads the answer's state from the answer repository, replacing any unsaved in-memory
        // changes to it.
        answerRepository.refresh(subquestion);
    }

    @Override
    protected IGenericRepository<AnswerType, Long> getRepository() {
        return repository;
    }
}
