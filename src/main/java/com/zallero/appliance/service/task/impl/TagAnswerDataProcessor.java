/*
 * Handles the tags answer type like the select-multi processor, but joins indexed values with a
 * comma instead of a pipe.
 */
package com.zallero.appliance.service.task.impl;

import com.zallero.requester.model.AnswerTypeEnum;

import org.springframework.stereotype.Component;

@Component
public class TagAnswerDataProcessor extends SelectMultiAnswerDataProcessor {

	private static final char SEPARATOR = ',';

	@Override
	public String getCode() {
		return AnswerTypeEnum.TAGS.name();
	}

	@Override
	protected char getSeparator() {
		return SEPARATOR;
	}

}
