package com.zallero.appliance.freemarker;

import com.zallero.appliance.INativeContentConverter;
import com.zallero.appliance.impl.S3SecuredDocumentsHandler;
import com.zallero.appliance.model.AnswerDTO;
import com.zallero.appliance.model.QuestionDTO;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.InstructionItem;
import com.zallero.requester.service.template.ITemplateService;
import com.dorsadex.service.properties.ServiceProperties;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Contains main methods required for main HIT HTML template markup generation
 *
 */
@Service
public class HTMLGenerator {

	private static final Logger logger = LoggerFactory.getLogger(HTMLGenerator.class);

	@Autowired
	@Qualifier("dummyContentConverter")
	private INativeContentConverter nativeContentConverter;
	@Autowired
	@Qualifier("freemarkerConfiguration")
	private Configuration configuration;
	@Autowired
	private ITemplateService templateService;
	@Autowired
	private S3SecuredDocumentsHandler securedDocumentsHandler;

	@Autowired
	private ServiceProperties serviceProperties;

	/**
	 * Processes answers into HTML string for "Create a HIT"/"Edit a HIT"
	 * requester widget(s)
	 *
	 * @param answers - answers to process into String own a template
	 * @return - produced string from template and answers data
	 * @throws IOException
	 * @throws TemplateException
	 */
	public String processAnswersIntoString(List<Answer> answers, Map<String, String> defaultValues,
			List<InstructionItem> instructionItems, Map<String, Object> model) throws IOException, TemplateException {
		// Delegates with instructionsView false and no edited instruction, so INFO_EXTRACTION
		// answers keep their ieUrlSource.
		return processAnswersIntoString(answers, defaultValues, false, instructionItems, null, model);
	}

	/**
	 * Processes answers into HTML string for "Create a HIT"/"Edit a HIT"
	 * requester widget(s)
	 *
	 * @param answers          - answers to process into String own a template
	 * @param instructionsView - whether the form is displayed in instruction view
	 * @return - produced string from template and answers data
	 * @throws IOException
	 * @throws TemplateException
	 */
	public String processAnswersIntoString(List<Answer> answers, Map<String, String> defaultValues,
			boolean instructionsView, List<InstructionItem> instructionItems, InstructionItem editedItem,
			Map<String, Object> model) throws IOException, TemplateException {
		QuestionDTO question = new QuestionDTO();
		question.setIdentifier("");

		List<AnswerDTO> answersDtos = nativeContentConverter.convertAnswers(answers);

		List<AnswerDTO> answersForInitDefaultValue = new ArrayList<AnswerDTO>();
		// Nested answers are flattened into this list so the default-value loop below reaches
		// every level; the DTOs are shared with answersDtos, so changes here show up in the
		// rendered tree.
		addAnswersForInitDefaultValue(answersForInitDefaultValue, answersDtos);

		for (AnswerDTO answer : answersForInitDefaultValue) {
			// A default from defaultValues always wins over any default the converter already set
			// on the answer.
			String attrValue = defaultValues.get(answer.getCode());
			if (attrValue != null) {
				answer.setDefaultValue(attrValue);
			}
			// Top-level answers with no default get an empty string, so the template sees a value
			// instead of null; nested answers may stay null.
			if (answer.getDefaultValue() == null && answer.getTop()) {
				answer.setDefaultValue("");
			}
		}

		question.setAnswers(answersDtos);
		question.setInstructionsView(instructionsView);

		Map<String, Object> templateModel = new HashMap<>();
		templateModel.put("question", question);
		if (editedItem != null) {
			templateModel.put("editedInstruction", editedItem);
			// While an instruction is being edited, the info-extraction URL source is cleared on
			// top-level answers only; nested answers are not visited here.
			for (AnswerDTO answerDTO : answersDtos) {
				if (AnswerTypeEnum.INFO_EXTRACTION.name().equals(answerDTO.getType())) {
					answerDTO.setIeUrlSource(null);
				}
			}
		}

		templateModel.put("instructionsList", instructionItems);

		// The methods receive templateModel itself, so shuffle and unescape see every entry added
		// after this line too.
		MethodFactory methodFactory = MethodFactory.newInstance(templateModel);
		templateModel.putAll(methodFactory.getMethods());
		// Entries added later override earlier ones: the caller's model can replace question, the
		// custom methods or submitDataToWF.
		templateModel.put("submitDataToWF", serviceProperties.isSubmitDataToWF());
		templateModel.putAll(model);

		// The form template is read from the classpath on every call and is not cached.
		Template template = new Template("",
				new InputStreamReader(this.getClass().getResourceAsStream("/ftl/answers_form.ftl")), configuration);

		String templateContent = templateService.processTemplateIntoString(template, templateModel);
		// The rendered HTML is post-processed by the secured-documents handler before it is
		// returned.
		return securedDocumentsHandler.processStringTemplate(templateContent, true);
	}

	// Flattens the answer tree so that nested answers also get their default values
	private void addAnswersForInitDefaultValue(List<AnswerDTO> result, List<AnswerDTO> levelAnswers) {
		// A null child list ends the recursion; an empty list adds nothing.
		if (levelAnswers != null)
			for (AnswerDTO answer : levelAnswers) {
				result.add(answer);
				addAnswersForInitDefaultValue(result, answer.getChildAnswers());
			}
	}

}
