/*
 * Builds question DTOs for a run by filling template attributes with submitted values, or with a
 * fixed placeholder when there are no submission parameters. Each attribute is stored twice in the
 * DTO data: once under its name and once under "encrypted_" plus the name, using the inherited
 * externalService. Moderation questions also get moderation fields and data prepared from the
 * question's answers.
 */
package com.zallero.appliance.impl;

import com.zallero.appliance.conversion.TemplateParseUtils;
import com.zallero.appliance.model.QuestionDTO;
import com.zallero.appliance.model.RunDTO;
import com.zallero.appliance.service.task.IModerationDataPrepareService;
import com.zallero.appliance.util.ModerationDataUtil;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.requester.model.Question;
import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("dummyContentConverter")
@Transactional
/**
 * Dummy content converter making questions with generated values when no
 * submission data is provided.
 * 
 */
public class DummyContentConverter extends NativeContentConverter {

    /**
     * Placeholder put in every attribute found in the HIT template when no submission data is
     * given.
     */
    private static final String DEFAULT_STRING_VALUE = "[AUTOMATICALLY GENERATED VALUE]";
    private static final boolean DEFAULT_GOLD_VALUE = false;

    @Autowired
    private IModerationDataPrepareService moderationDataPrepareService;

    /**
     * jsonParams is a JSON string array whose third entry is itself a JSON array. That array's
     * first element is a further JSON array. Each element of that one from index 1 onward is a
     * pair of question id and JSON list of name/value attributes, yielding one DTO per pair.
     */
    @Override
    public List<QuestionDTO> getQuestions(Object obj, RunDTO run, String jsonParams) {
        Question question = (Question) obj;
        List<QuestionDTO> result = new ArrayList<QuestionDTO>();

        if (question.getHitTemplate() != null && jsonParams != null) {
            String[] params = GsonUtils.GSON.fromJson(jsonParams, String[].class);
            String[] items = GsonUtils.GSON.fromJson(params[2], String[].class);

            items = GsonUtils.GSON.fromJson(items[0], String[].class);

            // Element 0 is skipped. With three elements, only indexes 1 and 2 become questions.
            for (int i = 1; i < items.length; i++) {
                String[] questionParams = GsonUtils.GSON.fromJson(items[i], String[].class);
                Long questionId = Long.valueOf(questionParams[0]);
                HitSubmissionDataItemValue[] attrs = GsonUtils.GSON.fromJson(questionParams[1],
                        HitSubmissionDataItemValue[].class);
                QuestionDTO dto = mapQuestionForSubmission(questionId, attrs);

                // Moderation fields are added from the same attributes before the answers are
                // prepared into the DTO.
                if (question.isModeration()) {
                    // prepare moderation data
                    dto.setModeration(true);
                    ModerationDataUtil.addModerationFields(dto, Arrays.asList(attrs));
                    moderationDataPrepareService.prepareModerationData(question.getAnswers(), dto);
                }

                result.add(dto);
            }

        } else {
            // without submissions case
            result.add(mapQuestionWithoutSubmission(question));
        }

        return result;
    }

    private QuestionDTO mapQuestionForSubmission(Long questionId, HitSubmissionDataItemValue[] attrs) {
        QuestionDTO result = new QuestionDTO();

        result.setIdentifier(questionId.toString());
        result.setGold(DEFAULT_GOLD_VALUE);

        if (attrs != null) {
            for (HitSubmissionDataItemValue itemValue : attrs) {
                // The encrypted copy is written before the plain value, both keyed by the
                // attribute name. A null attribute array leaves the data empty.
                result.getData().put("encrypted_" + itemValue.getName(),
                        externalService.encryptText(itemValue.getValue()));
                result.getData().put(itemValue.getName(), itemValue.getValue());
            }
        }

        return result;
    }

    /**
     * Used when the question has no HIT template or jsonParams is null. It yields one DTO
     * identified by the question's own id, with every attribute name parsed from the template.
     */
    private QuestionDTO mapQuestionWithoutSubmission(Question question) {
        QuestionDTO result = new QuestionDTO();

        Collection<String> attrs = TemplateParseUtils.parseAttributeNames(question.getHitTemplate());

        result.setIdentifier(question.getId().toString());
        result.setGold(DEFAULT_GOLD_VALUE);

        for (String name : attrs) {
            result.getData().put("encrypted_" + name, externalService.encryptText(DEFAULT_STRING_VALUE));
            result.getData().put(name, DEFAULT_STRING_VALUE);
        }

        return result;
    }
}
