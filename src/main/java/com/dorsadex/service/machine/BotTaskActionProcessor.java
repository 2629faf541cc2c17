/*
 * Keeps a cluster-wide view of which member processes which run, using a Hazelcast topic. When a
 * run key is put into or removed from the monitor's running-tasks map, this class publishes a
 * start or stop event. Each received event is applied to the monitor's processed-runs-per-node
 * map, and force-stop requests are relayed the same way. init registers the map listeners and
 * subscribes to the topic, and releaseThreads undoes all three registrations. Every event names
 * its sender by this instance's topic registration id.
 */
package com.dorsadex.service.machine;

import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BotTaskActionProcessor implements MessageListener<TaskActionEvent> {

    private static final Logger logger = LoggerFactory.getLogger(BotTaskActionProcessor.class);

    @Autowired
    @Qualifier("machineRunExecutionEventPublisher")
    private ITopic<TaskActionEvent> taskActionTopic;
    @Autowired
    private BotRecordExecutionMonitor monitor;

    /**
     * This id is the member identity carried in every published event and stored in the
     * processed-runs map.
     */
    private String listenerRegId;

    private String putListenersKey;
    private String removeListenersKey;

    @PostConstruct
    public void init() {
        ListenerConcurrentHashMap<Long, List<BotRecordExecutionContext>> map = monitor.getRunningTasks();
        putListenersKey = map.registryPutListener(new ListenerConcurrentHashMap.PutListener<Long, List<BotRecordExecutionContext>>() {

            @Override
            public void process(Long key, List<BotRecordExecutionContext> value, List<BotRecordExecutionContext> oldValue) {
                // The old value is ignored, so a put on an existing key publishes another start;
                // the member set absorbs the repeat.
                taskActionTopic.publish(getStartProcessingEvent(key));
            }

            @Override
            public void process(Map<? extends Long, ? extends List<BotRecordExecutionContext>> m) {
                // Bulk puts publish one start event per key.
                m.forEach((key, value) -> taskActionTopic.publish(getStartProcessingEvent(key)));
            }

            private TaskActionEvent getStartProcessingEvent(long taskId) {
                return new TaskActionEvent(listenerRegId, taskId, TaskActionEvent.EventType.START_PROCESSING);
            }

        });
        removeListenersKey = map.registryRemoveListener(new ListenerConcurrentHashMap.RemoveListener<Long, List<BotRecordExecutionContext>>() {

            @Override
            public void process(Long key, List<BotRecordExecutionContext> oldValue) {
                // The map's remove notifies even when the key was absent, so a stop event can be
                // published for a run that was not running.
                taskActionTopic.publish(getStopProcessingEvent(key));
            }

            @Override
            public void process(Map<? extends Long, ? extends List<BotRecordExecutionContext>> m) {
                // A clear publishes one stop event per removed key.
                m.forEach((key, value) -> taskActionTopic.publish(getStopProcessingEvent(key)));
            }

            private TaskActionEvent getStopProcessingEvent(long taskId) {
                return new TaskActionEvent(listenerRegId, taskId, TaskActionEvent.EventType.STOP_PROCESSING);
            }

        });

        // listenerRegId is assigned here, after the map listeners exist; they read the field when
        // they publish, so their events carry this id only from this point on.
        listenerRegId = taskActionTopic.addMessageListener(this);
    }

    @Override
    public void onMessage(Message<TaskActionEvent> message) {
        TaskActionEvent event = message.getMessageObject();
        logger.debug("Processed event {}", event.toString());
        // Every member that receives the event applies it, including the member that published it.
        switch (event.getType()) {
            case START_PROCESSING:
                processStartRunEvent(event.getRunId(), event.getMember());
                break;
            case STOP_PROCESSING:
                processStopRunEvent(event.getRunId(), event.getMember());
                break;
            case FORCE_STOP_PROCESSING: {
                monitor.forceStopTask(event.getRunId());
                break;
            }
            default:
                logger.error("Unknown task action event: {}", event.toString());
        }
    }

    /**
     * Publishes a force-stop so that each member receiving it calls the monitor's forceStopTask
     * for this task id.
     */
    public void sendForceStopEvent(long taskId) {
        taskActionTopic.publish(new TaskActionEvent(listenerRegId, taskId, TaskActionEvent.EventType.FORCE_STOP_PROCESSING));
    }


    @PreDestroy
    public void releaseThreads() {
        monitor.getRunningTasks().unregistryPutListener(putListenersKey);
        monitor.getRunningTasks().unregistryRemoveListener(removeListenersKey);
        taskActionTopic.removeMessageListener(listenerRegId);
    }

    /**
     * Adds the member to the run's set, creating the set on the first start; a repeated start from
     * the same member changes nothing.
     */
    private void processStartRunEvent(Long taskId, String member) {
        Map<Long, Set<String>> processedRunsPerNode = monitor.getProcessedRunsPerNode();
        Set<String> members = processedRunsPerNode.computeIfAbsent(taskId, k -> new HashSet<>());
        members.add(member);
    }

    /**
     * Removes the member and drops the run's entry when no member is left, so the map only keeps
     * runs that still have a processor. For example, {5:{a,b}} becomes {5:{b}} after a stop from a
     * and becomes {} after a stop from b.
     */
    private void processStopRunEvent(Long taskId, String member) {
        Map<Long, Set<String>> processedRunsPerNode = monitor.getProcessedRunsPerNode();
        Set<String> membersProcessedRun = processedRunsPerNode.get(taskId);
        membersProcessedRun.remove(member);
        if (membersProcessedRun.isEmpty()) {
            processedRunsPerNode.remove(taskId);
        }
    }
}
