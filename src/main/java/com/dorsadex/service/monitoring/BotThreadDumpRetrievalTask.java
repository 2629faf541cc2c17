/*
 * Collects stack traces of bot record threads that are still running and groups them by root run
 * UUID, either for every process or for one process. call() flattens the monitor's running-task
 * map into one list of record contexts. It keeps each context that passes the process filter and
 * is RUNNING, and turns its live thread into a stack trace DTO. It returns one business-process
 * DTO per root run. The monitor field is transient and is injected by Spring where the task runs,
 * so only processUuid is serialized with the task.
 */
package com.dorsadex.service.monitoring;

import com.hazelcast.spring.context.SpringAware;
import com.dorsadex.service.machine.BotRecordExecutionContext;
import com.dorsadex.service.machine.BotRecordExecutionMonitor;
import com.dorsadex.service.machine.BotRecordExecutionStatus;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@SpringAware
@Component
@Scope("prototype")
public class BotThreadDumpRetrievalTask implements Callable<List<BusinessProcessStacktracesDTO>>, Serializable {

    @Autowired
    private transient BotRecordExecutionMonitor botRecordExecutionMonitor;
    /**
     * A null or empty value means no filtering: threads of every process are included.
     */
    private final String processUuid;

    public BotThreadDumpRetrievalTask(String processUuid) {
        this.processUuid = processUuid;
    }

    @Override
    public List<BusinessProcessStacktracesDTO> call() throws Exception {
        // Each value of the running-task map is a collection of contexts; flatMap merges them into
        // one list, so the key they were grouped under is dropped.
        List<BotRecordExecutionContext> recordContexts = botRecordExecutionMonitor.getRunningTasks().values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Keyed by root run UUID, so every context of one process lands in the same DTO; being a
        // HashMap, the order of the returned list is not defined.
        Map<String, BusinessProcessStacktracesDTO> processMap = new HashMap<>();

        for (BotRecordExecutionContext ctx : recordContexts) {
            String rootRunUuid = ctx.getRunDto().getRootRunUuid();
            if (filterByProcessUuid(rootRunUuid) && ctx.getExecutionStatus() == BotRecordExecutionStatus.RUNNING) {
                // The process DTO is created before the thread is checked, so a matching RUNNING
                // process whose threads have all terminated or are null still appears, with an
                // empty thread list.
                BusinessProcessStacktracesDTO bpStackTraceDto = processMap
                        .computeIfAbsent(rootRunUuid, bp -> new BusinessProcessStacktracesDTO(rootRunUuid));
                BotStackTraceDTO stackTraceDto = createStackTraceDtoIfNotTerminated(ctx);
                if (stackTraceDto != null) {
                    bpStackTraceDto.addStackTrace(stackTraceDto);
                }
            }
        }

        return new ArrayList<>(processMap.values());
    }

    /**
     * With processUuid null or empty, every root run passes; otherwise only an exact,
     * case-sensitive match passes, and a null rootRunUuid fails because equals(null) is false.
     */
    private boolean filterByProcessUuid(String rootRunUuid) {
        return StringUtils.isEmpty(processUuid) ||
                !StringUtils.isEmpty(processUuid) && processUuid.equals(rootRunUuid);
    }

    /**
     * Returns null when the context has no thread or the thread has terminated, and the caller
     * skips that null.
     */
    private BotStackTraceDTO createStackTraceDtoIfNotTerminated(BotRecordExecutionContext recordCtx) {
        Thread thread = recordCtx.getRunningThread();

        if (thread != null && thread.getState() != Thread.State.TERMINATED) {
            String threadName = thread.getName();
            String stacktrace = generateThreadStackTrace(thread);
            // Elapsed milliseconds from the context's start date to now; for example, a record
            // started at 1,000,000 ms and checked at 1,004,500 ms gives 4500.
            long executionTime = (new Date()).getTime() - recordCtx.getStartDate().getTime();
            String state = thread.getState().toString();

            BotStackTraceDTO botStackTraceDTO = new BotStackTraceDTO(threadName, state, stacktrace, executionTime);
            botStackTraceDTO.setTaskUuid(recordCtx.getRunDto().getUuid());

            return botStackTraceDTO;
        }
        return null;
    }

    private String generateThreadStackTrace(Thread thread) {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        // A max depth of Integer.MAX_VALUE asks for every frame. getThreadInfo returns null if the
        // thread has died since the state check, which leaves the dump empty.
        ThreadInfo threadInfo = threadMXBean.getThreadInfo(thread.getId(), Integer.MAX_VALUE);
        StringBuilder dump = new StringBuilder();
        if (threadInfo != null) {
            StackTraceElement[] stackTraceElements = threadInfo.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                // Each frame becomes one line, "at " plus the frame's toString and a newline, in
                // the order the JVM reports them, innermost call first.
                dump.append("at ").append(stackTraceElement).append('\n');
            }
        }
        return dump.toString();
    }

}
