/*
 * Transactional service that reads, saves and deletes Question entities. It queries active
 * questions by property or by criteria. save prepares a question before merging it: it sets the
 * currency and identifiers, links child items and numbers them, and rejects duplicate answer
 * codes. Soft delete removes the question outright when no campaign uses it, and refuses when any
 * active campaign does. The read-only getters initialize lazy associations inside the transaction,
 * so callers can walk them once it ends.
 */
package com.zallero.requester.service.question.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.Answer;
import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.FAQItem;
import com.zallero.requester.model.InstructionItem;
import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.QuestionRuleMap;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.CampaignStatus;
import com.zallero.requester.model.enums.EntityStatus;
import com.zallero.requester.model.enums.TemplateTypeEnum;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.question.IQuestionService;
import com.zallero.requester.service.template.ITemplateService;
import com.zallero.requester.service.usecase.IWorkSettingService;
import com.zallero.utils.HibernateUtils;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.repository.answer.IAnswerRepository;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.zallero.dorsadex.repository.qualification.IQualificationPresetRepository;
import com.zallero.dorsadex.repository.question.IFAQItemRepository;
import com.zallero.dorsadex.repository.question.IQuestionRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service manages Tasks
 *
 */
@Service
@Transactional
public class QuestionService extends BaseService<Question, Long> implements IQuestionService {
    private static final Logger logger = LoggerFactory.getLogger(QuestionService.class);
    /**
     * Written into every question on save, whatever currency it held before.
     */
    private static final String USD_CURRENCY = "USD";

    @Autowired
    private IQuestionRepository questionRepository;

    @Autowired
    private IAnswerRepository answerRepository;

    @Autowired
    private ICampaignRepository campaignRepository;

    @Autowired
    private IQualificationPresetRepository qualificationPresetRepository;

    @Autowired
    private IFAQItemRepository ifaqItemRepository;

    @Autowired
    private ITemplateService templateService;

    @Autowired
    private IWorkSettingService workSettingService;

    @Override
    public List<Question> findAll() {
        // Only questions with ACTIVE status are returned, not every row.
        return questionRepository.findByProperty("status", EntityStatus.ACTIVE);
    }

    /**
     * Adds both the ACTIVE status condition and the caller's property condition to a single
     * criteria builder.
     */
    private List<Question> findActiveByProperty(String property, Object value) {
        SimpleCriteriaBuilder simpleCriteriaBuilder = new SimpleCriteriaBuilder();
        simpleCriteriaBuilder.add(SimpleCriteriaBuilder.Expression.forName("status").eq(EntityStatus.ACTIVE));
        simpleCriteriaBuilder.add(SimpleCriteriaBuilder.Expression.forName(property).eq(value));
        return questionRepository.findAll(simpleCriteriaBuilder);
    }

    @Override
    public List<Question> findQuestionsLinkedWithTemplate(Long templateId) {
        // The property path goes through the templates association and matches on a linked
        // template's id.
        return findActiveByProperty("templates.id", templateId);
    }

    @Override
    @Transactional(readOnly = true)
    public Question getActiveByIdWithDependencies(Long questionId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("id", questionId);
        properties.put("status", EntityStatus.ACTIVE);
        // Templates and answers are fetched eagerly. When several questions match, the first one
        // is returned; when none match, the result is null.
        List<Question> questions = questionRepository.findEagerByProperties(properties,
                new String[]{"templates", "answers"});
        if (CollectionUtils.isEmpty(questions)) {
            return null;
        }
        return questions.get(0);
    }

    @Override
    public Question save(Question question) {
        question.setCurrency(USD_CURRENCY);
        // Only a question without an id gets a fresh UUID; an existing one keeps its UUID across
        // saves.
        if (question.getId() == null) {
            question.setUuid(UUIDUtils.generateUUID());
        }

        if (question.getCreationDate() == null) {
            question.setCreationDate(new Date());
        }

        // The children are linked and numbered before the duplicate check. That check throws
        // before merge, so a question with clashing answer codes is never merged, and the runtime
        // exception rolls back the transaction.
        initAnswers(question);
        initInstructionItems(question);
        initFaqItems(question);
        checkAnswerCodeOnDuplication(question);
        initQualificationPresetName(question);
        initTaskTemplate(question);
        // A work setting that reports itself blank is replaced by the one returned from
        // workSettingService.getBlank().
        if (question.getWorkSetting().isBlank()) {
			WorkSetting blankUseCase = workSettingService.getBlank();
			question.setWorkSetting(blankUseCase);
		}

        // Everything after this line works on the instance merge returns, not on the argument.
        Question savedQuestion = questionRepository.merge(question);
        Hibernate.initialize(savedQuestion.getWorkSetting());
        // The template id and content are copied from the saved hit template onto the returned
        // question.
        savedQuestion.setTemplateId(savedQuestion.getHitTemplate().getId());
        savedQuestion.setTemplateContent(savedQuestion.getHitTemplate().getContent());
        return savedQuestion;
    }

