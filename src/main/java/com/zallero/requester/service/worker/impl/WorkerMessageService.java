/*
 * Reads and writes WorkerMessage records through the worker message repository, which BaseService
 * also uses for its generic operations via getRepository. Lookups select messages by worker and
 * hit, by message type, or by communication subject. saveBonusMessage stores a new bonus-granted
 * message. All methods run in the class-level transaction; the worker-and-hit lookup and the type
 * lookup are marked read-only.
 */
package com.zallero.requester.service.worker.impl;

import com.zallero.repository.IGenericRepository;
import com.zallero.repository.SimpleCriteriaBuilder;
import com.zallero.requester.service.BaseService;
import com.zallero.requester.service.worker.IWorkerMessageService;
import com.zallero.worker.model.WorkerMessage;
import com.zallero.worker.model.enums.MessageTypeEnum;
import com.zallero.dorsadex.repository.worker.IWorkerMessageRepository;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The service, responsible for CRUD operations of message to worker.
 * 
 * @see WorkerMessage
 * 
 */
@Service
@Transactional
public class WorkerMessageService extends BaseService<WorkerMessage, Long> implements IWorkerMessageService {

    @Autowired
    private IWorkerMessageRepository repository;

    @Override
    @Transactional(readOnly = true)
    public List<WorkerMessage> getByHitIdAndNativeWorkerId(String nativeWorkerId, String hitId) {
        SimpleCriteriaBuilder builder = SimpleCriteriaBuilder.getInstance();
        builder.add(SimpleCriteriaBuilder.Expression.forName("nativeWorkerId").eq(nativeWorkerId))
                .add(SimpleCriteriaBuilder.Expression.forName("hitId").eq(hitId));
        return repository.findAll(builder);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkerMessage> getByType(MessageTypeEnum type) {
        return repository.findByProperty("messageType", type);
    }

    @Override
    public void saveBonusMessage(String nativeWorkerId, Double bonus, String reason, boolean sandbox) {
        WorkerMessage workerMessage = new WorkerMessage();
        workerMessage.setNativeWorkerId(nativeWorkerId);
        workerMessage.setMessage(reason);
        workerMessage.setAmount(bonus);
        workerMessage.setSandboxInd(sandbox);
        workerMessage.setDate(new Date());
        workerMessage.setMessageType(MessageTypeEnum.BONUS_GRANTED);
        // Saving goes through BaseService, which uses the repository from getRepository.
        save(workerMessage);
    }

    @Override
    protected IGenericRepository<WorkerMessage, Long> getRepository() {
        // The raw cast adapts the specific repository to the generic type that BaseService
        // requires for its CRUD calls.
        return (IGenericRepository) repository;
    }

    @Override
    public List<String> findCommunicationMessageSubjectsByPrefix(String prefix, int limit) {
        // The prefix and result limit are passed unchanged to the repository query.
        return repository.findCommunicationMessageSubjectsByPrefix(prefix, limit);
    }

    @Override
    public WorkerMessage getAnyCommunicationMessageBySubject(String subject) {
        SimpleCriteriaBuilder builder = SimpleCriteriaBuilder.getInstance();
        builder.add(SimpleCriteriaBuilder.Expression.forName("messageType").eq(MessageTypeEnum.COMMUNICATION))
                .add(SimpleCriteriaBuilder.Expression.forName("subject").eq(subject));
        // Only COMMUNICATION messages are considered. findAny gives back a single message even
        // when several share the subject.
        return repository.findAny(builder);
    }

}
