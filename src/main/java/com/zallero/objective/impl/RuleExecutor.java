/*
 * Runs business rules through Drools. The rule text is compiled into a knowledge base, which is
 * cached by the hash of that text, and each call gets a fresh stateful session. executeRules sets
 * up the globals, and invoke assembles one batch of commands through setupRuleSession and runs it
 * with executeRuleSet. The session is disposed when the batch ends. Distribution rules take the
 * same path with a DistributionRuleContext, whose distribution map the rules fill.
 */
package com.zallero.objective.impl;

import com.zallero.objective.IRuleContext;
import com.zallero.objective.IRuleExecutor;
import com.zallero.objective.model.DistributionRuleContext;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.service.datastore.IExternalDataStoreService;
import com.zallero.requester.service.mes.TaskDistributionStrategyContext;
import com.zallero.requester.service.rules.IDistributionRuleExecutor;
import com.zallero.dorsadex.model.mes.Crowd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.drools.KnowledgeBase;
import org.drools.command.Command;
import org.drools.command.CommandFactory;
import org.drools.logger.KnowledgeRuntimeLogger;
import org.drools.logger.KnowledgeRuntimeLoggerFactory;
import org.drools.runtime.StatefulKnowledgeSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Executes rules in context of DRools knowledge base.
 * Also invokes required DRools processes if needed.
 * 
 */
@Service
public class RuleExecutor implements IRuleExecutor, IDistributionRuleExecutor {

    private static final Logger          logger                   = LoggerFactory.getLogger(RuleExecutor.class);
    /**
     * Global names that rule texts use. setupRuleSession always binds source to the rule context
     * itself, and executeRules sets the others.
     */
    public static final String           GLOBAL_SOURCE_DATA       = "source";
    public static final String           GLOBAL_LOGGER_DATA       = "log";
    public static final String           GLOBAL_PARAMS_DATA       = "params";
    public static final String           GLOBAL_COMPARATOR       = "comparator";
    /**
     * When this is non-null, invoke attaches a Drools file logger under this name for the length
     * of the batch.
     */
    private String                       fileLogName;
    @Autowired
    private IExternalDataStoreService    dataStoreService;

    // caching strategy - cache is cleared when any systematic exception happens
    private final Map<Integer, KnowledgeBase> cache       = new ConcurrentHashMap<>();

    @Override
    public boolean validateRule(String ruleContent) throws Exception {
        RuleUtils.readKnowledgeBaseFromString(ruleContent);
        return true;
    }

    @Override
    public void executeRules(IRuleContext ruleContext) {
        try {
            // workaround to restart engine in case when it crashed due to invalid user rule so we can rebuild it
            String ruleContent = ruleContext.getRule().getContent();
            // The cache key is the String hash of the content, so identical rule text reuses one
            // compiled knowledge base across calls.
            Integer key = ruleContent.hashCode();
            KnowledgeBase kBase = cache.get(key);
            if (kBase == null) {
                kBase = RuleUtils.readKnowledgeBaseFromString(ruleContext.getRule().getContent());
                cache.put(key, kBase);
            }
            // use this statement to create a session which reatins the state
            // of the previously exeucted statements (this is using stateFul session
            // because stateless always creates a new working memory for every execute method invocation
            StatefulKnowledgeSession kSession = kBase.newStatefulKnowledgeSession();

            // The context keeps this session reference, but invoke disposes the session before
            // executeRules returns.
            ruleContext.setWorkingMemory(kSession);

            Map<String, Object> globals = new HashMap<>();
            globals.put(GLOBAL_LOGGER_DATA, logger);
            if (ruleContext.getComparator() != null) {
                globals.put(GLOBAL_COMPARATOR, ruleContext.getComparator());
            }
            // Every run gets a new empty params map, so values the rules store there do not carry
            // over to the next run.
            globals.put(GLOBAL_PARAMS_DATA, new HashMap());

            // No process name is passed here, so no BPMN process is started on this path.
            invoke(kSession, ruleContext, globals, null);
        } catch (Exception e) {
            logger.error("Error during executing rule", e);
            // Any failure empties the whole cache, so every rule is compiled again on its next
            // run. The exception is then rethrown unchecked, and the description logging below is
            // skipped.
            cache.clear();
            throw new RuntimeException(e);
        }

        // At debug level the detailed description is logged; at info level only the short one.
        if (logger.isDebugEnabled()) {
            logger.debug(ruleContext.getDebugDescription());
        } else if (logger.isInfoEnabled()) {
            logger.info(ruleContext.getInfoDescription());
        }

    }

    public void invoke(StatefulKnowledgeSession kSession, IRuleContext ruleContext,
            Map<String, Object> globals, String processName) throws Exception {
        KnowledgeRuntimeLogger logger = null;
        // The finally block disposes the session and closes the file logger even when the batch
        // throws.
        try {
            if (fileLogName != null) {
                logger = KnowledgeRuntimeLoggerFactory.newFileLogger(kSession, fileLogName);
            }

            List<Command<?>> commands = setupRuleSession(ruleContext, globals, processName);
            executeRuleSet(kSession, commands);

        } finally {
            if (kSession != null) {
                kSession.dispose();
            }
            if (logger != null) {
                logger.close();
            }
        }
    }

    protected List<Command<?>> setupRuleSession(IRuleContext ruleContext, Map<String, Object> globals, String processName) throws Exception {
        List<Command<?>> commands = new ArrayList<Command<?>>();

        // The source global is set first, followed by the passed globals in the map's iteration
        // order.
        commands.add(CommandFactory.newSetGlobal(GLOBAL_SOURCE_DATA, ruleContext));
        if (globals != null) {
            // add all the globals defined for this session
            for (Map.Entry<String, Object> entry : globals.entrySet()) {
                String globalKey = entry.getKey();
                Object globalObject = entry.getValue();
                commands.add(CommandFactory.newSetGlobal(globalKey, globalObject));
            }
        }

        // insert the context and its facts
        commands.add(CommandFactory.newInsert(ruleContext));
        // The context itself is always inserted as a fact; its extra facts are inserted only when
        // that list is non-empty.
        if (!ruleContext.getRuleFacts().isEmpty()) {
            commands.add(CommandFactory.newInsertElements(ruleContext.getRuleFacts()));
        }

        // BPMN
        if (processName != null) {
            commands.add(CommandFactory.newStartProcess(processName));
        }
        // fire all the rules
        commands.add(CommandFactory.newFireAllRules());
        // Fire-all-rules comes last, after every global, fact and process start, so the rules see
        // the complete setup when they fire.
        return commands;
    }

    protected void executeRuleSet(StatefulKnowledgeSession kSession, List<Command<?>> commands) throws Exception {
        // All commands run on the session as one batch execution.
        kSession.execute(CommandFactory.newBatchExecution(commands));
    }

    @Override
    public Map<Crowd, List<AwsHit>> executeDistributionRule(BusinessRule rule, TaskDistributionStrategyContext context) {
        // The data store service is attached before execution so the rules can reach external data
        // through the context. The returned distribution holds whatever the rules put into it.
        DistributionRuleContext distributionRuleContext = new DistributionRuleContext(rule, context);
        distributionRuleContext.setDataStoreService(dataStoreService);
        executeRules(distributionRuleContext);
        return distributionRuleContext.getDistribution();
    }

}
