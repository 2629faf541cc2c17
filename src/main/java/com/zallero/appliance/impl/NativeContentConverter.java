/*
 * Turns stored submission data items and answer entities into DTOs for the task view. getQuestions
 * loads the items of the run's hit and builds one QuestionDTO per item. Attribute names are
 * renamed through one of the run's mappings, values are written both plain and encrypted through
 * the external service, and moderation fields are added when the run's question asks for them.
 * Answers become a tree: top-level answers are sorted by sequence number and each one's children
 * are converted recursively. getTestQuestion builds a gold DTO straight from an instruction item's
 * input map.
 */
package com.zallero.appliance.impl;

import com.zallero.appliance.IExternalService;
import com.zallero.appliance.INativeContentConverter;
import com.zallero.appliance.model.AnswerDTO;
import com.zallero.appliance.model.QuestionDTO;
import com.zallero.appliance.model.RunDTO;
import com.zallero.appliance.service.task.IModerationDataPrepareService;
import com.zallero.appliance.util.ModerationDataUtil;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.HitSubmissionDataItemValue;
import com.zallero.model.enums.ContentItemSourceEnum;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.AnswerType;
import com.zallero.requester.model.AnswerTypeEnum;
import com.zallero.requester.model.InstructionItem;
import com.zallero.requester.model.Question;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.util.AnswerUtils;
import com.zallero.dorsadex.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("nativeContentConverter")
@Transactional
public class NativeContentConverter implements INativeContentConverter {

    private static final Logger logger = LoggerFactory.getLogger(NativeContentConverter.class);

    /**
     * Put in front of a key to name the entry that holds its encrypted value.
     */
    static final String ENCRYPTED_SUFFIX = "encrypted_";
    /**
     * Also used by HitTemplateContentService to name the values that store gold answers.
     */
    public static final String GOLD_PREFIX = "gold_";

    @Autowired
    protected IExternalService externalService;

    @Autowired
    private IModerationDataPrepareService moderationDataPrepareService;

    @Autowired
    private IHitDataItemService dataItemService;

    private QuestionDTO createQuestionDto(HitSubmissionDataItem data, RunDTO run) {
        QuestionDTO questionDTO = new QuestionDTO();

        Long dataItemId = data.getId();
        questionDTO.setIdentifier(dataItemId.toString());
        // Gold means type ADDITIONAL, the type HitTemplateContentService gives gold items.
        boolean isGold = data.getType() == ContentItemSourceEnum.ADDITIONAL;
        questionDTO.setGold(isGold);

        List<HitSubmissionDataItemValue> values = data.getValues();
        Map<String, String> questionData = questionDTO.getData();
        boolean goldOrQual = (isGold || run.isQualification());
        for (HitSubmissionDataItemValue value : values) {
            String name = getDataItemNameConsideringMapping(value.getName(), run, data.isMarkedGold(), isGold);
            addAttributeValuesToData(questionData, value, name, goldOrQual);
            // Attributes renamed by the mapping are listed in skipSubmitData.
            if (!value.getName().equals(name)) {
                questionDTO.getSkipSubmitData().add(name);
            }
        }

        // History is set before the null-question return, so every DTO gets it.
        questionDTO.setDataHistory(externalService.getDataItemHistory(dataItemId));

        Question question = run.getQuestion();
        if (question == null) {
            return questionDTO;
        }

        questionDTO.setQualificationTasksAmount(question.getQualificationTasks());

        if (question.isModeration()) {
            questionDTO.setModeration(true);
            ModerationDataUtil.addModerationFields(questionDTO, values);
            moderationDataPrepareService.prepareModerationData(question.getAnswers(), questionDTO);
        }

        return questionDTO;
    }

