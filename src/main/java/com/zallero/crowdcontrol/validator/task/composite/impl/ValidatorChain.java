/*
 * Spring injects every IValidator bean into a list, and init sorts that list once by order value,
 * lowest first. validate then runs each validator in that order against the same context. Every
 * validator appends to the one shared results list.
 */
package com.zallero.crowdcontrol.validator.task.composite.impl;

import com.zallero.crowdcontrol.validator.task.composite.IValidator;
import com.zallero.crowdcontrol.validator.task.composite.IValidatorChain;
import com.zallero.requester.service.task.composite.IValidationResult;

import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;

/**
 * Implements <link>IValidatorChain</link> interface.
 */
@Component
public class ValidatorChain implements IValidatorChain {

	@Autowired
	private List<IValidator> validators;

	@PostConstruct
	public void init() {

		// Sorts the injected list in place; validators left at Integer.MAX_VALUE end up last.
		Collections.sort(validators, AnnotationAwareOrderComparator.INSTANCE);
	}

	@Override
	public void validate(ValidationContext context,
		List<IValidationResult> results) {

		for (IValidator validator : validators) {
			// Every validator runs even when earlier ones have already added results.
			validator.doValidate(context, results);
		}
	}
}
