/*
 * Dispatches each answer to the processor registered for its answer type code, and that processor
 * rewrites the shared question data map. Spring collects the processors at injection and keys them
 * by their getCode value. Answers whose type has no processor are skipped silently.
 */
package com.zallero.appliance.service.task.impl;

import com.zallero.appliance.model.QuestionDTO;
import com.zallero.appliance.service.task.IAnswerDataProcessor;
import com.zallero.appliance.service.task.IModerationDataPrepareService;
import com.zallero.requester.model.Answer;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModerationDataPrepareService implements IModerationDataPrepareService {

	/**
	 * Filled once by setProcessors; if two processors report the same code, the later one in the
	 * injected list replaces the earlier.
	 */
	private final Map<String, IAnswerDataProcessor> processors = new HashMap<String, IAnswerDataProcessor>();

	@Override
	public void prepareModerationData(Collection<Answer> answers, QuestionDTO result) {
		for (Answer answer : answers) {
			processAnswer(result, answer);
		}
	}

	@Autowired
	public void setProcessors(List<IAnswerDataProcessor> processors) {
		for (IAnswerDataProcessor processor : processors) {
			this.processors.put(processor.getCode(), processor);
		}
	}

	protected void processAnswer(QuestionDTO result, Answer answer) {
		IAnswerDataProcessor processor = getProcessor(answer.getAnswerTypeCode());
		if (processor != null) {
			processor.processData(result, answer);
		}
	}

	private IAnswerDataProcessor getProcessor(String code) {
		return processors.get(code);
	}

}
