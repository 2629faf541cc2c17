/*
 * Implements the qualification preset service as a transactional Spring bean that forwards every
 * call to the preset repository. The requirement lookup runs read-only, and the generic operations
 * reach the same repository through the getRepository hook.
 */
package com.zallero.requester.service.qualification.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.qualification.IQualificationPresetService;
import com.zallero.dorsadex.repository.qualification.IQualificationPresetRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class QualificationPresetService extends BaseService<QualificationPreset, Long> implements
        IQualificationPresetService {

    /**
     * Spring leaves this field null when no matching repository bean is present, because the
     * injection is optional.
     */
    @Autowired(required = false)
    private IQualificationPresetRepository qualificationPresetRepository;

    @Override
    @Transactional(readOnly = true)
    public List<QualificationPreset> getByRequirement(QualificationRequirement qualificationRequirement) {
        return qualificationPresetRepository.getByRequirement(qualificationRequirement);
    }

    @Override
    protected IGenericRepository<QualificationPreset, Long> getRepository() {
        // The raw cast lets the preset-specific repository be returned under the generic
        // repository type this hook declares.
        return (IGenericRepository) qualificationPresetRepository;
    }
}
