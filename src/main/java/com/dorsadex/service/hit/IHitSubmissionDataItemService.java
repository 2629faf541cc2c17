/*
 * Extends the generic base service for submission data items keyed by Long. It adds two lookups by
 * hit id, one of them from a file, and a merge of a submission result into an existing item.
 */
package com.dorsadex.service.hit;

import com.zallero.model.HitSubmissionDataItem;
import com.zallero.requester.dto.SubmissionResultDTO;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IHitSubmissionDataItemService extends  IBaseService<HitSubmissionDataItem, Long> {

    List<HitSubmissionDataItem> getHitSubmissionDataItemFromFile(Long hitId);

    void mergeSubmissionDtoToExistingTask(SubmissionResultDTO submissionResultDTO, HitSubmissionDataItem hitSubmissionDataItem);

    HitSubmissionDataItem getByHitId(Long hitId);
}
