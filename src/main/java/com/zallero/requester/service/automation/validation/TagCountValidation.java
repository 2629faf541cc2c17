/*
 * Checks before training that each required information-extraction field has been tagged often
 * enough in the run's training-set data store. validate finds the first information-extraction
 * answer and gathers its required field codes. If the store does not exist, every field is
 * reported as found zero times. Otherwise tagCountValidation pages through the tagged texts of NEW
 * records and counts matches per field. Each field below the configured count, 10 by default, adds
 * one error message to the shared context.
 */
package com.zallero.requester.service.automation.validation;

import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.ExternalDataStore;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.automation.model.ValidationTrainContext;
import com.zallero.requester.service.datastore.ITrainingSetService;
import com.zallero.requester.service.datastore.impl.ExternalDataStoreService;
import com.zallero.requester.util.AutomationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class TagCountValidation implements ITrainingValidation {

	private static final Logger logger = LoggerFactory.getLogger(TagCountValidation.class);
	private final ITrainingSetService trainingSetService;

	/**
	 * Page size for reading tagged texts, 100 unless the property is set.
	 */
	@Value("${automation.training.set.batch.size:100}")
	private Integer batchSize;

	@Value("${automation.training.set.tag.count:10}")
	private Integer validCountForTagInTrainingSet;

	private final ExternalDataStoreService externalDataStoreService;

	@Autowired
	public TagCountValidation(ITrainingSetService trainingSetService, ExternalDataStoreService externalDataStoreService) {
		this.trainingSetService = trainingSetService;
		this.externalDataStoreService = externalDataStoreService;
	}

	@Override
	public void validate(Run run, boolean skipRecordValidation, ValidationTrainContext validationTrainContext) {
		List<Answer> answers = run.getQuestion().getAnswers();
		final Answer informationExtractionAnswer = findInformationExtractionAnswer(answers);
		// With no information-extraction answer anywhere in the question tree, no error is added.
		if (informationExtractionAnswer != null) {
			final List<String> requiredFields = getRequiredFields(informationExtractionAnswer);
			final String dataStoreName = AutomationUtil.getDataStoreName(run);
			final ExternalDataStore trainingSetDataStore = externalDataStoreService.getByName(dataStoreName);
			if (trainingSetDataStore != null) {
				// An information-extraction answer without child answers has no required fields,
				// so the count is skipped.
				if (!informationExtractionAnswer.getChildAnswers().isEmpty()) {
					logger.debug("Tag count validation is applied for run uuid: {}", run.getUuid());
					tagCountValidation(validationTrainContext, requiredFields, dataStoreName);
				}
			} else {
				logger.debug("Training set is not created for run uuid: {}", run.getUuid());
				requiredFields.forEach(
						field -> validationTrainContext.getErrors().
								add(String.format("Tag %s presented only %s times in training set. Required count is %s",
										field, 0, validCountForTagInTrainingSet)));
			}
		}
	}

	private void tagCountValidation(ValidationTrainContext validationTrainContext, List<String> requiredFields, String dataStoreName) {
		Integer recordsCount = trainingSetService.countUniqueRecordsWithStatus(dataStoreName, "NEW");
		// Starting every field at 0 ensures that fields which never appear are still reported.
		Map<String, Integer> requiredTagCount = new HashMap<>();
		for (String requiredField : requiredFields) {
			requiredTagCount.put(requiredField, 0);
		}
		// With 250 NEW records and a batch size of 100, ceil(2.5) gives 3 batches read at offsets
		// 0, 100 and 200. With no records there are no batches, and every field stays at 0.
		int countOfBatches = (int) Math.ceil((double) recordsCount / batchSize);
		IntStream.range(0, countOfBatches).forEach(value -> {
			List<String> taggedTexts = trainingSetService.getTaggedText(dataStoreName, batchSize, value* batchSize);
			// Null or empty texts are skipped, and each text adds at most 1 per field, since only
			// the presence of a match is checked.
			taggedTexts.stream().filter(taggedText -> !StringUtils.isEmpty(taggedText)).forEach(taggedText -> requiredFields.forEach(requiredField -> {
				if(checkTaggedTextForRequiredField(taggedText, requiredField)){
					requiredTagCount.merge(requiredField, 1, Integer::sum);
				}
			}));
		});

		requiredTagCount.forEach((key, value) -> {
			if(value < validCountForTagInTrainingSet){
				validationTrainContext.getErrors().add(String.format(
						"Tag %s presented only %s times in training set. Required count is %s",
						key, value, validCountForTagInTrainingSet));
			}
		});
	}

	@Override
	public boolean apply(boolean skipRecordValidation) {
		// Runs only when record validation is not skipped.
		return !skipRecordValidation;
	}

	private boolean checkTaggedTextForRequiredField(String taggedText, String requiredField) {
		// Matches an opening tag named exactly after the field, followed by a space and, later on
		// the same line, class="extraction-tag". For field amount, <amount id="a"
		// class="extraction-tag"> matches, but <amountTotal ...> does not.
		Pattern p = Pattern.compile("<"+ requiredField + " .*?class=\"extraction-tag\"");
		Matcher m = p.matcher(taggedText);
		return m.find();
	}

	private List<String> getRequiredFields(Answer informationExtractionAnswer) {
		final List<String> requiredFields = new ArrayList<>();
		if (!informationExtractionAnswer.getChildAnswers().isEmpty()) {
			for (Answer subAnswer : informationExtractionAnswer.getChildAnswers()) {
				// A required group contributes the codes of all its direct children, whatever
				// their own required flag. An optional group contributes none, and a non-group
				// answer counts only when it is required itself.
				if (AnswerTypeEnum.GROUP == subAnswer.getAnswerTypeObject().getType()) {
					if (subAnswer.getRequired()) {
						for (Answer subGroupAnswer : subAnswer.getChildAnswers()) {
							requiredFields.add(subGroupAnswer.getAnswerCode());
						}
					}
				} else {
					if (subAnswer.getRequired()) {
						requiredFields.add(subAnswer.getAnswerCode());
					}
				}
			}
		}
		return requiredFields;
	}

	private Answer findInformationExtractionAnswer(List<Answer> answers) {
		// Searches depth-first, testing each answer before its children, and returns the first
		// match in list order, or null if none is found.
		for (Answer answer : answers) {
			if (Objects.equals(answer.getAnswerTypeCode(), AnswerTypeEnum.INFO_EXTRACTION.name())) {
				return answer;
			}
			if (!CollectionUtils.isEmpty(answer.getChildAnswers())) {
				Answer ieAnswer = findInformationExtractionAnswer(answer.getChildAnswers());
				if (ieAnswer != null) {
					return ieAnswer;
				}
			}
		}
		return null;
	}
}
