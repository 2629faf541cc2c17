package com.zallero.requester.service.qualification;

import com.zallero.account.model.License;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.QualificationLicense;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.QualificationTypeEnum;
import com.zallero.requester.model.qualification.QualificationWorkforceDTO;
import com.zallero.requester.service.IBaseService;
import com.zallero.worker.model.Worker;
import com.zallero.dorsadex.model.mes.Crowd;

import java.util.List;
import java.util.Set;

/**
 * Service for custom qualifications and for gathering the qualification requirements that apply to
 * runs, crowds and questions.
 */
public interface IQualificationService extends IBaseService<CustomQualification, Long> {

    /**
     * Looks up by the uuid property and returns the base Qualification type, so the result is not
     * necessarily a CustomQualification.
     */
    Qualification getByUUID(String uuid);

    List<Qualification> getSystem();

    /**
     * Active custom qualifications regardless of public visibility.
     */
    List<CustomQualification> getActive();

    /**
     * Active custom qualifications that are internal or that the worker holds through one of its
     * active licenses in either sandbox or production.
     */
    List<CustomQualification> getAvailableForWorker(Worker worker);

    List<CustomQualification> getActivePublic();

    /**
     * Same set as getActivePublic but with each qualification's test data store initialized, so it
     * can be read after the transaction ends.
     */
    List<CustomQualification> getActivePublicWithDependencies();

    List<CustomQualification> findAllPublic();

    List<QualificationRequirement> getQualificationRequirementsByQualification(Qualification qualification);

    /**
     * When activeOnly is false, inactive qualifications with the name are returned too.
     */
    List<CustomQualification> getByName(String name, boolean activeOnly);

    /**
     * returns qualifications supported by ClickWorker
     */
    List<Qualification> getClickWorkerQualifications();

    /**
     * returns qualifications supported by CrowdVirtualizer
     */
    List<Qualification> getLicenseAgreements();

    List<CustomQualification> getByCustomCriteria(SimpleCriteriaBuilder criteriaBuilder);

    /**
     * Counts with the same criteria getByCustomCriteria uses, so both can drive one paged listing.
     */
    int getCountByCustomCriteria(SimpleCriteriaBuilder criteriaBuilder);

    /**
     * True only when a qualification/license link exists, has a type id for the chosen environment
     * and has not been deleted from that environment.
     */
    boolean isQualificationSynchronized(Qualification qualification, License license, boolean sandbox);

    /**
     * Saves qualification/license.
     */
    QualificationLicense saveQualificationLicense(QualificationLicense qualificationLicense);

    /**
     * looks for qualification data models returned by actual qualificationRequirements of question with given run
     * and crowd
     */
    Set<QualificationRequirement> getQualificationRequirementsByRunAndCrowd(Long runId, Long crowdId);

    /**
     * Gets QualificationRequirements which are intended to be actualized (NOT actualized) for this run. QR and QP
     * qualifications are gathered together for all workforce crowds of the run
     */
    Set<QualificationRequirement> getQualificationRequirementsByRun(String runUUID);

    /**
     * Same as the UUID variant but takes an already loaded run.
     */
    Set<QualificationRequirement> getQualificationRequirementsByRun(Run run);

    /**
     * get gathered QualificationRequirements from Crowd and QualificationPresets belongs to this Crowd.
     *
     * @param loadAgreement add crowd's agreement qualification if specified
     */
    Set<QualificationRequirement> getActualQualificationRequirementsForCrowd(Question question, Crowd crowd, boolean loadAgreement);

    /**
     * get QualificationRequirement's (of specified type) from Crowd and QualificationPresets belongs to this Crowd.
     *
     * @param loadAgreement add crowd's agreement qualification if specified
     */
    Set<QualificationRequirement> getActualQualificationRequirementsForCrowd(Question question, Crowd crowd, QualificationTypeEnum type, boolean loadAgreement);

    /**
     * get gathered QualificationRequirements from QualificationPresets belongs to this Crowd. Is used for crowds fully
     * loaded with QR and QP, doesn't make additional request to load QR & QP
     *
     * @param loadAgreement add crowd's agreement qualification if specified
     */
    Set<QualificationRequirement> getActualQualificationRequirementsForInitializedCrowd(Question question, Crowd crowd, boolean loadAgreement);

    /**
     * Marks the qualification inactive and deleted and saves it; the row itself stays.
     */
    CustomQualification softDeleteQualification(Long id);

    /**
     * A blank name is invalid; a name is valid when no qualification has it or every qualification
     * having it carries the given uuid.
     */
    boolean isValidName(String name, String uuid);

    List<QualificationWorkforceDTO> getSummary(Long qualificationId);
}
