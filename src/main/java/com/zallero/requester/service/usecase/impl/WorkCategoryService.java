/*
 * Reads and deletes the work categories that group human, machine and composite work settings.
 * Most reads build a SimpleCriteriaBuilder with filters on executing type, enabled and deleted,
 * then join the setting collections to be loaded with the categories. Deletion checks the
 * category's human and machine settings. Any non-deleted setting blocks deletion; otherwise a
 * category still referenced by deleted settings is soft-deleted and one with no references is
 * removed.
 */
package com.zallero.requester.service.usecase.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.repository.SimpleCriteriaBuilder.Expression;
import com.zallero.requester.model.SoftDeletablePredicates;
import com.zallero.requester.model.enums.ExecutingTypeEnum;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.requester.model.usecase.WorkCategory;
import com.zallero.requester.model.usecase.WorkSetting;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.usecase.IWorkCategoryService;
import com.zallero.dorsadex.repository.usecase.IWorkCategoryRepository;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service to access work categories for business processes
 */
@Service
@Transactional
public class WorkCategoryService extends BaseService<WorkCategory, Long> implements IWorkCategoryService {

    private static final Logger logger = LoggerFactory.getLogger(WorkCategoryService.class);

    @Autowired
    private IWorkCategoryRepository repository;

    @Override
    @Transactional(readOnly = true)
    public List<WorkCategory> getByType(ExecutingTypeEnum executingType) {
        // No enabled or deleted filter is applied, so disabled and soft-deleted categories are
        // included.
        return repository.findByProperty("executingType", executingType);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkCategory> getEnabledByType(ExecutingTypeEnum executingType) {
        SimpleCriteriaBuilder simpleCriteriaBuilder = new SimpleCriteriaBuilder();
        simpleCriteriaBuilder.add(Expression.forName("executingType").eq(executingType));
        simpleCriteriaBuilder.add(Expression.forName("enabled").eq(true));
        simpleCriteriaBuilder.add(Expression.forName("deleted").eq(false));
        // All three setting collections are joined so they come loaded with the results.
        simpleCriteriaBuilder.join("workSettings", "machineWorkSettings", "compositeWorkSettings");

        return repository.findAllNoCache(simpleCriteriaBuilder);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    @Transactional(readOnly = true)
    public List<WorkCategory> getWorkCategories(ExecutingTypeEnum executingType, String... eagerAttributes) {
        SimpleCriteriaBuilder simpleCriteriaBuilder = new SimpleCriteriaBuilder();
        simpleCriteriaBuilder.add(Expression.forName("executingType").eq(executingType));
        simpleCriteriaBuilder.add(Expression.forName("enabled").eq(true));
        simpleCriteriaBuilder.add(Expression.forName("deleted").eq(false));
        // With no eager attributes nothing is joined and no or-clauses are added.
        simpleCriteriaBuilder.join(eagerAttributes);
        // Each joined attribute gets an or-condition on its own enabled flag; for example,
        // "workSettings" adds workSettings.enabled = true.
        Arrays.asList(eagerAttributes).stream().map((s) -> {
            return s + ".enabled";
        }).forEach((e) -> {
            simpleCriteriaBuilder.or(Expression.forName(e).eq(true));
        });
        return repository.findAllNoCache(simpleCriteriaBuilder);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkCategory> getMachineCategories() {
        SimpleCriteriaBuilder simpleCriteriaBuilder = new SimpleCriteriaBuilder();
        // Only the executing type is filtered, so soft-deleted or disabled machine categories are
        // returned as well.
        simpleCriteriaBuilder.add(Expression.forName("executingType").eq(ExecutingTypeEnum.MACHINE));
        List<WorkCategory> list = repository.getByCriteria(simpleCriteriaBuilder);
        for (WorkCategory workCategory : list) {
            // Deleted machine settings are pruned from each loaded category's collection through
            // the iterator, which allows removal while iterating.
            Iterator<MachineWorkSetting> it = workCategory.getMachineWorkSettings().iterator();
            while (it.hasNext()) {
                MachineWorkSetting workSetting = it.next();
                if (workSetting.isDeleted()) it.remove();
            }
        }
        return list;
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getCategoriesNames(ExecutingTypeEnum executingType) {
        return repository.getCategoriesNamesByType(executingType);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkCategory> getCategoriesWithWorksettings() {
        SimpleCriteriaBuilder simpleCriteriaBuilder = new SimpleCriteriaBuilder();
        // Only categories are filtered by deleted; the joined human and machine settings are not.
        simpleCriteriaBuilder.add(Expression.forName("deleted").eq(false));
        simpleCriteriaBuilder.join("workSettings", "machineWorkSettings");
        List<WorkCategory> categories = repository.findAllNoCache(simpleCriteriaBuilder);
        return categories;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, List<Pair<String, String>>> getTasksToWorksettingMap() {
        return repository.getTasksToWorksettingMap();
    }

    @Override
    public boolean delete(Long categoryId) {
        boolean res = false;
        WorkCategory category = repository.getById(categoryId);
        // Any non-deleted human or machine setting blocks deletion, and false is returned.
        boolean referencedByActiveEntity = isReferencedByActiveEntity(category);
        if (!referencedByActiveEntity) {
            // A category with one deleted machine setting and no active ones is soft-deleted; with
            // no settings at all it is hard-deleted. Both paths return true.
            performSmartDeletion(category);
            res = true;
        } else {
            logger.info("Skipped deletion of {} because of active references", category);
        }
        return res;
    }

    @Override
    @Transactional(readOnly = true)
    public WorkCategory findByPublicId(String publicId) {
        List<WorkCategory> categories = repository.findByProperty("publicId", publicId);
        WorkCategory res = null;
        // Returns the first match, or null when no category has this public id.
        if (CollectionUtils.isNotEmpty(categories)) {
            res = categories.get(0);
        }
        logger.trace("WorkCategory for {} : {}", publicId, res);
        return res;
    }

    @Override
    protected IGenericRepository<WorkCategory, Long> getRepository() {
        return repository;
    }

    private void performSmartDeletion(WorkCategory category) {
        boolean referencedByDeletedEntity = isReferencedByDeletedEntity(category);
        if (referencedByDeletedEntity) {
            // Soft deletion keeps the row so the deleted settings still have a category to point
            // to.
            category.deleteSoftly();
            repository.saveOrUpdate(category);
            logger.info("Softly deleted {}", category);
        } else {
            logger.info("Hard deleted {}", category);
            repository.delete(category);
        }
    }

    private boolean isReferencedByDeletedEntity(WorkCategory category) {
        // Composite work settings are not examined by either reference check.
        Iterable<WorkSetting> deletedHumanSettings = Iterables.filter(category.getWorkSettings(), SoftDeletablePredicates.DELETED);
        Iterable<MachineWorkSetting> deletedMachineSettings = Iterables.filter(category.getMachineWorkSettings(),
                SoftDeletablePredicates.DELETED);
        return !Iterables.isEmpty(deletedHumanSettings) || !Iterables.isEmpty(deletedMachineSettings);
    }

    private boolean isReferencedByActiveEntity(WorkCategory category) {
        Iterable<WorkSetting> activeHumanSettings = Iterables.filter(category.getWorkSettings(), SoftDeletablePredicates.NOT_DELETED);
        Iterable<MachineWorkSetting> activeMachineSettings = Iterables.filter(category.getMachineWorkSettings(),
                SoftDeletablePredicates.NOT_DELETED);
        return !Iterables.isEmpty(activeHumanSettings) || !Iterables.isEmpty(activeMachineSettings);
    }

}