    private String getDataItemNameConsideringMapping(String name, RunDTO run, boolean markedGold, boolean isGold) {
        Map<String, String> mapping;
        // Only gold items not marked as gold use a gold mapping, picked by useGoldBacket. Regular
        // items and marked gold items use the run's normal mapping.
        if (isGold && !markedGold) {
            if (run.isUseGoldBacket()) {
                mapping = run.getGoldMapping();
            } else {
                mapping = run.getRunGoldMapping();
            }
        } else {
            mapping = run.getMapping();
        }
        return getMappedAttr(name, mapping);
    }

    @Override
    public QuestionDTO getTestQuestion(InstructionItem item) {
        QuestionDTO q = new QuestionDTO();
        q.setIdentifier(item.getId().toString());
        q.setGold(true);
        Map<String, String> data = q.getData();
        for (Map.Entry<String, String> entry : item.getInputDataMap().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // startsWith is case-sensitive, so only keys that begin with lowercase "gold_" are
            // lowered, for example "gold_Color" to "gold_color".
            if (StringUtils.startsWith(key, GOLD_PREFIX)) {
                key = key.toLowerCase();
            }
            data.put(key, value);
            // Every key, gold or not, also gets an encrypted copy, for example
            // "encrypted_gold_color".
            data.put(ENCRYPTED_SUFFIX + key, externalService.encryptText(value));
        }
        return q;
    }

    private void addAttributeValuesToData(Map<String, String> data,
            HitSubmissionDataItemValue dataItemValue, String name, boolean goldOrQual) {

        String value = dataItemValue.getValue();
        String encryptedAttrValue = externalService.encryptText(value);
        boolean hasGoldPrefix = StringUtils.startsWith(name, GOLD_PREFIX);

        if (hasGoldPrefix) {
            name = name.toLowerCase();
        }

        // encrypted gold values are only exposed for gold or qualification tasks
        if (!hasGoldPrefix || goldOrQual) {
            data.put(ENCRYPTED_SUFFIX + name, encryptedAttrValue);
        }

        // Keeps the value under its stored name as well when mapping or lowering changed it. When
        // the name is unchanged, the put below writes a single entry.
        if (!dataItemValue.getName().equals(name)) {
            data.put(dataItemValue.getName(), value);
        }

        data.put(name, value);
    }

    @Override
    public List<AnswerDTO> convertAnswers(List<Answer> answers) {
        List<Answer> topAnswers = new LinkedList<>();

        for (Answer answer : answers) {
            // Answers with no parent form the top level; the full list is passed along so children
            // can be found at any depth.
            if (answer.getParentAnswer() == null) {
                topAnswers.add(answer);
            }
        }

        return convertAnswers(topAnswers, answers);
    }

    public List<AnswerDTO> convertAnswers(List<Answer> answers, List<Answer> allAnswers) {
        List<AnswerDTO> dtoAnswers = new LinkedList<>();
        // Sorts the list passed in, in place; recursion ends at answers whose children list is
        // empty.
        answers.sort(Comparator.comparingInt(Answer::getSequenceNumber));

        for (Answer answer : answers) {
            AnswerDTO dto = mapAnswer(answer);
            dto.getChildAnswers().addAll(convertAnswers(AnswerUtils.getChildren(allAnswers, answer), allAnswers));
            dtoAnswers.add(dto);
        }

        return dtoAnswers;
    }

