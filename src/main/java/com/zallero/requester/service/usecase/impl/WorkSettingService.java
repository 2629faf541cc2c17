/*
 * Manages work settings. It deletes them according to which questions still refer to them, copies
 * them by cloning, prepares them for export by turning rule items into attached business rules,
 * and passes lookups through to the work-setting repository. Deletion asks the question repository
 * how many questions with a given status point at the setting. Active references block deletion,
 * references from deleted questions lead to a soft delete, and no references lead to a hard
 * delete. Because of the class-level transaction, methods not marked read-only run read-write, and
 * the inherited base reaches storage through getRepository.
 */
package com.zallero.requester.service.usecase.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.enums.EntityStatus;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.model.usecase.WorkSettingContentType;
import com.zallero.requester.model.usecase.WorkSettingItem;
import com.zallero.requester.service.rule.IRuleService;
import com.zallero.requester.service.usecase.IWorkSettingService;
import com.zallero.dorsadex.repository.question.IQuestionRepository;
import com.zallero.dorsadex.repository.usecase.IWorkSettingRepository;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class WorkSettingService extends AbstractWorkSettingService<WorkSetting> implements IWorkSettingService {
    private static final Logger logger = LoggerFactory.getLogger(WorkSettingService.class);

    @Autowired
    private IWorkSettingRepository repository;
    @Autowired
    private IQuestionRepository questionRepository;
    @Autowired
    private IRuleService ruleService;

    @Override
    public boolean delete(Long usecaseId) {
        boolean deleted = false;

        boolean hasActiveReferences = isReferencedByActiveEntity(usecaseId);
        if (!hasActiveReferences) {
            performSmartDeletion(usecaseId);
            deleted = true;
        }

        return deleted;
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkSetting> getByTemplate(Template template) {
        return repository.findByProperty("template", template);
    }

    /**
     * Fails as getById does for an unknown id; the clone is renamed and whatever save returns is
     * handed back.
     */
    @Override
    public WorkSetting copy(Long workSettingId, String copyName) {
        WorkSetting ws = getById(workSettingId);
        WorkSetting wsCopy = ws.clone();
        wsCopy.setName(copyName);
        return save(wsCopy);
    }

    /**
     * Mutates and returns the given setting, and null comes back as null. Items with a blank value
     * and QUALIFICATIONS items are dropped. Each ADJUDICATION_RULE or QUALIFICATION_RULE item is
     * read as a rule id, its rule is loaded with the template association and added to the
     * business rules, and the item is then removed. Items of other types stay. A non-numeric rule
     * value makes Long.parseLong throw NumberFormatException.
     */
    @Override
    @Transactional(readOnly = true)
    public WorkSetting initWorkSettingRulesForExport(WorkSetting ws) {
        logger.debug("Init rules for {} before export", ws);

        if (ws != null) {
            // Removal goes through the iterator so the item collection can shrink while it is
            // walked; removing through the collection itself during the loop would throw
            // ConcurrentModificationException on the standard collections.
            Iterator<WorkSettingItem> itemIterator = ws.getItems().iterator();
            while (itemIterator.hasNext()) {
                WorkSettingItem item = itemIterator.next();
                String value = item.getValue();

                if (StringUtils.isBlank(value)) {
                    itemIterator.remove();
                    continue;
                }

                switch (item.getType()) {
                case QUALIFICATIONS:
                    itemIterator.remove();
                    break;

                case ADJUDICATION_RULE:
                case QUALIFICATION_RULE:
                    if (StringUtils.isNotBlank(value)) {
                        // Example: a QUALIFICATION_RULE item with value "42" loads rule 42, adds
                        // it to the business rules and leaves no item behind.
                        BusinessRule rule = ruleService.getByIdEager(Long.parseLong(value),
                                Arrays.asList("template"));
                        ws.getBusinessRules().add(rule);
                        itemIterator.remove();
                    }
                    break;
                }
            }
        }

        return ws;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isReferencedByActiveEntity(Long settingId) {
        return hasReferencesOfType(settingId, EntityStatus.ACTIVE);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isReferencedBySoftlyDeletedEntity(Long settingId) {
        return hasReferencesOfType(settingId, EntityStatus.DELETED);
    }

    @Override
    @Transactional(readOnly = true)
    public int countByQualificationPreset(Long id) {
        return repository.getCountByQualificationPresetId(id);
    }

    @Override
    @Transactional(readOnly = true)
    public Map<Long, String> getWorkSettingTitleMap(Set<Long> workSettingIds) {
        return repository.getWorkSettingTitleMap(workSettingIds);
    }

    @Override
    protected IGenericRepository<WorkSetting, Long> getRepository() {
        return repository;
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkSetting> findByContentType(WorkSettingContentType type) {
        return repository.findByProperty("contentType", type);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkSetting> getWorkSettingsWithTemplates(SimpleCriteriaBuilder criteriaBuilder) {
        // The join is added to the caller's builder, which stays changed after the call.
        criteriaBuilder.join("template");
        return repository.findAllNoCache(criteriaBuilder);
    }

    /**
     * True when at least one question has workSetting.id equal to settingId and the given status.
     */
    private boolean hasReferencesOfType(Long settingId, EntityStatus status) {
        Map<String, Object> properties = createSearchCriteria(settingId, status);
        Long activeReferences = questionRepository.countByProperties(properties);

        return activeReferences > 0;
    }

    private Map<String, Object> createSearchCriteria(Long settingId, EntityStatus status) {
        // Sized for exactly the two criteria put below.
        Map<String, Object> properties = Maps.newHashMapWithExpectedSize(2);
        properties.put("workSetting.id", settingId);
        properties.put("status", status);
        return properties;
    }

    /**
     * Runs only after delete found no active references. A setting still referenced by deleted
     * questions is kept as a soft-deleted row, so those questions still have a row to point at;
     * otherwise the row is removed by id. The internal call below runs inside delete's
     * transaction, not through the Spring proxy, so its read-only setting does not apply.
     */
    private void performSmartDeletion(Long usecaseId) {
        boolean hasSoftlyDeletedReferences = isReferencedBySoftlyDeletedEntity(usecaseId);

        if (hasSoftlyDeletedReferences) {
            WorkSetting useCase = repository.getById(usecaseId);
            useCase.deleteSoftly();
            save(useCase);

            logger.info("Softly deleted {}", useCase);
        } else {
            repository.delete(usecaseId);
            logger.info("Hard deleted usecase #{}", usecaseId);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public WorkSetting getByPublicId(String publicId) {
        return repository.getByProperty("publicId", publicId);
    }
}
