/*
 * Contract for a step, selected by type code, that rewrites one answer's entries.
 */
package com.zallero.appliance.service.task;

import com.zallero.appliance.model.QuestionDTO;
import com.zallero.requester.model.Answer;

public interface IAnswerDataProcessor {

	public String getCode();

	public void processData(QuestionDTO result, Answer answer);

}
