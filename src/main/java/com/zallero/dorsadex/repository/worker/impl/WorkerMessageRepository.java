/*
 * Looks up distinct subjects of communication-type worker messages that start with a given text,
 * sorted alphabetically and capped at a limit.
 */
package com.zallero.dorsadex.repository.worker.impl;

import com.zallero.dorsadex.repository.worker.IWorkerMessageRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.worker.model.WorkerMessage;
import com.zallero.worker.model.enums.MessageTypeEnum;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class WorkerMessageRepository extends GenericRepository<WorkerMessage, Long> implements IWorkerMessageRepository {

    @Override
    public List<String> findCommunicationMessageSubjectsByPrefix(String prefix, int limit) {
        // A backslash is put before each % and _ in the prefix, then % is appended, so "50%"
        // becomes "50\%%". A null prefix becomes "%" and matches every subject.
        return getSession().createQuery("select distinct m.subject from WorkerMessage m where m.messageType = :type"
                + " and m.subject like :prefix order by m.subject", String.class)
                .setParameter("type", MessageTypeEnum.COMMUNICATION)
                .setParameter("prefix", (prefix == null ? "" : prefix.replace("%", "\\%").replace("_", "\\_")) + "%")
                .setMaxResults(limit)
                .list();
    }
}