    private void initFaqItems(Question question) {
        List<FAQItem> items = question.getFaqItems();
        // Sequence numbers follow list order and start at 1, so three items become 1, 2 and 3.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setQuestion(question);
            items.get(i).setSequenceNumber(i + 1);
        }
    }

    @Override
    public FAQItem saveFaqItem(Long questionId, String message, String replyMessage) {
        FAQItem faqItem = new FAQItem(message, replyMessage);
        Question question = getById(questionId);
        faqItem.setQuestion(question);
        // The new item is numbered after the ones already on the question: with 4 FAQ items it
        // gets 5.
        faqItem.setSequenceNumber(question.getFaqItems().size() + 1);
        return saveFaqItem(faqItem);
    }

    @Override
    public FAQItem saveFaqItem(FAQItem item) {
        return ifaqItemRepository.merge(item);
    }

    @Override
    public String softDeleteQuestion(Question question) {
        List<Campaign> campaigns = campaignRepository.findByProperty("question", question);
        // A question that no campaign references is deleted by id, not soft-deleted, and an empty
        // string signals success.
        if (campaigns.isEmpty()) {
            questionRepository.delete(question.getId());
            return "";
        }

        boolean isCampaignActivated = false;
        for (Campaign campaign : campaigns) {
            if (CampaignStatus.ACTIVE == campaign.getStatus()) {
                isCampaignActivated = true;
                break;
            }
        }

        // One ACTIVE campaign is enough to refuse, and the "campaign_exist" string is returned in
        // place of an exception.
        if (isCampaignActivated) {
            return "campaign_exist";
        }

        // When the referencing campaigns are all inactive, the question is only marked deleted and
        // merged, and stays in place for them.
        question.deleteSoftly();
        questionRepository.merge(question);

        return "";
    }

    @Override
    public void deleteAnswers(List<Answer> answersForDelete) {
        // Answers are deleted one at a time, by id.
        for (Answer a : answersForDelete) {
            answerRepository.delete(a.getId());
        }
    }

    @Override
    @Transactional(readOnly = true)
    public long countByQualificationPreset(QualificationPreset preset) {
        return questionRepository.countByProperty("qualificationPreset", preset, false);
    }

    @Override
    @Transactional(readOnly = true)
    public Question getByCampaignId(Long campaignId) {
        // The preset and requirements of the question, and of each crowd in its workforce, are
        // loaded while the read-only transaction is still open.
        Question question = questionRepository.getByCampaignId(campaignId);
        if (question != null) {
            Hibernate.initialize(question.getQualificationPreset());
            Hibernate.initialize(question.getQualificationRequirements());
            List<Crowd> crowds = question.getWorkforce().getCrowds();
            for (Crowd crowd : crowds) {
                Hibernate.initialize(crowd.getQualificationPreset());
                Hibernate.initialize(crowd.getQualificationRequirements());
            }
        }
        return question;
    }

    @Override
    @Transactional(readOnly = true)
    public Question getByIdWithDependencies(Long questionId) {
        // The work setting is fetched eagerly, and the remaining associations are loaded by
        // loadDependencies, which does nothing for a null question.
        Question question = getByIdEager(questionId, "workSetting");
        loadDependencies(question);
        return question;
    }

    @Override
    @Transactional(readOnly = true)
    public List<Question> getByIdsWithDependencies(List<Long> questionIds) {
        List<Question> questions = getByIdsEager(questionIds, Arrays.asList("workSetting", "templates"));
        // A null or empty lookup result becomes an empty list, so callers never receive null here.
        if (CollectionUtils.isEmpty(questions)) {
            return Collections.emptyList();
        }
        for (Question question : questions) {
            loadDependencies(question);
        }
        return questions;
    }

    @Override
    protected IGenericRepository<Question, Long> getRepository() {
        return questionRepository;
    }

    private void initInstructionItems(Question question) {
        List<InstructionItem> items = question.getInstructionItems();
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setQuestion(question);
            items.get(i).setSequenceNumber(i + 1);
        }
    }

    private void initAnswers(Question question) {
        List<Answer> answers = question.getAnswers();
        for (Answer answer : answers) {
            answer.setQuestion(question);
        }
    }

    private void initTaskTemplate(Question question) {
        Template newTaskTemplate = question.getHitTemplate();
        Long templateId = newTaskTemplate.getId();
        // Only a template without an id gets a UUID and a creation date; a stored template is left
        // as it is.
        if (templateId == null) {
            newTaskTemplate.setUuid(UUIDUtils.generateUUID());
            newTaskTemplate.setCreationDate(new Date());
        }
    }

    private void initQualificationPresetName(Question question) {
        QualificationPreset preset = question.getQualificationPreset();
        if (preset != null) {
            // The preset on the question is replaced by the one loaded by its id; a null preset
            // stays null.
            preset = qualificationPresetRepository.getById(preset.getId());
        }
        question.setQualificationPreset(preset);
    }

    /**
     * Compares every pair of answers and throws on the first equal answerCode. For codes A, B, A
     * the pair at i = 0, j = 2 throws. With zero or one answer the outer loop does not run.
     */
    private void checkAnswerCodeOnDuplication(Question question) {
        int size = question.getAnswers().size();
        for (int i = 0; i < size - 1; i++) {
            Answer a = question.getAnswers().get(i);
            for (int j = i + 1; j < size; j++) {
                Answer b = question.getAnswers().get(j);
                if (a.getAnswerCode().equals(b.getAnswerCode())) {
                    throw new RuntimeException("You are trying to save Answers with duplicated answerCode");
                }
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Question getByHitUUID(String hitUUID) {
        return questionRepository.getByHitUUID(hitUUID);
    }

    @Override
    @Transactional(readOnly = true)
    public Question getByRunUUID(String runUUID) {
        return questionRepository.getByRunUUID(runUUID);
    }

    @Override
    @Transactional(readOnly = true)
    public Question getById(Long id, String... associations) {
        return questionRepository.getEager("id", id, associations);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, String> getQuestionTitleMap() {
        return questionRepository.getQuestionTitleMap();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Question> getQuestionsWithWorkSettings(SimpleCriteriaBuilder criteriaBuilder) {
        criteriaBuilder.join("workSetting");
        return questionRepository.findAllNoCache(criteriaBuilder);
    }

    @Override
    @Transactional(readOnly = true)
    public void initQuestionTemplates(Question question, List<Long> templateIds) {
        // The template set is first rebuilt if required, then cleared of every replaceable type,
        // and only then refilled with the templates loaded by id, questions included.
        HibernateUtils.rebuildSetIfRequired(question.getTemplates());
        for (TemplateTypeEnum type : TemplateTypeEnum.REPLACEABLE_TYPES) {
            question.removeTemplate(type);
        }
        if (!templateIds.isEmpty()) {
            List<Template> templates = templateService.getByIdsEager(templateIds, Collections.singletonList("questions"));
            question.getTemplates().addAll(templates);
        }
    }

    @Override
    public String getDataStoreNamedQueriesByEndpointTaskNativeId(
            String endpointTaskNativeId) {
        String query = questionRepository.getDataStoreNamedQueriesByEndpointTaskNativeId(endpointTaskNativeId);
        // StringUtils.isEmpty treats both null and "" as missing, and in either case the same id
        // is tried again as a hit UUID.
        if (StringUtils.isEmpty(query)) {
            query = questionRepository.getDataStoreNamedQueriesByHitUUID(endpointTaskNativeId);
        }
        return query;
    }

    private void loadDependencies(Question question) {
        // Each lazy association is touched inside the transaction. The business rule of each rule
        // map, and the optional preset and work setting, are loaded only when present.
        if (question != null) {
            Hibernate.initialize(question.getRestrictedCountries());
            Hibernate.initialize(question.getInstructionItems());
            Hibernate.initialize(question.getFaqItems());
            Hibernate.initialize(question.getAnswers());
            Hibernate.initialize(question.getTemplates());
            Hibernate.initialize(question.getQualificationRequirements());
            Hibernate.initialize(question.getQuestionRuleMaps());
            for (QuestionRuleMap map : question.getQuestionRuleMaps()) {
                Hibernate.initialize(map.getBusinessRule());
            }

            QualificationPreset qualificationPreset = question.getQualificationPreset();
            if (qualificationPreset != null) {
                Hibernate.initialize(qualificationPreset.getQualificationRequirements());
            }

            if (question.getWorkSetting() != null) {
                Hibernate.initialize(question.getWorkSetting().getWorkSettingSteps());
                Hibernate.initialize(question.getWorkSetting().getTemplate());
                Hibernate.initialize(question.getWorkSetting().getAnswers());
            }
        }
    }
}
