/*
 * Links the data items behind a set of hits to trackers and logs each item. applyDataItemTracking
 * gathers the data item ids of all hits and loads the items in one call. If the source run's
 * campaign map activates tracking, each item that has no tracker gets a new one created for the
 * source run and is saved. Every loaded item is then logged by the tracking service, whether or
 * not tracking is active. Both public methods use MANDATORY propagation, so they must be called
 * inside an existing transaction.
 */
package com.dorsadex.run.transition;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.Run;
import com.zallero.dorsadex.repository.task.dto.StreamableAwsHitDto;
import com.dorsadex.model.instance.tracking.DataItemTracker;
import com.dorsadex.service.hit.impl.HitSubmissionDataItemService;
import com.dorsadex.service.instance.tracking.DataItemTrackingService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transition processor for data items with tracking
 */
@Component
public class DataItemTrackingTransitionProcessor implements IDataItemTrackingTransitionProcessor {

    private final DataItemTrackingService trackingService;

    private final HitSubmissionDataItemService hitSubmissionDataItemService;

    @Autowired
    public DataItemTrackingTransitionProcessor(DataItemTrackingService trackingService,
                                               HitSubmissionDataItemService hitSubmissionDataItemService) {
        this.trackingService = trackingService;
        this.hitSubmissionDataItemService = hitSubmissionDataItemService;
    }

    @Transactional(propagation = Propagation.MANDATORY)
    @Override
    public void applyDataItemTracking(Set<StreamableAwsHitDto> hits, Run sourceRun) {
        List<HitSubmissionDataItem> hitSubmissions = getHitSubmissionDataItems(hits);

        boolean activateTracking = sourceRun.getCampaignMap().isActivateTracking();
        if (activateTracking) {
            // Trackers are assigned before logging, so items that were just given a tracker
            // already carry it when they are logged.
            hitSubmissions.forEach(hs -> createTrackerIfNotExist(sourceRun, hs));
        }
        hitSubmissions.forEach(trackingService::logHitSubmission);
    }

    @Transactional(propagation = Propagation.MANDATORY)
    @Override
    public void transferTracker(HitSubmissionDataItem originalItem, HitSubmissionDataItem newItem) {
        // The same tracker object is shared by both items, and newItem is not saved here.
        newItem.setTracker(originalItem.getTracker());
    }

    private List<HitSubmissionDataItem> getHitSubmissionDataItems(Set<StreamableAwsHitDto> hits) {
        // Ids from all hits are flattened without deduplication and passed to getByIds as they
        // are.
        List<Long> hitSubmissionIds = hits.stream()
                .flatMap(h -> h.getDataItemIds().stream())
                .collect(Collectors.toList());
        return hitSubmissionDataItemService.getByIds(hitSubmissionIds);
    }

    private void createTrackerIfNotExist(Run sourceRun, HitSubmissionDataItem dataItem) {
        // Items that already have a tracker keep it, so calling this again does not replace
        // trackers.
        if (dataItem.getTracker() == null) {
            DataItemTracker newTracker = trackingService.createTracker(sourceRun);
            dataItem.setTracker(newTracker);
            hitSubmissionDataItemService.save(dataItem);
        }
    }
}
