package com.dorsadex.run.transition;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.model.Run;
import com.zallero.dorsadex.repository.task.dto.StreamableAwsHitDto;

import java.util.Set;

/**
 * Applies tracking to data items; both operations must run inside an existing transaction.
 */
public interface IDataItemTrackingTransitionProcessor {

    /**
     * Handles tracking logic for data items
     *
     * @param hits hits whose data items are processed
     * @param sourceRun data source
     */
    void applyDataItemTracking(Set<StreamableAwsHitDto> hits, Run sourceRun);

    /**
     * Gives the new item the tracker of the original item.
     */
    void transferTracker(HitSubmissionDataItem originalItem, HitSubmissionDataItem newItem);

}
