/*
 * Handles the check-multi answer type with the same indexed-entry joining and pipe separator as
 * the select-multi processor.
 */
package com.zallero.appliance.service.task.impl;

import com.zallero.requester.model.AnswerTypeEnum;

import org.springframework.stereotype.Component;

@Component
public class CheckMultiAnswerDataProcessor extends SelectMultiAnswerDataProcessor {

	@Override
	public String getCode() {
		return AnswerTypeEnum.CHECK_MULTI.name();
	}

}
