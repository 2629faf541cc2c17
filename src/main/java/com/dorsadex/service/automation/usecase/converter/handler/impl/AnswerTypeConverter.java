/*
 * Builds an AnswerType from an AnswerTypeDTO by copying its fields directly, and converts lists
 * element by element with order kept.
 */
package com.dorsadex.service.automation.usecase.converter.handler.impl;

import com.zallero.requester.model.AnswerType;
import com.dorsadex.service.automation.usecase.converter.handler.IConverter;
import com.dorsadex.service.automation.usecase.model.AnswerTypeDTO;

import java.util.List;
import java.util.stream.Collectors;

public class AnswerTypeConverter implements IConverter<AnswerTypeDTO, AnswerType> {
    @Override
    public AnswerType convert(AnswerTypeDTO answerTypeDTO) {
        AnswerType answerType = new AnswerType();
        answerType.setAnswerTypeGroup(answerTypeDTO.getAnswerTypeGroup());
        answerType.setCode(answerTypeDTO.getCode());
        answerType.setDescription(answerTypeDTO.getDescription());
        answerType.setOptionsAvailable(answerTypeDTO.isOptionsAvailable());
        answerType.setShowDefaultValue(answerTypeDTO.isShowDefaultValue());
        answerType.setShowForFieldScheme(answerTypeDTO.isShowForFieldScheme());
        answerType.setShowForHumanTask(answerTypeDTO.isShowForHumanTask());
        answerType.setShowForMachineConfig(answerTypeDTO.isShowForMachineConfig());
        answerType.setTitle(answerTypeDTO.getTitle());
        answerType.setValueType(answerTypeDTO.getValueType());
        return answerType;
    }

    @Override
    public List<AnswerType> convert(List<AnswerTypeDTO> t) {
        return t.stream().map(this::convert).collect(Collectors.toList());
    }
}