    private AnswerDTO mapAnswer(Answer answer) {
        // The display text is the HTML form when present, otherwise the plain answer; the plain
        // answer is also passed separately.
        AnswerDTO answerDTO = new AnswerDTO(
                answer.getId(),
                answer.getAnswerCode(),
                answer.getAnswerHtml() != null ? answer.getAnswerHtml() : answer.getAnswer(),
                answer.getAnswer()
        );
        answerDTO.setId(answer.getId());
        answerDTO.setRequired(answer.getRequired());
        answerDTO.setAllowNA(answer.getAllowNA());
        answerDTO.setShuffle(answer.getShuffle());
        answerDTO.setDefaultValue(answer.getDefaultValue());
        answerDTO.setParentId(answer.getParentAnswer() != null ? answer.getParentAnswer().getId() : null);
        // Only child answers have top set explicitly; top-level ones keep the DTO's own value.
        if (answer.getParentAnswer() != null) {
            answerDTO.setTop(Boolean.FALSE);
        }
        answerDTO.setDoNotUseInAdjudication(answer.isDoNotUseInAdjudication());
        answerDTO.setHtmlClasses(answer.getHtmlClasses());
        answerDTO.setDescription(answer.getAnswerHtml());
        answerDTO.setCategory(answer.getCategory());
        answerDTO.setOriginalDocumentSource(answer.getOriginalDocumentSource());

        if (answer.getAnswerTypeCode() != null) {
            answerDTO.setType(answer.getAnswerTypeCode());
        }
        AnswerType answerTypeObject = answer.getAnswerTypeObject();
        // Options are copied for types that offer options and for free text; other types get none.
        if (answerTypeObject.isOptionsAvailable()
                || answerTypeObject.getType() == AnswerTypeEnum.FREE_TEXT) {
            answerDTO.setOptions(answer.getOptions());
        }
        // INFO_EXTRACTION options are also parsed as a JSON string-to-string map. If parsing
        // fails, the error is logged and the map keeps whatever it already held.
        if (AnswerTypeEnum.INFO_EXTRACTION.name().equals(answer.getAnswerTypeCode()) && StringUtils.isNotEmpty(answer.getOptions())) {
            try {
                Map<String, String> optionsMap = GsonUtils.GSON.fromJson(answer.getOptions(), GsonUtils.TYPE_MAP_STRING_STRING);
                answerDTO.getOptionsMap().putAll(optionsMap);
            } catch (Exception exc) {
                logger.error("Error during JSON-parsing options: " + answer.getOptions(), exc);
            }
        }
        answerDTO.setHotKey(answer.getHotKey());
        answerDTO.setIeUrlSource(answer.getIeUrlSource());
        answerDTO.setMultiValue(answer.isMultiValue());
        answerDTO.setConstantable(answer.isConstantable());
        answerDTO.setUseEmptyCell(answer.isUseEmptyCell());
        answerDTO.setUseBlocks(answer.isUseBlocks());
        answerDTO.setAppendDataStoreOptions(answer.isAppendDataStoreOptions());
        answerDTO.setRange(answer.isRange());
        answerDTO.setManualField(answer.isManualField());
        answerDTO.setAutocompleteField(answer.isAutocompleteField());
        answerDTO.setLetCustomValues(answer.isLetCustomValues());
        return answerDTO;
    }

    private String getMappedAttr(String attrName, Map<String, String> mapping) {
        // A null or empty mapping, or a missing or empty mapped value, keeps the original name.
        // Example: with {"title":"headline"}, "title" becomes "headline" and "body" stays "body".
        if (mapping == null || mapping.isEmpty()) {
            return attrName;
        }

        String newAttr = mapping.get(attrName);

        return StringUtils.isNotEmpty(newAttr) ? newAttr : attrName;
    }

    @Transactional(readOnly = true)
    @Override
    public List<QuestionDTO> getQuestions(Object obj, RunDTO run, String jsonParams) {
        List<HitSubmissionDataItem> items = dataItemService.getByHitId(run.getHitId());
        if (items.isEmpty()) {
            // Returns null, not an empty list, when the hit has no items.
            return null;
        }

        return items.stream()
                .map(item -> createQuestionDto(item, run))
                .collect(Collectors.toList());
    }

    @Override
    public void addAnswers(List<QuestionDTO> dtos, Question question) {
        for (QuestionDTO dto : dtos) {
            // Converts afresh for each DTO from a copy of the question's answers, so no two DTOs
            // share AnswerDTO objects.
            List<AnswerDTO> answerDTOs = convertAnswers(new ArrayList<>(question.getAnswers()));
            dto.setAnswers(answerDTOs);
        }
    }
}
