/*
 * Builds an Answer from an AnswerDTO by copying each field across one to one, with no generated
 * ids or timestamps. Lists of DTOs are mapped element by element in their original order.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.Answer;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.AnswerDTO;

import java.util.List;
import java.util.stream.Collectors;

public class AnswerConverter implements IConverter<AnswerDTO, Answer> {
    @Override
    public Answer convert(AnswerDTO answerDTO) {
        Answer answer = new Answer();
        answer.setAllowNA(answerDTO.isAllowNA());
        answer.setAnswer(answerDTO.getAnswer());
        answer.setAnswerCode(answerDTO.getAnswerCode());
        answer.setAnswerHtml(answerDTO.getAnswerHtml());
        answer.setAppendDataStoreOptions(answerDTO.isAppendDataStoreOptions());
        answer.setAutocompleteField(answerDTO.isAutocompleteField());
        answer.setCategory(answerDTO.getCategory());
        answer.setConstantable(answerDTO.isConstantable());
        answer.setDefaultValue(answerDTO.getDefaultValue());
        answer.setDoNotNormalizeTaggedText(answerDTO.isDoNotNormalizeTaggedText());
        answer.setDoNotUseInAdjudication(answerDTO.isDoNotUseInAdjudication());
        answer.setFindMajorityForAllAtomicValues(answerDTO.isFindMajorityForAllAtomicValues());
        answer.setHtmlClasses(answerDTO.getHtmlClasses());
        answer.setLetCustomValues(answerDTO.isLetCustomValues());
        answer.setManualField(answerDTO.isManualField());
        answer.setMultiValue(answerDTO.isMultiValue());
        answer.setOptions(answerDTO.getOptions());
        answer.setOriginalDocumentSource(answerDTO.getOriginalDocumentSource());
        answer.setPercentRequired(answerDTO.isPercentRequired());
        answer.setRange(answerDTO.isRange());
        answer.setRequired(answerDTO.isRequired());
        answer.setSequenceNumber(answerDTO.getSequenceNumber());
        answer.setUseBlocks(answerDTO.isUseBlocks());
        answer.setUseEmptyCell(answerDTO.isUseEmptyCell());
        answer.setShuffle(answerDTO.isShuffle());
        answer.setHotKey(answerDTO.getHotKey());
        return answer;
    }

    @Override
    public List<Answer> convert(List<AnswerDTO> t) {
        // Returns a new list with the same length and order as the input, and a null list or null
        // element throws NullPointerException.
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
