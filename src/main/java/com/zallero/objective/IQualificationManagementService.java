package com.zallero.objective;

import com.zallero.crowdcontrol.mturk.bean.AssignQualificationBean;
import com.zallero.objective.enums.QualificationSyncResult;
import com.zallero.objective.enums.WorkerQualificationAction;
import com.zallero.objective.impl.QualificationManagementService;
import com.zallero.requester.model.CustomQualification;
import com.zallero.requester.model.Qualification;
import com.zallero.worker.model.Worker;
import com.zallero.worker.model.WorkerQualification;
import com.zallero.worker.model.WorkerQualificationSourceInfo;
import com.zallero.worker.model.enums.WorkerQualificationSourceType;

import java.util.List;
import java.util.Set;

/**
 * Two families of operations. The assignAndSync, revokeAndSync and assignQualification(Worker,
 * ...) methods try to synchronise with the requester or owner and report success as a return
 * value, so callers must check it. The assignQualifications, revokeQualification and
 * addWorkerQualification methods only record the change, and synchronisation is left to a later
 * step. The propagation methods take either worker id strings or Worker objects, so callers must
 * pick the overload that matches what they hold. Some return WorkerAssignmentBean lists for
 * follow-up score updates, others return sets of strings. syncQualification takes the score as a
 * primitive int, while the other methods use Integer, so a null score cannot reach it.
 * revokeQualificationForWorkers expects the global qualification type id, not a local one, and
 * returns whether persisting succeeded.
 */
public interface IQualificationManagementService {

    /**
     * Assign Qualifications to AWS Worker.
     *
     * @param info workers qualification source info
     * @param awsWorkers workers list
     */

    Set<String> assignAndSyncQualifications(WorkerQualificationSourceInfo info, List<AssignQualificationBean> awsWorkers);


    /**
     * Assign Qualifications to AWS Worker, qualifications sync is to be resolved subsequently.
     *
     * @param awsWorkers workers list
     * @param info workers qualification source info
     */
    Set<String> assignQualifications(List<AssignQualificationBean> awsWorkers, WorkerQualificationSourceInfo info);

    /**
     * Revoke Qualifications of a Worker. Sync is seen to be resolved subsequently.
     *
     * @param workerQualification worker Qualification
     */
    void revokeQualification(WorkerQualification workerQualification);

    /**
     * Revoke Qualifications of a Worker.
     *
     * @param workerQualification worker Qualification
     * @return true if qualifications are synced
     */
    boolean revokeAndSyncQualification(WorkerQualification workerQualification);

    /**
     * Assign Qualification to a Worker if synchronization with requester is successful
     * @param worker Aws Worker
     * @param grantCrowdQualification Crowd qualification
     * @param value qualification value
     * @return true if qualifications are synced
     */
    boolean assignQualification(Worker worker, WorkerQualification grantCrowdQualification, Integer value);

    /**
     * Add qualification record in DB, Sync is to be done subsequently.
     *
     * @param sourceInfo describes source of the qualification
     * @param qualification qualification to be added
     */
    void addWorkerQualification(WorkerQualificationSourceInfo sourceInfo, WorkerQualification qualification, Worker worker, Integer score);

    /**
     * Propagate top level(or global) qualification to Subsidiary Level(or Local) qualification
     * @param workerIds
     * @param qualification
     * @param score
     * @return
     */
    List<QualificationManagementService.WorkerAssignmentBean> assignQualificationToUnknownWorkers(List<String> workerIds, CustomQualification qualification, Integer score);

    /**
     * Propagate top level(or global) qualification to Subsidiary Level(or Local) qualification
     * @param workerIds
     * @param qualification
     * @param score
     * @param sourceType
     * @param sourceId
     * @param action
     * @return
     */
    Set<String> grantQualificationOnAllLicenses(List<Worker> workerIds, Qualification qualification, Integer score, WorkerQualificationSourceType sourceType, String sourceId, WorkerQualificationAction action);

    /**
     * Propagate top level(or global) qualification to Subsidiary Level(or Local) qualification
     * @param workers
     * @param qualification
     * @param score
     * @return
     */
    List<QualificationManagementService.WorkerAssignmentBean> assignQualificationToSystemWorkers(List<Worker> workers, CustomQualification qualification, Integer score);

    /**
     * Propagate top level(or global) qualification to Subsidiary Level(or Local) qualification
     * @param workers
     * @param sourceId
     * @param systemWorkerQualification
     * @param score
     */
    void addPrivateQualificationToMultipleWorkers(List<Worker> workers, String sourceId, CustomQualification systemWorkerQualification, Integer score);

    /**
     * Sets local worker qualifications to notGranted after global ones has been revoked
     *
     * @param workers local worker list
     * @param typeId Global QualificationType id
     * @return true if persisting was successfull
     */
    boolean revokeQualificationForWorkers(List<Worker> workers, String typeId);

    /**
     * try to sync qualifications with owner
     *
     * @param assignedWorkers workers to be synced
     * @param awsQualification qualification to be synced
     *@param score qualification value
     * @param alwaysIfPaidForEverything
     */
    QualificationSyncResult syncQualification(List<String> assignedWorkers,
                                              CustomQualification awsQualification, int score,
                                              String alwaysIfPaidForEverything);
}
