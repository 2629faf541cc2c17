/*
 * Repository of WorkerMessage entities that also lists message subjects matching a prefix, capped
 * at the given limit.
 */
package com.zallero.dorsadex.repository.worker;

import com.zallero.repository.IGenericRepository;
import com.zallero.worker.model.WorkerMessage;
import java.util.List;

public interface IWorkerMessageRepository extends IGenericRepository<WorkerMessage, Long> {

    List<String> findCommunicationMessageSubjectsByPrefix(String prefix, int limit);
}
