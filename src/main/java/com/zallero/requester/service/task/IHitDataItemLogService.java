/*
 * Declares creation of HitDataItemLog entries, keyed by Long, for accept and submit, post,
 * approve, reject and return events. It also declares lookup of the entries for one item id.
 */
package com.zallero.requester.service.task;

import com.zallero.model.HitDataItemLog;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.Run;
import com.zallero.requester.service.IBaseService;

import java.util.List;

public interface IHitDataItemLogService extends IBaseService<HitDataItemLog, Long> {

    void createAcceptSubmit(AwsHit hit, List<AwsHitAssignment> assignmentsToUpdate);
    
    void createPost(List<AwsHit> hits, Run run);
    
    void createApprove(AwsHitAssignment assignment);
    
    void createReject(AwsHitAssignment assignment);
    
    void createReturn(AwsHit hit, String hitId, String comment);
    
    List<HitDataItemLog> getByItemId(Long itemId);
}
