/*
 * Manages worker qualifications across licenses and their sandbox and production environments,
 * keeping each worker's stored qualification records in step with the remote endpoint reached
 * through hitApplicationService. Assignment splits beans in two: one group goes to the remote
 * service, and the other is written locally through addWorkerQualification, which reloads the
 * worker, updates a matching record or adds a new one, then saves. Revocation of a public
 * qualification calls the remote service first and removes the local record only if that call
 * succeeds. Bulk assignment walks every active license and both environments and collects a
 * WorkerAssignmentBean wherever at least one worker succeeded. syncQualification creates or
 * updates the qualification type per license and environment, but only on licenses that pass a
 * connection check, and adds failure messages to the caller's list.
 */
package com.zallero.objective.impl;

import com.zallero.account.model.License;
import com.zallero.crowdcontrol.mturk.bean.AssignQualificationBean;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IDriver;
import com.zallero.objective.IHitApplicationService;
import com.zallero.objective.IQualificationManagementService;
import com.zallero.objective.enums.QualificationSyncResult;
import com.zallero.objective.enums.WorkerQualificationAction;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.Qualification;
import com.zallero.requester.model.QualificationLicense;
import com.zallero.requester.model.enums.QualificationGroupTypeEnum;
import com.zallero.requester.model.enums.QualificationTypeEnum;
import com.zallero.requester.service.account.IAccountBalanceSyncService;
import com.zallero.requester.service.account.ILicenseService;
import com.zallero.requester.service.worker.IWorkerService;
import com.zallero.requester.util.QualificationUtil;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerQualification;
import com.zallero.worker.model.WorkerQualificationSourceInfo;
import com.zallero.worker.model.enums.WorkerQualificationSourceType;
import com.dorsadex.utils.rest.UnsuccessfulOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QualificationManagementService implements IQualificationManagementService {

    private static final Logger logger = LoggerFactory.getLogger(QualificationManagementService.class);
    /**
     * Pieces joined in syncLicense's warnings, for example this prefix + "sandbox" + ", reason: "
     * + the exception message.
     */
    private static final String COULD_NOT_UPDATE_MESSAGE = "Could not register/update custom qualification for ";
    private static final String PRODUCTION = "production";
    private static final String SANDBOX = "sandbox";
    private static final String REASON = ", reason: ";

    @Autowired
    private IHitApplicationService hitApplicationService;

    @Autowired
    private IWorkerService workerService;

    @Autowired
    private ILicenseService licenseService;

    @Autowired
    private IClientFactory clientFactory;

    /**
     * Used only by getSuccessfulConnections to test a license in one environment at a time.
     */
    @Autowired
    private transient IAccountBalanceSyncService balanceSyncService;

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> assignAndSyncQualifications(WorkerQualificationSourceInfo sourceInfo,
                                                   List<AssignQualificationBean> qualificationBeans) {
        // Union of the ids returned by both branches; being a set, an id returned by both branches
        // appears once.
        Set<String> results = new HashSet<>();

        // A null or empty list returns an empty set without calling either service.
        if (CollectionUtils.isNotEmpty(qualificationBeans)) {
            // The same input list is filtered twice: the beans selected with false go to the
            // remote service, and those selected with true are stored locally only, through
            // assignQualifications.
            List<AssignQualificationBean> publicQualificationBeans =
                QualificationUtil.getSpecificAssignmentBeans(qualificationBeans, false);
            if (CollectionUtils.isNotEmpty(publicQualificationBeans)) {
                Set<String> publicResults = hitApplicationService.assignQualification(publicQualificationBeans,
                    sourceInfo);
                if (CollectionUtils.isNotEmpty(publicResults)) {
                    results.addAll(publicResults);
                }
            }

            List<AssignQualificationBean> privateQualificationBeans =
                QualificationUtil.getSpecificAssignmentBeans(qualificationBeans, true);
            if (CollectionUtils.isNotEmpty(privateQualificationBeans)) {
                // Each of these beans causes its own reload and save of its worker.
                Set<String> privateResults = assignQualifications(privateQualificationBeans, sourceInfo);
                if (CollectionUtils.isNotEmpty(privateResults)) {
                    results.addAll(privateResults);
                }
            }
        }

        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> assignQualifications(List<AssignQualificationBean> successfulAssignments,
                                            WorkerQualificationSourceInfo sourceInfo) {
        // Holds native worker ids. A worker named in several beans is loaded and saved once per
        // bean but listed once.
        Set<String> results = new HashSet<>();

        // internal qualifications
        for (AssignQualificationBean qualificationBean : successfulAssignments) {
            WorkerQualification workerQualification = qualificationBean.getWorkerQualification();
            Worker worker = qualificationBean.getWorker();
            Integer score = qualificationBean.getScore();
            // change qualification for worker
            addWorkerQualification(sourceInfo, workerQualification, worker, score);
            // The id is added whether the record was updated or newly created.
            results.add(worker.getNativeWorkerId());
        }

        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addWorkerQualification(WorkerQualificationSourceInfo sourceInfo, WorkerQualification workerQualification,
                                       Worker w, Integer score) {
        // Only the id of w is used; the worker is reloaded with workerQualifications fetched
        // eagerly, and it is that instance's set that is changed and saved.
        Worker worker = workerService.getByIdEager(w.getId(), "workerQualifications");
        CustomQualification qualification = workerQualification.getQualification();
        Set<WorkerQualification> existingWorkerQualifications = worker.getWorkerQualifications();

        WorkerQualification foundWorkerQualification = null;

        // Public qualifications are matched by their remote type id. Internal ones are matched by
        // the same sandbox flag and the same qualification uuid, so one internal qualification can
        // have separate sandbox and production records.
        if (qualification.isPublic()) {
            foundWorkerQualification =
                worker.getWorkerQualificationByTypeId(workerQualification.getQualificationTypeId());
        } else {
            // The loop has no break, so if several entries match, the last one visited is the one
            // updated.
            for (WorkerQualification existingWorkerQualification : existingWorkerQualifications) {
                if (existingWorkerQualification.getSandboxInd().equals(workerQualification.getSandboxInd())
                    && existingWorkerQualification.getQualification().getUuid().equals(qualification.getUuid())) {
                    foundWorkerQualification = existingWorkerQualification;
                }
            }
        }

        // For an existing record, the score, modification time and source are overwritten in
        // place, its creation time is kept, and the passed workerQualification is not stored.
        if (foundWorkerQualification != null) {
            foundWorkerQualification.setScore(score);
            foundWorkerQualification.setModificationTime(new Date());
            if (sourceInfo != null) {
                sourceInfo.fillSourceInfo(foundWorkerQualification);
            }
        } else {
            // worker qualification doesn't exist
            Date creationDate = new Date();
            // A new record is linked to the reloaded worker, and its creation and modification
            // times share one Date, so they are equal.
            workerQualification.setWorkerAndLink(worker);
            workerQualification.setCreationTime(creationDate);
            workerQualification.setScore(score);
            workerQualification.setModificationTime(creationDate);

            if (sourceInfo != null) {
                sourceInfo.fillSourceInfo(workerQualification);
            }

            // The record is added to the worker's own collection so that saving the worker
            // persists it.
            existingWorkerQualifications.add(workerQualification);
        }

        // The worker is saved in both branches.
        workerService.save(worker);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void revokeQualification(WorkerQualification workerQualification) {
        Long workerId = workerQualification.getWorker().getId();
        // The worker is reloaded through the id held by the record, so the record's own worker
        // instance is not the one modified.
        Worker worker = workerService.getByIdEager(workerId, Arrays.asList("workerQualifications"));

        CustomQualification qualification = workerQualification.getQualification();

        // Internal qualifications are matched by qualification id plus sandbox flag, others by
        // remote type id. The break removes only the first match, so a duplicate entry would
        // survive.
        boolean isPrivate = qualification.isInternal();
        Iterator<WorkerQualification> iterator = worker.getWorkerQualifications().iterator();
        while (iterator.hasNext()) {
            WorkerQualification wq = iterator.next();
            if (isPrivate) {
                if (wq.getQualification().getId().equals(qualification.getId())
                    && wq.getSandboxInd().equals(workerQualification.getSandboxInd())) {
                    iterator.remove();
                    break;
                }
            } else {
                String qualificationTypeId = wq.getQualificationTypeId();
                // Entries without a type id never match a public revoke.
                if (qualificationTypeId != null && qualificationTypeId.equals(workerQualification.getQualificationTypeId())) {
                    iterator.remove();
                    break;
                }
            }
        }

        // The worker is saved even when no entry matched.
        workerService.save(worker);

        logger.info("Internal worker qualification (" + qualification.getUuid() + ") was successfully revoked");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean revokeAndSyncQualification(WorkerQualification workerQualification) {
        // Starts true, so qualifications that are not public skip the remote call and are always
        // removed locally. If the remote revoke returns false, the local record is kept and false
        // is returned, so the local data still matches the remote side.
        boolean result = true;
        CustomQualification qualification = workerQualification.getQualification();
        if (qualification.isPublic()) {
            result = hitApplicationService.revokeQualification(workerQualification);
        }
        if (result) {
            revokeQualification(workerQualification);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean assignQualification(Worker worker,
                                       WorkerQualification workerQualification, Integer score) {
        CustomQualification qualification = workerQualification.getQualification();
        // Internal qualifications are handled entirely locally and always report true. Any other
        // qualification is delegated to the remote service, with no local save here.
        if (qualification.isInternal()) {
            // Only an unsaved record (null id) is linked to the worker; an already persisted
            // record is updated in place.
            if (workerQualification.getId() == null) {
                workerQualification.setWorkerAndLink(worker);
            }
            workerQualification.setScore(score);
            workerQualification.setModificationTime(new Date());

            // Saving the worker is what persists the changed record.
            workerService.save(worker);
            return true;
        }
        return hitApplicationService.assignQualification(worker, workerQualification, score);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<WorkerAssignmentBean> assignQualificationToSystemWorkers(List<Worker> workers,
                                                                         CustomQualification qualification,
                                                                         Integer score) {
        List<WorkerAssignmentBean> assignedWorkersList = new ArrayList<WorkerAssignmentBean>();

        // Null or empty workers gives an empty list without querying licenses.
        if (CollectionUtils.isNotEmpty(workers)) {
            List<License> activeLicenses = licenseService.getActive();
            // Only licenses for which the qualification has a QualificationLicense are used.
            // Sandbox is tried before production, and each yields at most one bean. For example,
            // two configured licenses with successes everywhere produce four beans.
            for (License license : activeLicenses) {
                QualificationLicense qLicense = qualification.getQualificationLicense(license);
                if (qLicense != null) {
                    WorkerAssignmentBean sandboxResult = assignQualificationByEnv(workers, qLicense, score, true);
                    // A null result means there were no eligible workers, no usable type id, or no
                    // successful assignment, and it is left out.
                    if (sandboxResult != null) {
                        sandboxResult.setQualification(qualification);
                        assignedWorkersList.add(sandboxResult);
                    }

                    WorkerAssignmentBean productionResult = assignQualificationByEnv(workers, qLicense, score, false);
                    if (productionResult != null) {
                        productionResult.setQualification(qualification);
                        assignedWorkersList.add(productionResult);
                    }
                }
            }
        }

        return assignedWorkersList;
    }

    @Override
    public void addPrivateQualificationToMultipleWorkers(List<Worker> workers, String userName,
                                                         CustomQualification qualification,
                                                         Integer score) {
        // Every record written below is stamped as a USER-sourced change carrying userName,
        // through fillSourceInfo.
        WorkerQualificationSourceInfo workerQualificationSourceInfo = new WorkerQualificationSourceInfo();
        workerQualificationSourceInfo.setSourceType(WorkerQualificationSourceType.USER);
        workerQualificationSourceInfo.setSourceName(userName);

        // A worker in neither environment gets no record, and a worker in both gets two
        // addWorkerQualification calls, each with its own reload and save.
        for (Worker systemWorker : workers) {
            WorkerQualification workerQualification = new WorkerQualification();
            workerQualification.setQualification(qualification);

            // A worker present in both environments gets a separate WorkerQualification object for
            // each environment, so the sandbox entry is kept when the production one is added.
            if (systemWorker.isWorkerFromSandbox()) {
                workerQualification.setSandboxInd(true);
                addWorkerQualification(workerQualificationSourceInfo, workerQualification, systemWorker, score);
            }
            if (systemWorker.isWorkerFromProduction()) {
                workerQualification = new WorkerQualification();
                workerQualification.setQualification(qualification);
                workerQualification.setSandboxInd(false);
                addWorkerQualification(workerQualificationSourceInfo, workerQualification, systemWorker, score);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<WorkerAssignmentBean> assignQualificationToUnknownWorkers(List<String> workerIds,
                                                                          CustomQualification qualification,
                                                                          Integer score) {
        // workerIds must not be null. The ids are not checked against known workers, so every id
        // is tried in both environments of each configured license; blank ids are dropped and the
        // others trimmed in createQualificationBeans.
        List<WorkerAssignmentBean> assignedWorkersList = new ArrayList<WorkerAssignmentBean>();

        if (!workerIds.isEmpty()) {
            String[] assignableWorkerIds = workerIds.toArray(new String[workerIds.size()]);
            List<License> licenses = licenseService.getActive();

            for (License license : licenses) {
                QualificationLicense qLicense = qualification.getQualificationLicense(license);
                if (qLicense != null) {
                    WorkerAssignmentBean sandboxResult = assignQualificationToWorkers(assignableWorkerIds, qLicense,
                        score, true);
                    // Unlike assignQualificationToSystemWorkers, these beans never get
                    // setQualification, so getQualification returns null on them.
                    if (sandboxResult != null && !sandboxResult.getWorkerIds().isEmpty()) {
                        Object[] logParams = {sandboxResult.getWorkerIds(), qualification.getName(), score};
                        logger.debug("Updated worker(s) {} qualification '{}' score to {} (sandbox)", logParams);
                    }
                    if (sandboxResult != null) {
                        assignedWorkersList.add(sandboxResult);
                    }

                    WorkerAssignmentBean productionResult = assignQualificationToWorkers(assignableWorkerIds, qLicense,
                        score, false);
                    if (productionResult != null && !productionResult.getWorkerIds().isEmpty()) {
                        Object[] logParams = {productionResult.getWorkerIds(), qualification.getName(), score};
                        logger.debug("Updated worker(s) {} qualification '{}' score to {} (production)", logParams);
                    }
                    if (productionResult != null) {
                        assignedWorkersList.add(productionResult);
                    }
                }
            }
        }

        return assignedWorkersList;
    }

    @Override
    public Set<String> grantQualificationOnAllLicenses(List<Worker> workers,
                                                       Qualification qualification, Integer score,
                                                       WorkerQualificationSourceType sourceType, String sourceName,
                                                       WorkerQualificationAction action) {
        // Builds one bean per worker, license and environment the worker belongs to, skipping
        // those the action makes unnecessary, then runs them through assignAndSyncQualifications.
        List<AssignQualificationBean> qualificationBeans = generateAssignQualificationBeansForWorkers(
            workers, qualification, score, sourceType, sourceName, action
        );

        WorkerQualificationSourceInfo sourceInfo = new WorkerQualificationSourceInfo(sourceType, sourceName, null, null);

        Set<String> assignedWorkerNativeIds =
            assignAndSyncQualifications(sourceInfo, qualificationBeans);

        // These are the ids returned by the remote and local assignment paths, not one per bean.
        return assignedWorkerNativeIds;
    }

    /**
     * For all the provided workers of any license creates the list of beans to assign.
     *
     * @param workers           to assign qualifications to
     * @param qualification     to assign
     * @param score             to assign
     * @param sourceType type of qualification source
     * @param sourceName name of qualification source
     * @param action to be performed with qualifications
     * @return list of beans
     */
    public List<AssignQualificationBean> generateAssignQualificationBeansForWorkers(List<Worker> workers,
                                                                                    Qualification qualification,
                                                                                    Integer score,
                                                                                    WorkerQualificationSourceType sourceType,
                                                                                    String sourceName,
                                                                                    WorkerQualificationAction action) {
        // For each worker, each active unique license is processed with production before sandbox,
        // and only for environments the worker belongs to. For example, a worker in both
        // environments with two licenses yields up to four beans.
        List<AssignQualificationBean> qualificationBeans = new LinkedList<AssignQualificationBean>();
        for (Worker worker : workers) {
            for (License license : worker.getActiveUniqueLicenses()) {
                if (worker.isWorkerFromProduction()) {
                    AssignQualificationBean assignQualificationBean = createAssignQualificationBean(
                        worker, false, license, qualification, score, sourceType, sourceName, action
                    );
                    // A null bean means the qualification is unavailable there or the action needs
                    // no change, so it is dropped.
                    if (assignQualificationBean != null) {
                        qualificationBeans.add(assignQualificationBean);
                    }
                }

                if (worker.isWorkerFromSandbox()) {
                    AssignQualificationBean assignQualificationBean = createAssignQualificationBean(
                        worker, true, license, qualification, score, sourceType, sourceName, action
                    );
                    if (assignQualificationBean != null) {
                        qualificationBeans.add(assignQualificationBean);
                    }
                }
            }
        }

        return qualificationBeans;
    }

    private AssignQualificationBean createAssignQualificationBean(Worker worker, boolean isSandbox, License license,
                                                                  Qualification qualification,
                                                                  Integer score,
                                                                  WorkerQualificationSourceType sourceType,
                                                                  String sourceName, WorkerQualificationAction action) {
        AssignQualificationBean assignQualificationBean = null;
        // Null is returned when the qualification has no link to this license or is not available
        // in this environment.
        QualificationLicense qualificationLicense = qualification.getQualificationLicense(license);
        if (qualificationLicense != null && qualificationLicense.isQualificationAvailable(isSandbox)) {
            String qualificationTypeId = qualificationLicense.getQualificationTypeId(isSandbox);
            // The worker's existing record is found through this environment's type id.
            WorkerQualification wq = worker.getWorkerQualificationByTypeId(qualificationTypeId);
            // REJECT is skipped when the worker has no record or it is already rejected, and
            // ACCEPT is skipped when the record is already qualified. Any other action, or null,
            // is never skipped.
            boolean skipReject = action == WorkerQualificationAction.REJECT && (wq == null || wq.isRejected());
            boolean skipAccept = action == WorkerQualificationAction.ACCEPT && wq != null && wq.isQualified();
            if (skipReject || skipAccept) {
                return null;
            }

            // A missing record is built here but not attached to the worker; the bean carries it.
            // The cast requires qualification to be a CustomQualification, otherwise
            // ClassCastException is thrown.
            if (wq == null) {
                wq = new WorkerQualification();
                Date now = new Date();
                wq.setCreationTime(now);
                wq.setModificationTime(now);
                wq.setQualification((CustomQualification) qualification);
                wq.setSandboxInd(isSandbox);
                wq.setSourceType(sourceType);
                wq.setSourceName(sourceName);
                wq.setLicense(license);
                wq.setQualificationTypeId(qualificationTypeId);
            }

            assignQualificationBean = new AssignQualificationBean(score, wq, worker);
        }

        return assignQualificationBean;
    }

    @Override
    public boolean revokeQualificationForWorkers(List<Worker> workers, String revokedQualificationUuid) {
        // Turns false if any single revoke fails, but the loop still goes on through all workers
        // and matches.
        boolean res = true;

        for (Worker worker : workers) {
            // A worker can hold several records for one uuid, such as a sandbox one and a
            // production one, and each is revoked and saved separately.
            List<WorkerQualification> qualificationToRevokes =
                findWorkerQualificationsToRevoke(revokedQualificationUuid, worker);
            for (WorkerQualification qualificationToRevoke : qualificationToRevokes) {
                boolean revokedSuccessfully = revokeAndSyncQualification(qualificationToRevoke);
                String nativeWorkerId = worker.getNativeWorkerId();
                if (revokedSuccessfully) {
                    logger.info("Qualification {} was revoked from worker #{}", qualificationToRevoke.getQualification(),
                        nativeWorkerId);
                } else {
                    res = false;
                    logger.warn("Failed to revoke qualification #{} from worker #{}", revokedQualificationUuid,
                        nativeWorkerId);
                }
            }
        }

        return res;
    }

    private List<WorkerQualification> findWorkerQualificationsToRevoke(String revokedQualificationUuid, Worker worker) {
        List<WorkerQualification> result = new ArrayList<WorkerQualification>();

        for (WorkerQualification wq : worker.getWorkerQualifications()) {
            // Calling equals on the argument means a record with a null uuid simply does not
            // match, while a null argument would throw.
            if (revokedQualificationUuid.equals(wq.getQualification().getUuid())) {
                result.add(wq);
            }
        }

        return result;
    }

    private WorkerAssignmentBean assignQualificationByEnv(List<Worker> systemWorkers,
                                                          QualificationLicense qLicense,
                                                          Integer score, boolean sandbox) {
        // Narrows the workers to those present in this environment for the license before
        // assigning.
        String[] assignableWorkerIds = findAssignableWorkers(systemWorkers, qLicense, sandbox);
        return assignQualificationToWorkers(assignableWorkerIds, qLicense, score, sandbox);
    }

    private String[] findAssignableWorkers(List<Worker> systemWorkers, QualificationLicense qLicense,
                                           boolean sandbox) {
        List<String> workerIdsToAssign = new ArrayList<String>();
        License license = qLicense.getLicense();
        for (Worker worker : systemWorkers) {
            if (worker.isWorkerFromEnv(sandbox, license)) {
                workerIdsToAssign.add(worker.getNativeWorkerId());
            }
        }
        return workerIdsToAssign.toArray(new String[workerIdsToAssign.size()]);
    }

    private WorkerAssignmentBean assignQualificationToWorkers(String[] workerIds, QualificationLicense qLicense,
                                                              Integer score, boolean sandbox) {
        // An empty id array returns null without any remote call.
        if (workerIds.length > 0) {
            License license = qLicense.getLicense();
            String qTypeId = qLicense.getQualificationTypeId(sandbox);
            // can't assign not defined or deleted qualification
            if (qTypeId == null || qLicense.isDeletedFromEnv(sandbox)) {
                return null;
            }
            List<AssignQualificationBean> qBeans = createQualificationBeans(workerIds, qTypeId, score, sandbox);
            // The remote service answers per worker id, and only entries whose value is
            // Boolean.TRUE count as assigned.
            Map<String, Boolean> resultMap = hitApplicationService.assignQualification(qBeans, license);
            Set<String> assignedIds = getAssignedWorkers(resultMap);

            // Returns null instead of an empty bean, so callers only ever collect beans holding at
            // least one id.
            if (!assignedIds.isEmpty()) {
                return new WorkerAssignmentBean(assignedIds, license, sandbox);
            }
        }
        return null;
    }

    private Set<String> getAssignedWorkers(Map<String, Boolean> booleanMap) {
        Set<String> result = new HashSet<String>();
        for (Map.Entry<String, Boolean> entry : booleanMap.entrySet()) {
            // A null or false value counts as a failure. For example, {A: true, B: false, C: null}
            // gives {A}.
            if (Boolean.TRUE.equals(entry.getValue())) {
                result.add(entry.getKey());
            }

        }
        return result;
    }

    private List<AssignQualificationBean> createQualificationBeans(String[] nativeWorkerIds, String qualificationType,
                                                                   Integer defaultScore, boolean sandbox) {
        List<AssignQualificationBean> result = new LinkedList<AssignQualificationBean>();
        for (String workerId : nativeWorkerIds) {
            // Blank ids are skipped and the rest trimmed, so " X1 " is sent as "X1".
            if (StringUtils.isNotBlank(workerId)) {
                AssignQualificationBean qBean = new AssignQualificationBean(qualificationType, defaultScore,
                    StringUtils.trim(workerId), sandbox);
                result.add(qBean);
            }
        }
        return result;
    }

    @Override
    public QualificationSyncResult syncQualification(List<String> errorMessages, CustomQualification data,
                                                     int originalHashCode, String originalName) {
        // Only licenses that connect in at least one environment are synced, and connection
        // failures add messages to errorMessages.
        Set<License> successfulLicenses = getSuccessfulConnections(errorMessages);

        boolean qualificationSynchronized = false;
        boolean wholeSyncSuccess = true;
        // A blank or whitespace-only answer key is stored as null on data before syncing.
        if (StringUtils.isBlank(data.getAnswerKey())) {
            data.setAnswerKey(null);
        }
        for (License license : successfulLicenses) {
            boolean qualificationLicenseFound = true;

            // GROUP or CLICK_WORKER qualifications are skipped on licenses whose driver lacks
            // group support. Skipped licenses change neither flag, so if all are skipped the
            // result is built from (true, false).
            if (shouldNotBePropagatedToOtherLicenses(data) && !clientFactory.getDriver(license).isGroupSupported()) {
                continue;
            }

            QualificationLicense qualificationLicense = data.getQualificationLicense(license);
            // With no existing link, a fresh QualificationLicense with both deleted flags false is
            // used and marked not found, so syncLicense attaches it to data once a type id is
            // created.
            if (qualificationLicense == null) {
                qualificationLicense = new QualificationLicense();
                qualificationLicense.setDeletedFromProduction(false);
                qualificationLicense.setDeletedFromSandbox(false);
                qualificationLicenseFound = false;
            }

            // One Date is shared by both environments, so both updates set the same
            // lastUpdateDate.
            Date updateDate = new Date();
            // Production runs before sandbox on the same QualificationLicense. If both create a
            // type, the second call still passes false for found, and addQualificationLicense's
            // duplicate check stops the link from being added twice.
            boolean productionSuccess = syncLicense(false, qualificationLicense, license, qualificationLicenseFound,
                updateDate, data, originalHashCode, originalName, errorMessages);

            boolean sandboxSuccess = syncLicense(true, qualificationLicense, license, qualificationLicenseFound,
                updateDate, data, originalHashCode, originalName, errorMessages);

            // synchronized is true if any environment on any license succeeded, and
            // wholeSyncSuccess only if every attempted one did. For example, production succeeds
            // and sandbox fails: (false, true).
            qualificationSynchronized = qualificationSynchronized || productionSuccess || sandboxSuccess;
            wholeSyncSuccess = wholeSyncSuccess && productionSuccess && sandboxSuccess;
        }

        return QualificationSyncResult.getByFlags(wholeSyncSuccess, qualificationSynchronized);
    }

    /**
     * Checks qualification type.
     *
     * @param qual qualification to be checked
     * @return true if qual type is GROUP or CLICK_WORKER
     */
    private boolean shouldNotBePropagatedToOtherLicenses(CustomQualification qual) {
        // True for a GROUP group type or a CLICK_WORKER type; either alone is enough.
        return qual.getGroupType().equals(QualificationGroupTypeEnum.GROUP)
            || qual.getType().equals(QualificationTypeEnum.CLICK_WORKER);
    }

    private boolean syncLicense(boolean isSandbox, QualificationLicense qualificationLicense,
                                License license, boolean qualificationLicenseFound, Date updateDate,
                                CustomQualification data, int originalHashCode, String originalName,
                                List<String> errorMessages) {

        boolean result = true;

        // An environment the qualification was deleted from counts as a success with no remote
        // call.
        if (qualificationLicense.isDeletedFromEnv(isSandbox)) {
            return result;
        }

        try {
            // if qualification does not exist for this
            // environment -> create it
            if (qualificationLicense.getQualificationTypeId(isSandbox) == null) {
                qualificationLicense.setLicense(license);
                String typeId = hitApplicationService.createQualification(data, license, isSandbox);
                qualificationLicense.setQualificationTypeId(typeId, isSandbox);
                qualificationLicense.setQualification(data);

                if (!qualificationLicenseFound) {
                    addQualificationLicense(data.getQualificationLicenses(), qualificationLicense);
                }

            } else if (originalHashCode != data.amazonHashCode()
                || !originalName.equals(data.getName()) && data.getGroupType() != QualificationGroupTypeEnum.SINGLE) {

                // set updateDate
                data.setLastUpdateDate(updateDate);
                // if we already created qualification for this environment ->
                // update it
                hitApplicationService.updateQualification(data, license,
                    isSandbox);
            }
        } catch (UnsuccessfulOperationException e) {
            // Only this exception's message reaches the caller's errorMessages. Other exceptions
            // are logged with their stack trace and just make the result false.
            logger.warn(COULD_NOT_UPDATE_MESSAGE + (isSandbox ? SANDBOX : PRODUCTION) + REASON + e.getMessage());
            errorMessages.add(e.getMessage());
            result = false;
        } catch (Exception e) {
            result = false;
            logger.warn(COULD_NOT_UPDATE_MESSAGE + (isSandbox ? SANDBOX : PRODUCTION) + REASON, e);
        }

        return result;
    }

    private void addQualificationLicense(List<QualificationLicense> qLicenseList, QualificationLicense qLicense) {
        for (QualificationLicense ql : qLicenseList) {
            // An entry counts as a duplicate when it has an equal qualification and the same
            // license id; in that case the list is left unchanged.
            boolean sameQualification = qLicense.getQualification().equals(ql.getQualification());

            if (sameQualification && ql.getLicense().getId().equals(qLicense.getLicense().getId())) {
                return;
            }
        }

        qLicenseList.add(qLicense);
    }

    private Set<License> getSuccessfulConnections(List<String> errorMessages) {
        List<License> accountLicenses = licenseService.getActive();

        Set<License> successfulLicenses = new HashSet<License>();

        for (License license : accountLicenses) {
            // The driver is looked up only to name the endpoint in the error message.
            IDriver driver = clientFactory.getDriver(license.getEndpointConfig().getDriverId());
            String driverName = driver.getDriverName();
            // Production is checked first, and sandbox only when production fails. A license
            // failing both gets one message and is left out.
            if (!balanceSyncService.checkLicenseByEnv(license, false)) {
                if (!balanceSyncService.checkLicenseByEnv(license, true)) {
                    errorMessages.add(String.format(
                        "Could not connect to endpoint: %s. Please, verify your Account settings.", driverName));
                    continue;
                }
            }
            successfulLicenses.add(license);
        }
        return successfulLicenses;
    }

    /** Workers a qualification was assigned to on one license and environment. */
    public class WorkerAssignmentBean {

        private License license;

        private boolean sandbox;
        /**
         * The constructor replaces this initial set with the one passed in, so getWorkerIds
         * returns the caller's set itself.
         */
        private Set<String> workerIds = new HashSet<String>();
        private CustomQualification qualification;

        /**
         * qualification stays null until setQualification is called. As a non-static inner class,
         * each instance holds a reference to the enclosing service.
         */
        public WorkerAssignmentBean(Set<String> workerIds, License license, boolean sandbox) {
            this.license = license;
            this.sandbox = sandbox;
            this.workerIds = workerIds;
        }

        public License getLicense() {
            return license;
        }

        public void setLicense(License license) {
            this.license = license;
        }

        public boolean isSandbox() {
            return sandbox;
        }

        public void setSandbox(boolean sandbox) {
            this.sandbox = sandbox;
        }

        public Set<String> getWorkerIds() {
            return workerIds;
        }

        public CustomQualification getQualification() {
            return qualification;
        }

        public void setQualification(CustomQualification qualification) {
            this.qualification = qualification;
        }

    }

}
