package com.zallero.requester.service.answer;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.AnswerTypeOptions;
import com.zallero.requester.service.IBaseService;

import java.util.List;
import java.util.Set;

/**
 * The Interface IAnswerTypeService.
 */
public interface IAnswerTypeService extends IBaseService<AnswerType, Long> {

  /**
   * Gets the options.
   *
   * @param optionGroupId the option group id
   * @return the options
   */
  List<AnswerTypeOptions> getOptions(Long optionGroupId);

  /**
   * Gets the by code.
   *
   * @param code the code
   * @return the by code
   */
  AnswerType getByCode(String code);

  /**
   * Returns a list of AnswerTypes only appropriate for machineWorksetting.
   *
   * @return list of available answerTypes
   */
  List<AnswerType> getAnswerTypesForMachineWorksetting();

  /**
   * Returns a list of AnswerTypes only appropriate for Field Scheme.
   *
   * @return list of available answerTypes
   */
  List<AnswerType> getAnswerTypesForFieldScheme();

  /**
   * Returns a list of AnswerTypes only appropriate for Human Task.
   *
   * @return list of available answerTypes
   */
  List<AnswerType> getAnswerTypesForHumanTask();

  /**
   * Refreshes answer type and its parent.
   *
   * @param answer Answer to be refreshed.
   */
  void refreshAnswer(Answer answer);

  /**
   * @param parentTypeCode previously selected parent type code
   * @param answersCodes list of available answers codes for current question
   * @return a list of all available child answers
   */
  List<AnswerType> getAvailableAnswerTypesForParentType(final String parentTypeCode,
      final Set<String> answersCodes);
}
