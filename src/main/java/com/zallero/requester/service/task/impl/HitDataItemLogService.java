/*
 * Writes and reads per-item history logs for the data items of hits, one log row per item for each
 * lifecycle event: posted, accepted, submitted, approved, rejected or returned. Every create
 * method first resolves the item ids belonging to a hit through the item service, then hands them
 * to createNewItemLogs, except createReturn, which builds its rows inline. getByItemId reads the
 * history of an item together with every copy sharing its original item.
 */
package com.zallero.requester.service.task.impl;

import com.zallero.model.HitDataItemLog;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.model.enums.HitDataItemLogStatusEnum;
import com.zallero.repository.IGenericRepository;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.task.IHitDataItemLogService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.dorsadex.repository.task.IHitDataItemLogRepository;
import com.zallero.dorsadex.repository.task.ISubmissionDataItemRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class HitDataItemLogService extends BaseService<HitDataItemLog, Long> implements IHitDataItemLogService {

    @Autowired
    private IHitDataItemLogRepository repository;
    @Autowired
    private IHitService hitService;
    @Autowired
    private IHitDataItemService dataItemService;
    @Autowired
    private ISubmissionDataItemRepository dataItemRepository;

    @Override
    public void createPost(List<AwsHit> hits, Run run) {
        // An empty hit list skips the lookup entirely, and hits that have no items get no map
        // entry, so they produce no POSTED logs.
        if (!hits.isEmpty()) {
            List<Long> hitIds = hits.stream().map(AwsHit::getId).collect(Collectors.toList());
            Map<Long, List<HitSubmissionDataItem>> itemsMap = dataItemService.getByHitIds(hitIds);
            for (Map.Entry<Long, List<HitSubmissionDataItem>> entry : itemsMap.entrySet()) {
                List<Long> itemIds = entry.getValue().stream().map(HitSubmissionDataItem::getId)
                        .collect(Collectors.toList());
                // No assignment is passed, so each saved row loads its hit by id. A hit with 3
                // items gets 3 POSTED rows stamped with the same time.
                createNewItemLogs(itemIds, entry.getKey(), HitDataItemLogStatusEnum.POSTED, new Date(), null);
            }
        }
    }

    @Override
    public void createAcceptSubmit(AwsHit hit, List<AwsHitAssignment> assignments) {
        if (assignments.isEmpty()) {
            return;
        }
        List<Long> itemIds = dataItemService.getIdsByHitId(hit.getId());
        for (AwsHitAssignment assignment : assignments) {
            // The logs already stored for this assignment are checked per status so that repeated
            // calls do not write a second ACCEPTED or SUBMITTED set. The check is by status only,
            // not per item.
            List<HitDataItemLog> existingItemLogs = repository.findByProperty("assignment", assignment);
            HitDataItemLogStatusEnum status = HitDataItemLogStatusEnum.ACCEPTED;
            Date created = assignment.getAcceptTime();
            // A missing accept or submit time means no log of that status is written for this
            // assignment.
            if (created != null && !isExistsByStatus(existingItemLogs, status)) {
                createNewItemLogs(itemIds, hit.getId(), status, created, assignment);
            }
            status = HitDataItemLogStatusEnum.SUBMITTED;
            created = assignment.getSubmitTime();
            if (created != null && !isExistsByStatus(existingItemLogs, status)) {
                createNewItemLogs(itemIds, hit.getId(), status, created, assignment);
            }
        }
    }

    @Override
    public void createApprove(AwsHitAssignment assignment) {
        Date created = assignment.getApprovalTime();
        Long hitId = assignment.getAwsHit().getId();
        List<Long> itemIds = dataItemService.getIdsByHitId(hitId);
        createNewItemLogs(itemIds, hitId, HitDataItemLogStatusEnum.APPROVED, created, assignment);
    }

    @Override
    public void createReject(AwsHitAssignment assignment) {
        Date created = assignment.getRejectionTime();
        Long hitId = assignment.getAwsHit().getId();
        List<Long> itemIds = dataItemService.getIdsByHitId(hitId);
        createNewItemLogs(itemIds, hitId, HitDataItemLogStatusEnum.REJECTED, created, assignment);
    }

    @Override
    public void createReturn(AwsHit hit, String assignmentId, String workerNativeId) {
        List<Long> itemIds = dataItemService.getIdsByHitId(hit.getId());
        for (Long itemId : itemIds) {
            HitDataItemLog itemLog = new HitDataItemLog();
            itemLog.setCreated(new Date());
            itemLog.setStatus(HitDataItemLogStatusEnum.RETURNED);
            itemLog.setItemId(itemId);
            itemLog.setHit(hit);
            itemLog.setWorkerNativeId(workerNativeId);
            repository.merge(itemLog);
        }
    }

    @Override
    public List<HitDataItemLog> getByItemId(Long itemId) {
        List<Long> itemIds = new ArrayList<>();
        HitSubmissionDataItem item = dataItemService.getById(itemId);
        Long originalItemId = item.getOriginalItemId();
        // Copies point back to their source through originalItemId. For item 42 with original 7,
        // the ids become 7 plus every item whose originalItemId is 7, which includes 42.
        Long currentItemId = originalItemId != null ? originalItemId : itemId;
        itemIds.add(currentItemId);
        itemIds.addAll(dataItemRepository.findIdsByProperty("originalItemId", currentItemId));
        List<HitDataItemLog> result = repository.findByProperty("itemId", itemIds);
        for (HitDataItemLog hitDataItemLog : result) {
            Run run = hitDataItemLog.getHit().getRun();
            // Forces the lazy run description and its workforce to load while the transaction is
            // open, so callers can read them from the returned logs.
            Hibernate.initialize(run.getDescription());
            Hibernate.initialize(run.getDescription().getWorkforce());
            hitDataItemLog.setRun(run);
        }
        return result;
    }

    @Override
    protected IGenericRepository<HitDataItemLog, Long> getRepository() {
        return (IGenericRepository) repository;
    }

    /**
     * True as soon as any log carries the status; an empty list gives false.
     */
    private boolean isExistsByStatus(List<HitDataItemLog> itemLogs, HitDataItemLogStatusEnum status) {
        for (HitDataItemLog itemLog : itemLogs) {
            if (itemLog.getStatus() == status) {
                return true;
            }
        }
        return false;
    }

    private void createNewItemLogs(List<Long> itemIds, Long hitId, HitDataItemLogStatusEnum status, Date created, AwsHitAssignment assignment) {
        for (Long itemId : itemIds) {
            saveNewItemLog(status, created, assignment, itemId, hitId);
        }
    }

    /**
     * With an assignment, the hit comes from the assignment and hitId is ignored; without one, the
     * hit is fetched by id once per item.
     */
    private void saveNewItemLog(HitDataItemLogStatusEnum status, Date created, AwsHitAssignment assignment, Long itemId, Long hitId) {
        HitDataItemLog itemLog = new HitDataItemLog();
        itemLog.setCreated(created);
        itemLog.setStatus(status);
        itemLog.setItemId(itemId);
        if (assignment != null) {
            itemLog.setHit(assignment.getAwsHit());
            itemLog.setAssignment(assignment);
        } else {
            AwsHit hit = hitService.getById(hitId);
            itemLog.setHit(hit);
        }
        repository.merge(itemLog);
    }
}
