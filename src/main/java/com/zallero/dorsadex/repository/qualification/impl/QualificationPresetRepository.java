/*
 * Finds the presets linked to a qualification requirement. It matches on the requirement's own id
 * once the requirement is saved, or else on the id of the qualification it requires.
 */
package com.zallero.dorsadex.repository.qualification.impl;

import com.zallero.dorsadex.repository.qualification.IQualificationPresetRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.QualificationRequirement;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class QualificationPresetRepository extends GenericRepository<QualificationPreset, Long> implements IQualificationPresetRepository {

    @Override
    public List<QualificationPreset> getByRequirement(QualificationRequirement requirement) {
        // A saved requirement is matched exactly. An unsaved one has no row to join, so presets
        // are matched through any requirement for the same qualification instead.
        if (requirement.getId() != null) {
            // distinct is needed because joining the requirements collection repeats a preset once
            // for each matching requirement.
            return getSession().createQuery("select distinct p from QualificationPreset p join p.qualificationRequirements r"
                    + " where r.id = :id", QualificationPreset.class)
                    .setParameter("id", requirement.getId())
                    .list();
        }
        // An unsaved requirement without a qualification matches nothing, so an empty list is
        // returned without running a query.
        if (requirement.getQualification() == null) {
            return new ArrayList<>();
        }
        return getSession().createQuery("select distinct p from QualificationPreset p join p.qualificationRequirements r"
                + " where r.qualification.id = :qualificationId", QualificationPreset.class)
                .setParameter("qualificationId", requirement.getQualification().getId())
                .list();
    }
}
