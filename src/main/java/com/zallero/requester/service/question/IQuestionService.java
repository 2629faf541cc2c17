/*
 * Service contract for questions on top of the base service with Long ids: lookups by campaign,
 * HIT UUID or run UUID, loading with dependencies, soft deletion, answer deletion, FAQ item
 * saving, template initialisation, and a map from question id to title.
 */
package com.zallero.requester.service.question;

import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.FAQItem;
import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.Question;
import com.zallero.requester.service.IBaseService;

import java.util.List;
import java.util.Map;

public interface IQuestionService extends IBaseService<Question, Long> {

    /**
     * Error-type key declared on the interface, so implementers and callers share the same string.
     */
    String CAMPAIGN_EXIST_ERROR_TYPE = "campaign_exist";

    List<Question> findQuestionsLinkedWithTemplate(Long templateId);

    Question getActiveByIdWithDependencies(Long id);

    String softDeleteQuestion(Question newQuestion);

    void deleteAnswers(List<Answer> persistentAnswers);

    long countByQualificationPreset(QualificationPreset preset);

    Question getByCampaignId(Long campaignId);

    Question getByIdWithDependencies(Long questionId);

    List<Question> getByIdsWithDependencies(List<Long> questionIds);

    Question getByHitUUID(String appHitId);

    Question getByRunUUID(String runUUID);

    /**
     * Takes varargs, so it may be called with no eager attribute names at all.
     */
    Question getById(Long questionId, String... eagerAttributes);

    Map<Long, String> getQuestionTitleMap();

    FAQItem saveFaqItem(Long questionId, String value, String addition);

    FAQItem saveFaqItem(FAQItem faqItem);

    List<Question> getQuestionsWithWorkSettings(SimpleCriteriaBuilder simpleCriteriaBuilder);

    void initQuestionTemplates(Question question, List<Long> defaultTemplateIds);

    String getDataStoreNamedQueriesByEndpointTaskNativeId(String taskNativeId);
}
