// Stand-in for the execution part of the web-harvest scraper engine (the engine that runs the bot
// configurations of machine steps is served by no registry). It reads each record's bot
// configuration with the engine's configuration parser and runs no processor of it: a record whose
// configuration does not parse fails, any other one completes with its own input values passed
// through as the bot's answers.
package com.dorsadex.standin;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.webharvest.exception.ParserException;

import com.zallero.crowdcontrol.webharvest.AwsHitAssignmentAnswerDto;
import com.zallero.crowdcontrol.webharvest.AwsHitQuestionAnswerItemDto;
import com.zallero.crowdcontrol.webharvest.AwsHitQuestionDto;
import com.zallero.crowdcontrol.webharvest.AwsHitQuestionItemDto;
import com.zallero.crowdcontrol.webharvest.CampaignDto;
import com.zallero.crowdcontrol.webharvest.HitSubmissionDataItemDto;
import com.zallero.crowdcontrol.webharvest.HitSubmissionDataItemValueDto;
import com.zallero.crowdcontrol.webharvest.executor.IWebharvestTaskExecutor;
import com.zallero.crowdcontrol.webharvest.executor.WebHarvestTaskOutput;
import com.zallero.crowdcontrol.webharvest.executor.WebharvestTaskInput;
import com.zallero.crowdcontrol.webharvest.plugin.export.ExportPluginResult;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.zallero.requester.model.AwsHitQuestion;
import com.zallero.requester.model.AwsHitQuestionItem;

/**
 * Checks the bot configuration of the step (and the configurations it includes); a configuration
 * that does not parse fails the record, else the record's data item comes back as the one
 * question of the record, each value answered by itself, on the input's initial assignment.
 */
@Component("localExecutor")
public class WebharvestTaskExecutorStandIn implements IWebharvestTaskExecutor {

	private static final Logger logger = LoggerFactory.getLogger(WebharvestTaskExecutorStandIn.class);

	@Override
	public WebHarvestTaskOutput executeWebHarvestTask(WebharvestTaskInput input) throws Exception {
		CampaignDto step = input.getCampaign();
		String stepTitle = step == null ? null : step.getTitle();
		String content = step == null ? null : step.getMachineConfig();
		if (StringUtils.isBlank(content)) {
			throw new ParserException(String.format("Step '%s' has no bot configuration", stepTitle));
		}

		WebHarvestUtil.createScraperConfigurationFromContent(content);
		Map<String, String> includedConfigs = input.getIncludedConfigs();
		if (includedConfigs != null) {
			for (Map.Entry<String, String> included : includedConfigs.entrySet()) {
				if (StringUtils.isNotBlank(included.getValue())) {
					WebHarvestUtil.createScraperConfigurationFromContent(included.getValue());
				}
			}
		}

		HitSubmissionDataItemDto dataItem = input.getDataItem();
		ExportPluginResult result = new ExportPluginResult();
		result.setAssignment(input.getAssignment());
		AwsHitQuestionDto question = new AwsHitQuestionDto();
		question.setRunId(input.getRun().getRunId());
		question.setQuestionId(String.valueOf(dataItem.getId()));
		AwsHitQuestion answers = new AwsHitQuestion();
		for (HitSubmissionDataItemValueDto value : dataItem.getItemValueList()) {
			// answers are named by the data item they answer, as the task page names them
			String formInputName = dataItem.getId() + "_" + value.getName();
			AwsHitQuestionAnswerItemDto answerItem = new AwsHitQuestionAnswerItemDto();
			answerItem.setFormInputName(formInputName);
			answerItem.setFormInputValue(value.getValue());
			AwsHitQuestionItemDto questionItem = new AwsHitQuestionItemDto();
			questionItem.getAnswerItems().add(answerItem);
			question.getQuestionItems().put(value.getName(), questionItem);

			AwsHitQuestionItem item = new AwsHitQuestionItem();
			item.setFormInputName(formInputName);
			item.setStatus(true);
			item.setMaxTotalAnswers(1);
			item.addAnswerItem(value.getValue(), true, 100);
			answers.setQuestionItem(item);

			AwsHitAssignmentAnswerDto answer = new AwsHitAssignmentAnswerDto();
			answer.setFormInputName(formInputName);
			answer.setFormInputValue(value.getValue());
			result.getAssignmentAnswers().add(answer);
		}
		answers.updateJsonAnswersFromItems();
		question.setJsonAnswers(answers.getJsonAnswers());
		result.getQuestions().add(question);

		logger.debug("Bot record {} of step '{}' passed its {} values through", dataItem.getId(), stepTitle,
				dataItem.getItemValueList().size());
		WebHarvestTaskOutput output = new WebHarvestTaskOutput();
		output.setExportPluginResult(result);
		return output;
	}
}
