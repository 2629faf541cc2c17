/*
 * Manages machine work settings on top of the shared work-setting service logic. Deletion is soft
 * and is refused while any non-deleted machine config still references the setting. Copies are
 * made by cloning a stored setting and saving it under a new name. Reads look settings up by
 * template or public id, or load them with their template joined.
 */
package com.zallero.requester.service.usecase.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.MachineConfig;
import com.zallero.requester.model.Template;
import com.zallero.requester.model.usecase.MachineWorkSetting;
import com.zallero.requester.service.usecase.IMachineWorkSettingService;
import com.zallero.dorsadex.repository.usecase.IMachineConfigRepository;
import com.zallero.dorsadex.repository.usecase.IMachineWorkSettingRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link IMachineWorkSettingService}. Provides access to
 * {@link MachineWorkSetting}
 * 
 * @see IMachineWorkSettingService
 * 
 */
@Service
@Transactional
public class MachineWorkSettingService extends AbstractWorkSettingService<MachineWorkSetting> implements
        IMachineWorkSettingService {

    @Autowired
    private IMachineWorkSettingRepository repository;

    @Autowired
    private IMachineConfigRepository machineConfigRepository;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete(Long wsId) {
        // Builds an exact-match filter for non-deleted machine configs that point at this work
        // setting.
        Map<String, Object> m = new HashMap<String, Object>(2);
        m.put("machineWorkSetting.id", wsId);
        m.put("deleted", false);
        List<MachineConfig> machineConfigs = machineConfigRepository.findByProperties(m);
        boolean result = false;
        // A setting in use is left untouched and false is returned. Otherwise it is flagged
        // deleted and saved, and the row is never removed.
        if (machineConfigs.isEmpty()) {
            MachineWorkSetting ws = getById(wsId);
            ws.setDeleted(true);
            save(ws);
            result = true;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MachineWorkSetting copy(Long workSettingId, String copyName) {
        MachineWorkSetting ws = getById(workSettingId);
        // The clone is renamed before saving, so the stored original keeps its name. Whatever
        // clone() copies becomes the new setting.
        MachineWorkSetting wsCopy = ws.clone();
        wsCopy.setName(copyName);
        // Returns the saved copy rather than the clone itself.
        return save(wsCopy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<MachineWorkSetting> getByTemplate(Template template) {
        return repository.findByProperty("template", template);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public MachineWorkSetting getByPublicId(String publicId) {
        return repository.getByProperty("publicId", publicId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IGenericRepository<MachineWorkSetting, Long> getRepository() {
        return repository;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<MachineWorkSetting> getMachineWorkSettingsWithTemplates(SimpleCriteriaBuilder criteriaBuilder) {
        // Adds the template join to the caller's builder, so the builder stays changed after the
        // call.
        criteriaBuilder.join("template");
        return repository.findAllNoCache(criteriaBuilder);
    }
}
