/*
 * Contract for filling a question's data with moderation entries derived from a collection of
 * answers.
 */
package com.zallero.appliance.service.task;

import com.zallero.appliance.model.QuestionDTO;
import com.zallero.requester.model.Answer;

import java.util.Collection;

public interface IModerationDataPrepareService {

	public void prepareModerationData(Collection<Answer> answers, QuestionDTO result);

}
