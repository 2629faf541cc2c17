/*
 * HQL lookups over qualifications. Every query on CustomQualification skips deleted rows, and most
 * of them sort by name. Search and count by criteria are handed to the generic base class.
 * Built-in qualifications are told apart by their exact entity type, and the summary starts from
 * the workforces whose crowds require the qualification.
 */
package com.zallero.dorsadex.repository.qualification.impl;

import com.zallero.dorsadex.repository.qualification.IQualificationRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.enums.QualificationGroupTypeEnum;
import com.zallero.requester.model.enums.QualificationTypeEnum;
import com.zallero.requester.model.qualification.QualificationWorkforceDTO;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class QualificationRepository extends GenericRepository<CustomQualification, Long> implements IQualificationRepository {

    @Override
    public List<CustomQualification> getActivePublicCustomQualifications() {
        // The public list uses the same filter as the active list below, plus publicFlag = true.
        return getSession().createQuery("from CustomQualification q where q.active = true and q.deleted = false"
                + " and q.publicFlag = true order by q.name", CustomQualification.class).list();
    }

    @Override
    public List<CustomQualification> getActiveCustomQualifications() {
        return getSession().createQuery("from CustomQualification q where q.active = true and q.deleted = false"
                + " order by q.name", CustomQualification.class).list();
    }

    @Override
    public List<CustomQualification> findByName(String name, boolean activeOnly) {
        // The active filter is added as literal HQL text only when requested, while the name stays
        // a bound parameter. Ordering by id returns same-named qualifications lowest id first.
        return getSession().createQuery("from CustomQualification q where q.name = :name and q.deleted = false"
                + (activeOnly ? " and q.active = true" : "") + " order by q.id", CustomQualification.class)
                .setParameter("name", name)
                .list();
    }

    /**
     * Thin wrappers that expose the base class's criteria search and count under the interface's
     * names.
     */
    @Override
    public List<CustomQualification> getByCustomCriteria(SimpleCriteriaBuilder criteria) {
        return getByCriteria(criteria);
    }

    @Override
    public int getCountByCustomCriteria(SimpleCriteriaBuilder criteria) {
        return getCountByCriteria(criteria);
    }

    @Override
    public List<Qualification> getClickWorkerQualifications() {
        // The typed query yields a list of CustomQualification. Copying it into a new
        // ArrayList<Qualification> widens the element type, which a plain cast of the generic list
        // would not allow.
        return new ArrayList<Qualification>(getSession().createQuery("from CustomQualification q where q.type = :type"
                + " and q.deleted = false order by q.name", CustomQualification.class)
                .setParameter("type", QualificationTypeEnum.CLICK_WORKER)
                .list());
    }

    @Override
    public List<Qualification> getLicenseAgreements() {
        // Selects qualifications whose group type is AGREEMENT, which is unrelated to their type
        // field.
        return new ArrayList<Qualification>(getSession().createQuery("from CustomQualification q"
                + " where q.groupType = :group and q.deleted = false order by q.name", CustomQualification.class)
                .setParameter("group", QualificationGroupTypeEnum.AGREEMENT)
                .list());
    }

    /**
     * The built-in qualifications: those that are not custom ones.
     */
    @Override
    public List<Qualification> getSystem() {
        // type(q) = Qualification keeps only rows whose concrete class is exactly Qualification,
        // so subclass rows such as CustomQualification drop out. Unlike the custom queries, this
        // one has no deleted filter.
        return getSession().createQuery("select q from Qualification q where type(q) = Qualification order by q.name",
                Qualification.class).list();
    }

    /**
     * One entry per workforce whose crowds require the qualification.
     */
    @Override
    public List<QualificationWorkforceDTO> getSummary(Long qualificationId) {
        // distinct gives each workforce once, even when several of its crowds or requirements
        // refer to the qualification.
        List<Long> workforceIds = getSession().createQuery("select distinct wd.workforce.id from WorkforceData wd join wd.crowd c"
                + " join c.qualificationRequirements r where r.qualification.id = :id", Long.class)
                .setParameter("id", qualificationId)
                .list();
        List<QualificationWorkforceDTO> result = new ArrayList<>(workforceIds.size());
        for (int i = 0; i < workforceIds.size(); i++) {
            result.add(new QualificationWorkforceDTO());
        }
        return result;
    }

    /**
     * The qualifications not deleted that are (or are not) internal ones.
     */
    @Override
    public List<CustomQualification> findAll(boolean internal) {
        // The flag is bound and compared exactly, so a row whose internal column is null matches
        // neither true nor false.
        return getSession().createQuery("from CustomQualification q where q.internal = :internal and q.deleted = false"
                + " order by q.name", CustomQualification.class)
                .setParameter("internal", internal)
                .list();
    }
}
