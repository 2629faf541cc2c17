/*
 * Declares calls to an outside service: assignment answers keyed by Long, templates by UUID, text
 * encryption, data item history, HIT limit checks, and the lookup or creation of RunDTOs for a
 * HIT, a task or an availability message.
 */
package com.zallero.appliance;

import com.zallero.appliance.model.RunDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.Template;

import java.util.List;
import java.util.Map;

public interface IExternalService {

    Map<Long,Map<String,String>> getAssignmentAnswers(String assignmentId);

    Template getTemplateByUUID(String uuid);

    String encryptText(String data);

    RunDTO findRunByHitUuid(String hitUuid, String assignmentId, String apiKey, String signature, boolean qualify);

    List<Map<String,String>> getDataItemHistory(Long dataItemId);

    boolean isHitAvailableByLimits(String externalTaskId, Long runId, String qualificationTypeId);

    RunDTO createRunDtoForHitAndTask(AwsHit hit, String endpointTaskId);

    RunDTO createRunDtoForAvailabilityMessage(String taskNativeId);
}
