/*
 * Manages custom qualifications for requesters: most lookups forward to the qualification
 * repository inside read-only transactions, while saves stamp a UUID and an update date. It
 * decides which active qualifications a worker may see by matching the worker's licenses against
 * each qualification's per-license record, in sandbox and non-sandbox environments. Requirement
 * gathering reloads crowds with their requirements and preset qualifications eagerly, lets the
 * run's Question combine them, and can append an agreement requirement that is built but never
 * persisted. It also checks name uniqueness and turns a crowd's agreement into a check URL derived
 * from the license's submit URL.
 */
package com.zallero.requester.service.qualification.impl;

import com.zallero.account.model.License;
import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.QualificationLicense;
import com.zallero.requester.model.QualificationRequirement;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsComparatorTypeEnum;
import com.zallero.requester.model.enums.QualificationTypeEnum;
import com.zallero.requester.model.qualification.QualificationWorkforceDTO;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.mes.ICrowdService;
import com.zallero.requester.service.qualification.IQualificationService;
import com.zallero.requester.service.run.IRunService;
import com.zallero.utils.UUIDUtils;
import com.zallero.worker.model.Worker;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.repository.account.ILicenseRepository;
import com.zallero.dorsadex.repository.qualification.IQualificationLicenseRepository;
import com.zallero.dorsadex.repository.qualification.IQualificationRepository;
import com.zallero.dorsadex.repository.qualification.IQualificationRequirementRepository;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class QualificationService extends BaseService<CustomQualification, Long> implements IQualificationService {

    private static final Logger logger = LoggerFactory.getLogger(QualificationService.class);

    /**
     * These two constants form the tail of the agreement link, e.g. "<application
     * URL>/predefined/check?qualifications=<type id>".
     */
    public static final String CV_AGREEMENT_CONTROLLER_PATH = "predefined/check";
    public static final String CV_AGREEMENT_PARAM_NAME = "qualifications";

    @Autowired
    private IQualificationRepository repository;

    @Autowired
    private IQualificationRequirementRepository qualificationRequirementRepository;

    @Autowired
    private IQualificationLicenseRepository qualificationLicenseRepository;

    @Autowired
    private IRunService runService;

    @Autowired
    private ICrowdService crowdService;

    @Autowired
    private ILicenseRepository licenseRepository;

    /**
     * Assigns a UUID only when none is set, so updates keep the existing identifier; the last
     * update date is refreshed on every save, including soft deletes.
     */
    @Override
    public CustomQualification save(CustomQualification qualification) {
        logger.debug("Saving qualification '{}'", qualification.getName());
        if (qualification.getUuid() == null) {
            qualification.setUuid(UUIDUtils.generateUUID());
        }
        qualification.setLastUpdateDate(new Date());
        return super.save(qualification);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Qualification> getSystem() {
        return repository.getSystem();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Qualification> getClickWorkerQualifications() {
        return repository.getClickWorkerQualifications();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Qualification> getLicenseAgreements() {
        return repository.getLicenseAgreements();
    }

    @Override
    @Transactional(readOnly = true)
    public Qualification getByUUID(String uuid) {
        return (Qualification) repository.getByProperty("uuid", uuid);
    }

    @Override
    @Transactional(readOnly = true)
    public List<CustomQualification> getActive() {
        return repository.getActiveCustomQualifications();
    }

    /**
     * Internal qualifications are always included; any other active qualification is kept only
     * when one of the worker's licenses makes it available to that worker.
     */
    @Override
    @Transactional(readOnly = true)
    public List<CustomQualification> getAvailableForWorker(Worker worker) {
        List<CustomQualification> customQualifications = repository.getActiveCustomQualifications();
        List<CustomQualification> result = new ArrayList<CustomQualification>();

        // The worker's license set is read once and reused for every qualification in the loop.
        Set<License> workerLicenses = worker.getActiveUniqueLicenses();
        for (CustomQualification qualification : customQualifications) {
            if (qualification.isInternal() || isWorkerHasQualification(worker, workerLicenses, qualification)) {
                result.add(qualification);
            }
        }
        return result;
    }

    /**
     * Returns true at the first license that both has a QualificationLicense on this qualification
     * and matches the worker in the sandbox or non-sandbox environment. Licenses with no link to
     * the qualification are skipped, and an empty license set yields false.
     */
    private boolean isWorkerHasQualification(Worker worker, Set<License> workerLicenses,
            CustomQualification qualification) {
        for (License license : workerLicenses) {
            QualificationLicense qualificationLicense = qualification.getQualificationLicense(license);
            if (qualificationLicense == null) {
                continue;
            }
            // The sandbox environment is tried first; the non-sandbox check runs only when the
            // sandbox check fails.
            if (isQualificationAvailableToWorker(worker, license, qualificationLicense, true) ||
                    isQualificationAvailableToWorker(worker, license, qualificationLicense, false)) {
                return true;
            }
        }
        return false;
    }

    private boolean isQualificationAvailableToWorker(Worker worker, License license,
            QualificationLicense qualificationLicense, boolean sandbox) {
        // Both conditions must hold for the same environment flag, so a worker from the sandbox
        // environment does not qualify through availability that exists only outside the sandbox.
        return worker.isWorkerFromEnv(sandbox, license) && qualificationLicense.isQualificationAvailable(sandbox);
    }

    @Override
    @Transactional(readOnly = true)
    public List<CustomQualification> getActivePublic() {
        return repository.getActivePublicCustomQualifications();
    }

    @Override
    @Transactional(readOnly = true)
    public List<CustomQualification> getActivePublicWithDependencies() {
        // Hibernate.initialize forces each test data store to load while the transaction is still
        // open, so callers can read it after the method returns without a lazy-loading failure.
        List<CustomQualification> activePublicCustomQualifications = repository.getActivePublicCustomQualifications();
        for (CustomQualification customQualification : activePublicCustomQualifications) {
            Hibernate.initialize(customQualification.getTestDataStore());
        }
        return activePublicCustomQualifications;
    }

    @Override
    @Transactional(readOnly = true)
    public List<CustomQualification> findAllPublic() {
        return repository.findAll(false);
    }

    @Override
    @Transactional(readOnly = true)
    public List<QualificationRequirement> getQualificationRequirementsByQualification(Qualification qualification) {
        // Filters requirements on their qualification property and names "question" as the
        // association to load along with them.
        return qualificationRequirementRepository
                .findEager("qualification", qualification, new String[] { "question" });
    }

    @Override
    @Transactional(readOnly = true)
    public List<CustomQualification> getByName(String name, boolean activeOnly) {
        return repository.findByName(name, activeOnly);
    }

    @Override
    protected IGenericRepository<CustomQualification, Long> getRepository() {
        return (IGenericRepository) repository;
    }

    @Override
    @Transactional(readOnly = true)
    public List<CustomQualification> getByCustomCriteria(SimpleCriteriaBuilder criteriaBuilder) {
        return repository.getByCustomCriteria(criteriaBuilder);
    }

    @Override
    @Transactional(readOnly = true)
    public int getCountByCustomCriteria(SimpleCriteriaBuilder criteriaBuilder) {
        return repository.getCountByCustomCriteria(criteriaBuilder);
    }

    @Override
    public boolean isQualificationSynchronized(Qualification qualification, License license, boolean sandbox) {
        QualificationLicense ql = qualification.getQualificationLicense(license);
        // All three conditions are needed. For example, a link with a sandbox type id that is
        // marked deleted from the sandbox returns false for sandbox=true, and a missing link also
        // returns false.
        return ql != null && ql.getQualificationTypeId(sandbox) != null && !ql.isDeletedFromEnv(sandbox);
    }

    @Override
    public QualificationLicense saveQualificationLicense(QualificationLicense qualificationLicense) {
        return qualificationLicenseRepository.merge(qualificationLicense);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<QualificationRequirement> getQualificationRequirementsByRunAndCrowd(Long runId, Long crowdId) {
        // The run and the crowd are loaded by id, and the crowd is not eagerly initialised here,
        // unlike in the methods below.
        Run run = runService.getById(runId);
        Question question = run.getQuestion();
        Crowd crowd = crowdService.getById(crowdId);
        return question.getActualQualificationRequirementsForCrowd(crowd);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<QualificationRequirement> getQualificationRequirementsByRun(String runUUID) {
        Run run = runService.getByUUID(runUUID);
        return getQualificationRequirementsByRun(run);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<QualificationRequirement> getQualificationRequirementsByRun(Run run) {
        Question question = run.getQuestion();
        // Reloads every crowd of the run's workforce with its qualification requirements eager.
        // The Question then combines them all, with a null type, as the untyped crowd overload
        // also passes.
        Workforce workforce = run.getDescription().getWorkforce();

        // The list is presized to the number of workforce crowds, because exactly one reloaded
        // crowd is added per crowd.
        List<Crowd> loadedCrowds = new ArrayList<Crowd>(workforce.getCrowds().size());
        for (Crowd crowd : workforce.getCrowds()) {
            loadedCrowds.add(crowdService.getByIdEager(crowd.getId(), "qualificationRequirements"));
        }
        return question.getActualQualificationRequirementsForCrowds(null, loadedCrowds);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<QualificationRequirement>
            getActualQualificationRequirementsForCrowd(Question question, Crowd crowd, boolean loadAgreement) {
        // Passes a null type to the typed overload, which forwards it unchanged to the Question.
        return getActualQualificationRequirementsForCrowd(question, crowd, null, loadAgreement);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<QualificationRequirement> getActualQualificationRequirementsForCrowd(Question question, Crowd crowd,
            QualificationTypeEnum type, boolean loadAgreement) {
        // Only the id of the passed crowd is used for the requirements; a fresh copy is loaded
        // with requirements and preset qualifications eager, so a detached or partly loaded crowd
        // argument still works.
        Crowd initializedCrowd =
                crowdService.getByIdEager(crowd.getId(), Arrays.asList("qualificationRequirements",
                        "qualificationPreset.qualifications"));
        Set<QualificationRequirement> requirements =
                question.getActualQualificationRequirementsForCrowds(type, Collections.singletonList(initializedCrowd));
        // The agreement requirement is added only when requested and when the crowd has an
        // agreement id; otherwise the set holds just what the Question returned.
        if (loadAgreement) {
            QualificationRequirement agreementRequirements = getAgreementRequirements(crowd);
            if (agreementRequirements != null) {
                requirements.add(agreementRequirements);
            }
        }
        return requirements;
    }

    @Override
    @Transactional(readOnly = true)
    public Set<QualificationRequirement> getActualQualificationRequirementsForInitializedCrowd(Question question,
            Crowd crowd, boolean loadAgreement) {
        // The crowd is used as given, so the caller must already have loaded its requirements and
        // preset qualifications, because no reload happens here.
        Set<QualificationRequirement> requirements =
                question.getActualQualificationRequirementsForCrowds(null, Collections.singletonList(crowd));
        if (loadAgreement) {
            QualificationRequirement agreementRequirements = getAgreementRequirements(crowd);
            if (agreementRequirements != null) {
                requirements.add(agreementRequirements);
            }
        }
        return requirements;
    }

    /**
     * Builds an unsaved requirement for the crowd's agreement qualification, comparing EqualTo
     * against AGREEMENT_ANSWER_SCORE. It returns null when the crowd has no agreement id.
     */
    private QualificationRequirement getAgreementRequirements(Crowd crowd) {
        QualificationRequirement requirement = null;
        if (crowd.getAgreementId() != null) {
            CustomQualification agreement = repository.getById(crowd.getAgreementId());
            requirement = new QualificationRequirement();
            requirement.setQualification(agreement);
            requirement.setComparatorType(AwsComparatorTypeEnum.EqualTo);
            requirement.setCrowd(crowd);
            requirement.setValue(QualificationRequirement.AGREEMENT_ANSWER_SCORE);
        }
        return requirement;
    }

    @Override
    public CustomQualification softDeleteQualification(Long id) {
        CustomQualification qualification = getById(id);
        qualification.setActive(false);
        qualification.setDeleted(true);
        return save(qualification);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isValidName(String name, String uuid) {
        boolean valid = true;
        if (StringUtils.isNotBlank(name)) {
            List<CustomQualification> qualifications = getByName(name, false);
            if (CollectionUtils.isEmpty(qualifications)) {
                return true;
            }
            for (CustomQualification customQualification : qualifications) {
                if (!customQualification.getUuid().equals(uuid)) {
                    valid = false;
                    break;
                }
            }
        } else {
            valid = false;
        }
        return valid;
    }

    @Transactional(readOnly = true)
    public String generateAgreementLink(Crowd crowd, boolean sandbox) {
        if (crowd != null && crowd.getAgreementId() != null) {
            License license = licenseRepository.getById(crowd.getLicense().getId());
            if (!license.isVirtualizerDriver()) {
                return null;
            }

            CustomQualification agreement = repository.getById(crowd.getAgreementId());
            QualificationLicense qualificationLicense = findQualificationLicenseForAgreement(license, agreement);
            if (qualificationLicense == null) {
                return null;
            }

            String qualificationTypeId = qualificationLicense.getQualificationTypeId(sandbox);

            // The submit URL is the one for the requested environment, chosen by the same sandbox
            // flag as the type id.
            String sandboxSubmitUrl = license.getEndpointConfig().getSubmitUrl(sandbox);
            String applicationURL = getApplicationURL(sandboxSubmitUrl);
            if (applicationURL == null) {
                return null;
            }
            return String.format("%s/%s?%s=%s", applicationURL, CV_AGREEMENT_CONTROLLER_PATH, CV_AGREEMENT_PARAM_NAME,
                    qualificationTypeId);
        } else {
            return null;
        }
    }

    /**
     * Matches records by license id rather than by object identity and takes the first match; it
     * returns null when no record belongs to the license.
     */
    private QualificationLicense findQualificationLicenseForAgreement(License license, CustomQualification agreement) {
        QualificationLicense qualificationLicense = null;
        for (QualificationLicense l : agreement.getQualificationLicenses()) {
            if (l.getLicense().getId().equals(license.getId())) {
                qualificationLicense = l;
                break;
            }
        }
        return qualificationLicense;
    }

    // Keeps protocol, authority and the first path segment of the given URL
    private String getApplicationURL(String urlStr) {
        try {
            URL url = new URL(urlStr);
            // Splitting a path such as "/app/submit" on "/" gives ["", "app", "submit"], so index
            // 1 is the first path segment.
            String[] pathItems = url.getPath().split("/");
            return String.format("%s://%s/%s", url.getProtocol(), url.getAuthority(), pathItems[1]);
        } catch (MalformedURLException e) {
            // A malformed URL is logged and leads to a null result, which generateAgreementLink
            // returns as a null link.
            logger.error("URL parse error", e);
        }
        return null;
    }

    @Override
    public List<QualificationWorkforceDTO> getSummary(Long qualificationId) {
        return repository.getSummary(qualificationId);
    }

}
