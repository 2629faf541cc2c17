/*
 * Declares worker message operations: lookups by hit and native worker, by message type and by
 * subject, saving bonus messages, and listing communication subjects by prefix.
 */
package com.zallero.requester.service.worker;

import com.zallero.requester.service.IBaseService;
import com.zallero.worker.model.WorkerMessage;
import com.zallero.worker.model.enums.MessageTypeEnum;

import java.util.List;

public interface IWorkerMessageService extends IBaseService<WorkerMessage, Long> {
    List<WorkerMessage> getByHitIdAndNativeWorkerId(String hitId, String nativeWorkerId);

    List<WorkerMessage> getByType(MessageTypeEnum type);

    void saveBonusMessage(String nativeWorkerId, Double bonus, String reason, boolean goldQuestion);

    /**
     * The recipient is given as an int, while hit and worker ids are strings.
     */
    List<String> findCommunicationMessageSubjectsByPrefix(String hitId, int recipientId);

    WorkerMessage getAnyCommunicationMessageBySubject(String subject);
}
