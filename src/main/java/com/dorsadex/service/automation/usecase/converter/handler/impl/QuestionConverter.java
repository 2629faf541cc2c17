/*
 * Builds a Question from a QuestionDTO by copying assignment limits, title, keywords, description,
 * currency, category type and origination. It adds a uuid and a creation date that are made at
 * conversion time. Lists convert in order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.Question;
import com.zallero.utils.UUIDUtils;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.QuestionDTO;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class QuestionConverter implements IConverter<QuestionDTO, Question> {
    @Override
    public Question convert(QuestionDTO questionDTO) {
        Question question = new Question();
        question.setMaxAssignments(questionDTO.getMaxAssignments());
        question.setAssignmentLimit(questionDTO.getAssignmentLimit());
        question.setTitle(questionDTO.getTitle());
        question.setKeywords(questionDTO.getKeywords());
        question.setDescription(questionDTO.getDescription());
        question.setCurrency(questionDTO.getCurrency());
        question.setCategoryType(questionDTO.getCategoryType());
        question.setUuid(UUIDUtils.generateUUID());
        // The creation date is the current time of this call, not a value from the DTO, so running
        // a conversion again changes it.
        question.setCreationDate(new Date());
        question.setOrigination(questionDTO.getOrigination());
        return question;
    }

    @Override
    public List<Question> convert(List<QuestionDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
