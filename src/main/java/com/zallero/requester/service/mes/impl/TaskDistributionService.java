/*
 * Moves endpoint tasks (HITs) of a workforce from one crowd to another and computes how active
 * HITs should be spread across its crowds. A move runs in stages. forceExpireTasksOnEndpoint or
 * forceMove expire or disable tasks on the source crowd's endpoint and link the confirmed ones to
 * a destination crowd. disposeOrExtendExpiredTasks then disposes the reviewable ones and marks
 * them TO_MOVE, extending any that were accepted meanwhile; recreateDisabledTasks creates the
 * returned tasks anew on their target crowd in batches and unlinks them from their old HITs.
 * calculateTaskRedistribution fills a strategy context, partly from two time-expiring caches keyed
 * by workforce id, and hands the result to the ADVANCED strategy.
 */
package com.zallero.requester.service.mes.impl;

import com.amazonaws.mturk.requester.doc._2012_03_25.AssignmentStatus;
import com.zallero.account.model.Preference;
import com.zallero.account.model.enums.PreferenceKeys;
import com.zallero.crowdcontrol.mturk.endpoint.IClientFactory;
import com.zallero.crowdcontrol.mturk.endpoint.bean.IClient;
import com.zallero.crowdcontrol.retry.RetryUnavailableMturk;
import com.zallero.model.HitSubmissionDataItem;
import com.zallero.mturk.date.DateTimeUtils;
import com.zallero.mturk.util.Booleans;
import com.zallero.requester.expr.AvailabilityExpressionParser;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.Question;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunMeta;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskDistributionStatusEnum;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;
import com.zallero.requester.model.predicates.EndpointTaskPredicates;
import com.zallero.requester.service.account.IAccountService;
import com.zallero.requester.service.mes.ICrowdService;
import com.zallero.requester.service.mes.ITaskDistributionService;
import com.zallero.requester.service.mes.ITaskDistributionStrategy;
import com.zallero.requester.service.mes.ITaskDistributionStrategyFactory;
import com.zallero.requester.service.mes.TaskDistributionStrategyContext;
import com.zallero.requester.service.mes.TaskDistributionStrategyEnum;
import com.zallero.requester.service.rules.IDistributionRuleExecutor;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IEndpointTaskService;
import com.zallero.requester.service.task.IHitDataItemService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.zallero.utils.UUIDUtils;
import com.zallero.dorsadex.model.mes.Crowd;
import com.zallero.dorsadex.model.mes.Workforce;
import com.zallero.dorsadex.repository.task.ITaskAssignmentRepository;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.math.IntMath;
import com.dorsadex.service.properties.TaskAssignmentProperties;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.xml.ws.WebServiceException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskDistributionService implements ITaskDistributionService {

   private final static Logger logger = LoggerFactory.getLogger(TaskDistributionService.class);
   /**
    * Upper bound on tasks sent in one recreate request; Lists.partition splits, for example, 45
    * tasks into batches of 20, 20 and 5.
    */
   private final static int HIT_BATCH_SIZE = 20;

   @Autowired
   private IClientFactory clientFactory;
   @Autowired
   private IEndpointTaskService endpointTaskService;
   @Autowired
   private IHitService hitService;
   @Autowired
   private IAccountService accountService;
   @Autowired
   private IRunService runService;
   @Autowired
   private AvailabilityExpressionParser availabilityExpressionParser;
   @Autowired
   private ITaskDistributionStrategyFactory factory;
   @Autowired
   private IDistributionRuleExecutor distributionRuleExecutor;
   @Autowired
   private ITaskAssignmentRepository taskAssignmentRepository;
   @Autowired
   private ITaskAssignmentService taskAssignmentService;
   @Autowired
   private ICrowdService crowdService;
   @Autowired
   private TaskAssignmentProperties taskAssignmentProperties;
   @Autowired
   private IHitDataItemService dataItemService;

   /**
    * Average assignment duration per HIT type, keyed by workforce id and lookback hours. The
    * workforce stored in each value is the snapshot whose enabled crowds getCacheValue compares to
    * decide whether the entry is still usable.
    */
   private Cache<String, Pair<Workforce, Map<String, Long>>> cacheAverageDurationByHitType;
   /**
    * Work effort per crowd in seconds, keyed by workforce id plus either the speed threshold in
    * hours or Integer.MIN_VALUE for the since-midnight figure. It is subject to the same
    * enabled-crowd check as the duration cache.
    */
   private Cache<String, Pair<Workforce, Map<Crowd, Long>>> cacheEffortForWorkforceByCrowd;

   @PostConstruct
   public void init() {
      // Built here rather than at declaration because the expiry times come from injected
      // properties, which are set only after construction; entries expire the given number of
      // seconds after being written.
      cacheAverageDurationByHitType = CacheBuilder.newBuilder().expireAfterWrite(taskAssignmentProperties.getCacheAverageDurationExpireTime(), TimeUnit.SECONDS).build();
      cacheEffortForWorkforceByCrowd = CacheBuilder.newBuilder().expireAfterWrite(taskAssignmentProperties.getCacheEffortWorkforceExpireTime(), TimeUnit.SECONDS).build();
   }

   /**
    * Process all tasks to recreate.
    * Fetch them from db and skip tasks in inconsistent move state.
    * Send request to endpoint to create tasks. Extract requests of one hit type and send them in batches
    * Store recreated EndpointTask in db
    * 
    * @param sandbox
    *            - processing environment
    */
   @Override
   @Transactional
   public void recreateDisabledTasks(boolean sandbox) {
      // Tasks come from the task service for one environment; an empty result, or one where every
      // task is filtered out, ends the call without contacting the endpoint.
      List<EndpointTask> movedTasks = endpointTaskService.findTasksToRecreate(sandbox);
      movedTasks = filterInconsistentMoveState(movedTasks);
      if (!movedTasks.isEmpty()) {
         // The logged count includes only tasks actually created on the endpoint; expired tasks
         // and failed batches are not in it.
         List<EndpointTask> recreatedTasks = recreateEndpointTasks(movedTasks);
         logger.debug("Recreated tasks total : {}. Sandbox = {}\n", recreatedTasks.size(), sandbox);
      }
   }

   /**
    * Force expire the given tasks on the endpoint.
    * Tasks that were accepted in the meantime are skipped.
    * For success response link tasks with the destination crowd. If error log a message.
    * 
    * @param taskIds - ids of the tasks to move
    * @param distCrowd - destination crowd
    * @param sandbox - if current processing environment is sandbox
    */
   @Override
   @RetryUnavailableMturk
   public void forceExpireTasksOnEndpoint(List<Long> taskIds, Crowd distCrowd, boolean sandbox) {
      // Tasks that already have a HIT attached were accepted in the meantime and are dropped here,
      // so only unaccepted tasks are expired.
      List<EndpointTask> tasksToMove = getMovableEndpointTasks(taskIds);
      if (!tasksToMove.isEmpty()) {
         // Throws IllegalArgumentException when the tasks belong to more than one crowd, since one
         // endpoint client of a single crowd does all the expiring.
         Crowd sourceCrowd = getSourceLicense(tasksToMove);
         Map<String, EndpointTask> taskMap = EndpointTaskDataConverter.toNativeIdEnpointTakMap(tasksToMove);
         List<String> nativeIds = new ArrayList<>(taskMap.keySet());
         // The endpoint reports one flag per native id; only ids mapped to true count as expired
         // and are linked to the destination crowd.
         Map<String, Boolean> operationResult = clientFactory.getClient(sourceCrowd, sandbox).forceExpireHITs(nativeIds);

         Set<String> expiredTaskIds = Maps.filterValues(operationResult, Booleans.IS_TRUE).keySet();
         logger.debug("Expired tasks ({})", expiredTaskIds.size());
         logger.trace("Expired tasks ({}) {}", expiredTaskIds.size(), expiredTaskIds);
         // A failure while linking is logged and not rethrown, so the call returns normally even
         // though the tasks are already expired on the endpoint.
         try {
            endpointTaskService.linkForceExpiredTasks(expiredTaskIds, distCrowd.getId());
         } catch (Exception ex) {
            logger.error("Error during link force expired tasks {}", expiredTaskIds, ex);
         }
      } else {
         logger.warn("There are not endpoint task for moving.");
      }
   }
   
   /**
    * Process all tasks in process of moving.
    * Tasks that were accepted before expiration are extended on the endpoint.
    * Reviewable tasks are disposed on the endpoint.
    * For successfully disposed tasks set distribution status TO_MOVE and save in db
    * 
    * @param sandbox - if current processing environment is sandbox
    */
   @Override
   @Transactional(propagation = Propagation.NOT_SUPPORTED)
   @RetryUnavailableMturk
   public void disposeOrExtendExpiredTasks(boolean sandbox) {
      // Propagation.NOT_SUPPORTED suspends any caller transaction for the whole run.
      List<EndpointTask> tasks = endpointTaskService.findTasksInProcessToMove(sandbox);
      // Tasks are grouped by their current crowd so each endpoint client receives only its own
      // tasks.
      Map<Crowd, List<EndpointTask>> tasksPerLicenseMap = EndpointTaskDataConverter.toCrowdEndpointTasksMap(tasks);
      for (Entry<Crowd, List<EndpointTask>> entry : tasksPerLicenseMap.entrySet()) {
         Crowd sourceCrowd = entry.getKey();
         List<EndpointTask> tasksForLicense = entry.getValue();
         Map<String, EndpointTask> taskMap = EndpointTaskDataConverter.toNativeIdEnpointTakMap(tasksForLicense);
         Set<String> expiredTaskIds = taskMap.keySet();
         // Asks the endpoint for the live state of every task; those it reports as REVIEWABLE can
         // be disposed.
         Set<String> readyToDisposeTaskIds = getReadyTasksToDispose(expiredTaskIds, sourceCrowd, sandbox);
         // Every other id, including one missing from the endpoint's reply, is treated as accepted
         // before expiry; Sets.difference yields a view over both sets.
         Set<String> hasAcceptedBeforeExpireTaskIds = Sets.difference(expiredTaskIds, readyToDisposeTaskIds);
         if (!hasAcceptedBeforeExpireTaskIds.isEmpty()) {
            logger.debug("Endpoint tasks ({}) was accepted before move and cannot be move.", hasAcceptedBeforeExpireTaskIds.size());
            logger.trace("Endpoint tasks ({}) was accepted before move and cannot be move. {}", hasAcceptedBeforeExpireTaskIds.size(), hasAcceptedBeforeExpireTaskIds);
            // Extending puts these tasks back on their current crowd as ASSIGNABLE and clears
            // their move fields.
            extendTasksOnEndpointAndUpdate(hasAcceptedBeforeExpireTaskIds, taskMap, sourceCrowd, sandbox);
         }
         // Called even when no task is reviewable, in which case it receives an empty set.
         disposeTasksOnEndpoint(readyToDisposeTaskIds, taskMap, sourceCrowd, sandbox);
      }
   }

   @RetryUnavailableMturk
   public void extendTasksOnEndpointAndUpdate(Collection<String> nativeIds, Map<String, EndpointTask> taskMap, Crowd crowd, boolean sandbox) {
      // Tasks whose expiry has already passed yield 0 seconds and are left out of this map, so
      // they are neither sent to the endpoint nor updated below.
      Map<String, Entry<Integer, String>> nativeIdIncrementTimeMap = getNativeIdIncrementTimeTokenMap(nativeIds, taskMap);
      IClient client = clientFactory.getClient(crowd, sandbox);
      // Each entry carries the increment in seconds and the task's current extend token.
      Map<String, Boolean> operationResult = client.extendHITs(nativeIdIncrementTimeMap);
      Set<String> extendedTaskIds = Maps.filterValues(operationResult, Booleans.IS_TRUE).keySet();
      // Only ids the endpoint confirmed with true get a new expiration date and token; the others
      // keep their stored state.
      updateExtendedTasks(taskMap, nativeIdIncrementTimeMap, extendedTaskIds);
      logger.debug("Endpoint tasks ({}) was extended.", extendedTaskIds.size());
      logger.trace("Endpoint tasks ({}) was extended. {}", extendedTaskIds.size(), extendedTaskIds);
   }

   @RetryUnavailableMturk
   public void disposeTasksOnEndpoint(Set<String> nativeIds, Map<String, EndpointTask> taskMap, Crowd crowd, boolean sandbox) {
      IClient client = clientFactory.getClient(crowd, sandbox);
      Map<String, Boolean> operationResult = client.disposeHITs(Lists.newArrayList(nativeIds));
      Set<String> readyToMoveTaskIds = Maps.filterValues(operationResult, Booleans.IS_TRUE).keySet();
      // Ids the endpoint would not dispose are checked for assignments before the disposed ones
      // are marked TO_MOVE below.
      Set<String> notDisposed = Sets.difference(nativeIds, readyToMoveTaskIds);
      skipOrExtendNotDisposed(notDisposed, taskMap, crowd, sandbox);

      logger.debug("Endpoint tasks ({}) are in DISPOSED state and ready to move.", readyToMoveTaskIds.size());
      logger.trace("Endpoint tasks ({}) are in DISPOSED state and ready to move. {}", readyToMoveTaskIds.size(), readyToMoveTaskIds);
      // taskMap must hold every confirmed id, otherwise the lookup inside yields null and saving
      // fails with a NullPointerException.
      updateReadyTaskToMoved(readyToMoveTaskIds, taskMap);
   }

   @Override
   @Transactional(readOnly = true)
   public Map<Crowd, List<EndpointTask>> calculateTaskRedistribution(Workforce workforce, boolean sandbox) {
      // With no active HITs for the workforce in this environment nothing can be redistributed, so
      // an empty map is returned before any rule runs.
      List<AwsHit> hits = hitService.getActiveHitsByWorkforceId(workforce.getId(), sandbox);
      if (hits.isEmpty()) {
         return Collections.emptyMap();
      }
      Map<Crowd, List<AwsHit>> newDistribution;
      List<Crowd> enabledCrowds = workforce.getEnabledCrowds();
      // Exactly one enabled crowd receives every HIT without consulting the distribution rule; a
      // null, empty or larger list goes through the rule instead.
      if (CollectionUtils.isNotEmpty(enabledCrowds) && enabledCrowds.size() == 1) {
         Crowd enabledCrowd = enabledCrowds.get(0);
         newDistribution = Collections.singletonMap(enabledCrowd, hits);
      } else {
         TaskDistributionStrategyContext context = createDistributionContext(hits, workforce);
         // Marks the context as an update of an existing distribution for the rule executor.
         context.setType("UPDATE");
         BusinessRule rule = workforce.getDistributionRule();
         newDistribution = distributionRuleExecutor.executeDistributionRule(rule, context);
      }
      // The ADVANCED strategy compares the tasks currently active on the endpoint with the new
      // HIT-to-crowd mapping and returns its result as a map from crowd to endpoint tasks.
      List<EndpointTask> endpointTasks = endpointTaskService.getActiveByWorkforceId(workforce.getId(), sandbox);
      ITaskDistributionStrategy strategy = factory.getStrategy(TaskDistributionStrategyEnum.ADVANCED);
      return strategy.getTaskRedistribution(endpointTasks, newDistribution);
   }

   @Override
   public TaskDistributionStrategyContext createDistributionContext(List<AwsHit> hits, Workforce workforce) {
      // Collects what a distribution rule may read: the HITs with their submission data items, the
      // expression parser, average durations per HIT type, today's effort per crowd, activity
      // percentages and the account time zone.
      TaskDistributionStrategyContext context = new TaskDistributionStrategyContext();
      context.setWorkforce(workforce);
      context.setHits(hits);
      List<Long> hitIds = hits.stream().map(AwsHit::getId).collect(Collectors.toList());
      Map<Long, List<HitSubmissionDataItem>> hitDataItemsMap = dataItemService.getByHitIds(hitIds);
      context.setHitDataItemsMap(hitDataItemsMap);
      context.setAvailabilityExpressionParser(availabilityExpressionParser);
      // Both effort and duration lookups go through the time-expiring caches, so repeated calls
      // within the expiry reuse earlier database results while the enabled crowds stay the same.
      Map<String, Long> avgDurations = getAverageDurationInSecondsByHitType(workforce);
      context.setAverageAssignmentTimePerRunHitType(avgDurations);
      Map<Crowd, Long> doneWorkPerLicense = getEffortInSecondsForWorkforceByCrowdFromMidnight(workforce);
      context.setDoneWorkPerCrowd(doneWorkPerLicense);
      Map<Crowd, Integer> percentageMap = calculateCrowdActivityPercentage(workforce);
      context.setPercentageActivityPerCrowd(percentageMap);
      context.setTimeZone(getTimeZone());
      return context;
   }
   
   @Override
   @Transactional
   public int forceMove(List<EndpointTask> tasks, Long distCrowdId) {
      // The first task fixes the crowd and environment of the client used for all tasks, so the
      // list is expected to be non-empty and from one crowd; an empty list throws
      // IndexOutOfBoundsException.
      final EndpointTask task = tasks.get(0);
      IClient client = clientFactory.getClient(task.getCrowd(), task.isSandboxInd());
      Map<String, EndpointTask> taskMap = EndpointTaskDataConverter.toNativeIdEnpointTakMap(tasks);
      final Set<String> taskIds = taskMap.keySet();
      logger.debug("Force move: try to disable tasks {}", taskIds);
      // Disabling on the endpoint comes first; only ids it confirmed are linked to the destination
      // crowd, and their count is returned.
      Map<String, Boolean> operationResult = client.disableHITs(new ArrayList<>(taskIds));
      Set<String> disabledTaskIds = Maps.filterValues(operationResult, Booleans.IS_TRUE).keySet();
      logger.debug("Force move: linking disabled tasks {}", disabledTaskIds);
      Crowd distCrowd = crowdService.getById(distCrowdId);
      endpointTaskService.linkForceMovedTasks(disabledTaskIds, distCrowd);
      int disabledCount = disabledTaskIds.size();
      logger.debug("Force move: set TO_MOVE status for {} tasks: {}", disabledCount, disabledTaskIds);
      return disabledCount;
   }
   
   private Map<Crowd, Integer> calculateCrowdActivityPercentage(Workforce workforce) {
      // Effort per crowd over the workforce's speed calculation window, in seconds; the values are
      // summed into an int.
      Map<Crowd, Long> spentEfforts = getEffortInSecondsForWorkforceByCrowd(workforce, workforce.getSpeedCalculationThreshold());
      int totalWorkAmount = 0;
      for (Long activity : spentEfforts.values()) {
         totalWorkAmount += activity;
      }

      Map<Crowd, Integer> percentageMap = new HashMap<>();
      // No recorded effort gives an even split: three enabled crowds get 100 / 3 = 33 each,
      // because the integer division happens before the BigDecimal rounding.
      if (totalWorkAmount == 0) {
         //If there were no activity on any license, assign even load percentage for all enabled licenses.
         for (Crowd c : workforce.getEnabledCrowds()) {
            BigDecimal bd = new BigDecimal(100 / workforce.getEnabledCrowds().size());
            percentageMap.put(c, bd.setScale(0, RoundingMode.HALF_UP).intValue());
         } 
      } else {
         for (Entry<Crowd, Long> entry : spentEfforts.entrySet()) {
            // Each crowd's share of the total, rounded half up: efforts of 20 and 980 out of 1000
            // give 2 and 98.
            percentageMap.put(entry.getKey(), IntMath.divide(entry.getValue().intValue() * 100, totalWorkAmount, RoundingMode.HALF_UP));
         }
         // Any enabled crowd below 10 percent, including one with no recorded effort, is raised to
         // 10 and the other enabled crowds are scaled down so the sum stays near 100.
         int minPercentage = 10;
         for (Crowd c : workforce.getEnabledCrowds()) {
            Integer p = percentageMap.get(c);
            p = (p == null ? 0 : p);
            if (p < minPercentage) {
               // Worked example: with 2 and 98, factor = 1 - 8 / 98 ≈ 0.918, so the second crowd
               // becomes round(98 × 0.918) = 90 and the first becomes 10.
               double factor = 1.d - (1.d * (minPercentage - p) / (100 - p));

               for (Crowd c2 : workforce.getEnabledCrowds()) {
                  int percentage = c2.equals(c) ? minPercentage : (int) Math.round(percentageMap.getOrDefault(c2, 0) * factor);
                  percentageMap.put(c2, percentage);
               }
            }
         }
      }
      return percentageMap;
   }

   /**
    * Get timeZone preference
    * 
    * @return - timeZone string
    */
   private String getTimeZone() {
      // Stays null when no time zone preference is stored; the value is passed to the strategy
      // context as is.
      String timeZone = null;
      Preference preference = accountService.getPreference(PreferenceKeys.TIMEZONE);
      if (preference != null) {
         timeZone = preference.getStringValue();
      }
      return timeZone;
   }

   /**
    * Recreate all tasks. Unlink them from the old HITs. Set for them new license and HIT type. Send
    * request to MTurk to create tasks
    * 
    * @param tasks
    *           - EndpointTask objects to process
    * @return list of recreated tasks
    */
   private List<EndpointTask> recreateEndpointTasks(Collection<EndpointTask> tasks) {
      // Tasks are grouped by run so each run is loaded once, eagerly with its description and
      // workforce, whose crowds and HIT type ids decide where tasks go.
      Map<Long, List<EndpointTask>> runIndex = EndpointTaskDataConverter.toRunIdEndpointTasksMap(tasks);
      List<EndpointTask> res = new ArrayList<>(tasks.size());
      for (Entry<Long, List<EndpointTask>> byRunEntry : runIndex.entrySet()) {
         Long runId = byRunEntry.getKey();
         List<EndpointTask> runTasks = byRunEntry.getValue();
         Run run = runService.getByIdEager(runId, "description", RunMeta.description().workforce().toString());
         // move task to new license: set task distribution license
         Map<Crowd, List<EndpointTask>> licenseIndex = EndpointTaskDataConverter.toDistributionCrowdEndpointTasksMap(runTasks);
         for (Entry<Crowd, List<EndpointTask>> entry : licenseIndex.entrySet()) {
            List<EndpointTask> tasksForRunAndLicense = entry.getValue();
            Crowd crowd = entry.getKey();

            // distributionLicense may already be removed from run workforce - send api request only on exists 
            if (run.getDescription().getWorkforce().getCrowds().contains(crowd)) {
               // The target becomes the task's crowd and the distribution crowd is cleared before
               // recreation, so both the endpoint call and the saved rows use the target.
               tasksForRunAndLicense.forEach(et -> {
                  et.setCrowd(crowd);
                  et.setDistributionCrowd(null);
               });
               processRecreation(res, run, tasksForRunAndLicense, crowd);
            } else {
               //Put tasks back on old license.
               for (EndpointTask endpointTask : tasksForRunAndLicense) {
                  Crowd oldCrowd = endpointTask.getCrowd();
                  logger.warn("Recreate endpoint task '{}' on old crowd '{}' because workforce for run '{}' is not containing crowd '{}'", 
                              endpointTask.getId(), oldCrowd, run.getId(), crowd);
                  endpointTask.setDistributionCrowd(null);
                  processRecreation(res, run, Arrays.asList(endpointTask), oldCrowd);
               }
            }
            // Runs after recreation for the whole group, so tasks skipped as expired by
            // recreateNotExpiredTasks are closed here instead.
            finishExpiredTasks(tasksForRunAndLicense);
         }
      }
      return res;
   }

   private void processRecreation(List<EndpointTask> recreated, Run run, List<EndpointTask> tasksForRunAndLicense, Crowd crowd) {
      // Simple and rework tasks use different HIT type ids on the same crowd, so they are
      // recreated in two passes over the same list.
      List<EndpointTask> recreatedSimpleTasks = recreateTasks(run, crowd, tasksForRunAndLicense, false);
      recreated.addAll(recreatedSimpleTasks);
      List<EndpointTask> recreatedReworkTasks = recreateTasks(run, crowd, tasksForRunAndLicense, true);
      recreated.addAll(recreatedReworkTasks);
   }

   private List<EndpointTask> recreateTasks(Run run, Crowd crowd, List<EndpointTask> tasksForRunAndLicense, boolean rework) {
      String hitTypeId = run.getRunHitTypeIdByCrowd(crowd, rework);
      List<EndpointTask> filteredTasks = tasksForRunAndLicense.stream().filter(et -> et.isRework() == rework).collect(Collectors.toList());
      return recreateNotExpiredTasks(run, crowd, hitTypeId, filteredTasks);
   }

   /**
    * Expired tasks are dispose on task extend stage. Setting status to DISPOSED in this case is not necessary, excepting cases with force move, when
    * assignment was finished before force move process and assignment and hit are still in SUBMITTED status. 
    * @param tasksForRunAndLicense - tasks to check for expiration
    */
   private void finishExpiredTasks(List<EndpointTask> tasksForRunAndLicense) {
      // Uses the same DateTimeUtils.isExpired test that recreateNotExpiredTasks uses to skip
      // tasks; each expired task's HIT is set REVIEWABLE and saved before the task itself is saved
      // as DISPOSED.
      tasksForRunAndLicense.stream().filter(task -> DateTimeUtils.isExpired(task.getExpirationDate())).forEach(task -> {
         AwsHit hit = task.getAwsHit();
         hit.setProcessingStatus(AwsHitProcessingStatusEnum.REVIEWABLE);
         hitService.save(hit);
         task.setStatus(EndpointTaskStatusEnum.DISPOSED);
         task.setDistributionStatus(null);
         endpointTaskService.save(task);
         Object[] logParams = new Object[]{task.getNativeId(), task.getId(), hit.getUuid()};
         logger.debug("Task #{}({}) and HIT #{} were finished due to expiration", logParams);
      });
   }

   private List<EndpointTask> recreateNotExpiredTasks(Run run, Crowd crowd, String hitTypeId, List<EndpointTask> tasksForRunAndLicense) {
      List<EndpointTask> notExpiredTasks = tasksForRunAndLicense.stream().filter(task -> !DateTimeUtils.isExpired(task.getExpirationDate()))
            .collect(Collectors.toList()); // skip expired tasks for complete expire them
      // recreate in batches
      List<List<EndpointTask>> recreationBatches = Lists.partition(notExpiredTasks, HIT_BATCH_SIZE);
      List<EndpointTask> res = new ArrayList<>();
      for (List<EndpointTask> batch : recreationBatches) {
         // A WebServiceException fails only its batch: it is logged, its tasks are not added to
         // the result and keep their old HIT link, and later batches still run. Other exceptions
         // propagate.
         try {
            List<EndpointTask> recreatedTasks = recreateTaskBatch(batch, run.getQuestion(), crowd, hitTypeId);
            res.addAll(recreatedTasks);
            // disconnect with old hit if success
            endpointTaskService.removeLinkWithHit(recreatedTasks);
         } catch (WebServiceException e) {
            Iterable<String> batchIds = batch.stream().map(EndpointTask::getNativeId).collect(Collectors.toList());
            logger.error("Failed to re-create tasks {}", batchIds, e);
         }
      }
      return res;
   }

   /**
    * Create new tasks on the endpoint based on the given tasks with the given HIT type.
    * Tasks without a migration token get a new one.
    * Save new EndpointTask in db
    * 
    * @param tasks - tasks to recreate
    * @param question - question
    * @param crowd - crowd
    * @param nativeTypeId - HIT type native id
    * @return - list of created tasks
    */
   private List<EndpointTask> recreateTaskBatch(List<EndpointTask> tasks, Question question, Crowd crowd, String nativeTypeId) {
      // Tasks lacking a migration token receive a fresh UUID before the endpoint call, so every
      // task sent carries one; the passed objects are changed in place.
      List<EndpointTask> updatedTasks = updateMigrationTokens(tasks);
      // The environment is taken from the first task of the batch; Lists.partition never yields an
      // empty batch.
      boolean sandbox = tasks.get(0).isSandboxInd();
      List<EndpointTask> recreatedTasks = clientFactory.getClient(crowd, sandbox).recreateEndpointTasks(updatedTasks, nativeTypeId, question.getFrameHeight(),
                                                                                                   question.getMaxAssignments());
      logger.debug("Recreated tasks: {}.", recreatedTasks.stream().map(EndpointTask::getNativeId).collect(Collectors.toList()));
      List<EndpointTask> res = new ArrayList<>(recreatedTasks.size());
      for (EndpointTask task : recreatedTasks) {
         // Recreated tasks are saved with no distribution status, which ends their move.
         task.setDistributionStatus(null);
         EndpointTask savedTask = endpointTaskService.save(task);
         res.add(savedTask);
      }
      return res;
   }
   
   private List<EndpointTask> updateMigrationTokens(List<EndpointTask> tasks) {
      List<EndpointTask> updatedTasks = new ArrayList<>();
      for (EndpointTask endpointTask : tasks) {
         // isBlank treats null, empty and whitespace-only tokens alike; an existing token is kept.
         if (StringUtils.isBlank(endpointTask.getTaskMigrationToken())) {
            endpointTask.setTaskMigrationToken(UUIDUtils.generateUUID());
         }
         updatedTasks.add(endpointTask);
      }
      return updatedTasks;
   }

   private void updateReadyTaskToMoved(Collection<String> taskIds, Map<String, EndpointTask> taskMap) {
      for (String nativeId : taskIds) {
         EndpointTask et = taskMap.get(nativeId);
         // TO_MOVE together with a set distribution crowd is the combination
         // filterInconsistentMoveState keeps; TO_MOVE without one is skipped there.
         et.setDistributionStatus(EndpointTaskDistributionStatusEnum.TO_MOVE);
         endpointTaskService.save(et);
      }
   }

   private List<EndpointTask> getMovableEndpointTasks(List<Long> tasksToMoveIds) {
      // The list from getByIds is pruned in place through its iterator and returned.
      List<EndpointTask> tasksToMove = endpointTaskService.getByIds(tasksToMoveIds);
      for (Iterator<EndpointTask> it = tasksToMove.iterator(); it.hasNext();) {
         EndpointTask task = it.next();
         if (task.getAwsHit() != null) {
            logger.debug("Task #{}({}) was accepted during disable, so its move is cancelled", task.getNativeId(), task.getId());
            it.remove();
         }
      }
      return tasksToMove;
   }

   private Crowd getSourceLicense(Collection<EndpointTask> tasks) {
      // Duplicates collapse through Crowd equality; exactly one distinct crowd is required,
      // otherwise checkArgument throws.
      Set<Crowd> crowds = Sets.newHashSet(tasks.stream().map(EndpointTask::getCrowd).collect(Collectors.toList()));
      Preconditions.checkArgument(crowds.size() == 1, "Tasks are passed from more than one crowd");
      return Iterables.get(crowds, 0);
   }

   /**
    * For all passed tasks check if they can be disposed.
    * Use MTurk API to get the tasks and select those in REVIEWABLE state.
    * 
    * @param nativeIds
    *           - native hit ids
    * @param crowd
    *           - crowd
    * @param sandbox
    *           - IClient environment
    * @return - set of disposable tasks native ids
    */
   private Set<String> getReadyTasksToDispose(Collection<String> nativeIds, Crowd crowd, boolean sandbox) {
      IClient client = clientFactory.getClient(crowd, sandbox);
      // Tasks the endpoint does not return are absent from the map and so never count as ready.
      Map<String, EndpointTask> operationResult = client.getEndpointTasks(nativeIds);
      Set<String> result = Maps.filterValues(operationResult, EndpointTaskPredicates.REVIEWABLE).keySet();
      logger.debug("Endpoint tasks ({}) are in REVIEWABLE state and ready to dispose.", result.size());
      logger.trace("Endpoint tasks ({}) are in REVIEWABLE state and ready to dispose. {}", result.size(), result);
      return result;
   }

   /**
    * For successfully extended tasks revert distribution status and distribution crowd
    * 
    * @param taskMap
    *           - map of tasks to extend
    * @param timeMap
    *           - map of increment values
    * @param extendedTaskIds
    *           - tasks being extended
    */
   private void updateExtendedTasks(Map<String, EndpointTask> taskMap, Map<String, Entry<Integer, String>> timeMap, Set<String> extendedTaskIds) {
      // Every confirmed id must be present in both maps; both come from the same call in
      // extendTasksOnEndpointAndUpdate.
      for (String id : extendedTaskIds) {
         EndpointTask et = taskMap.get(id);
         Entry<Integer, String> entry = timeMap.get(id);
         int incrementedTime = entry.getKey();
         // The new expiry is measured from the current clock with the same increment that was sent
         // to the endpoint.
         Date newExpirationDate = DateUtils.addSeconds(new Date(), incrementedTime);
         et.setExpirationDate(newExpirationDate);
         // Cancels the move: status goes back to ASSIGNABLE, both distribution fields are cleared,
         // and a fresh extend token replaces the one just used.
         et.setStatus(EndpointTaskStatusEnum.ASSIGNABLE);
         et.setDistributionStatus(null);
         et.setDistributionCrowd(null);
         et.setExtendToken(UUIDUtils.generateUUID());
         endpointTaskService.save(et);
      }
   }

   private void skipOrExtendNotDisposed(Set<String> nativeIds, Map<String, EndpointTask> taskMap, Crowd crowd, boolean sandbox) {
      IClient client = clientFactory.getClient(crowd, sandbox);
      for (String nativeId : nativeIds) {
         // Fetches the HIT's assignments from the endpoint, then refreshes them through the
         // assignment service before counting.
         List<AwsHitAssignment> assignment = client.getAssignmentsForHIT(nativeId, new AssignmentStatus[] {});
         List<AwsHitAssignment> assignments = taskAssignmentService.refreshAssignments(assignment).concatenateAssignments();
         EndpointTask et = taskMap.get(nativeId);
         int maxAssignments = et.getMaxAssignments();
         // All assignment slots are filled, so the task cannot move; it stays on its crowd as
         // ASSIGNABLE with its move fields cleared.
         if (assignments.size() == maxAssignments) {
            et.setStatus(EndpointTaskStatusEnum.ASSIGNABLE);
            et.setDistributionCrowd(null);
            et.setDistributionStatus(null);
            endpointTaskService.save(et);
            logger.debug("Skip moving, because HIT {} has all assignments SUBMITTED", nativeId);
            continue;
         }
         // Some but not all slots are filled, so the task is extended with its stored extend
         // token. With no assignments at all, nothing is changed or saved for the task.
         if (!assignments.isEmpty()) {
            // there are not final assignments, so try to extend with previous token
            extendTasksOnEndpointAndUpdate(Collections.singletonList(nativeId), taskMap, crowd, sandbox);
         }
      }
   }

   /**
    * For each task get the time from now until its expiration date, in seconds.
    * Tasks with an increment time of 0 (expired) are skipped.
    * 
    * @param nativeIds
    *           - native hit ids
    * @param taskMap
    *           - tasks mapped by native id
    * @return - map of native ids mapped to their increment time and extend token. Empty map if all tasks are expired
    */
   private Map<String, Map.Entry<Integer, String>> getNativeIdIncrementTimeTokenMap(Collection<String> nativeIds, Map<String, EndpointTask> taskMap) {
      Map<String, Entry<Integer, String>> nativeIdIncrementTimeMap = new HashMap<>();
      // One clock reading is shared by all tasks, so their increments are measured from the same
      // instant.
      long nowTime = new Date().getTime();
      for (String id : nativeIds) {
         EndpointTask endpointTask = taskMap.get(id);
         Date expirationDate = endpointTask.getExpirationDate();
         int incrementTimeInSeconds = calculateExtendIncrementTime(expirationDate, nowTime);
         // Zero means the task has already expired, or its remaining time truncated to 0 seconds;
         // such tasks are not extended.
         if (incrementTimeInSeconds != 0) {
            nativeIdIncrementTimeMap.put(id, Maps.immutableEntry(incrementTimeInSeconds, endpointTask.getExtendToken()));
         }
      }
      return nativeIdIncrementTimeMap;
   }

   /**
    * If difference is less than 0 - set incrementTime to 0 (expired)
    * If extend time is from (0 - 3600) seconds - set it to 3600
    * If difference is greater than 31536000 - set incrementTime to 31536000 (365 days)
    */
   @Override
   public int calculateExtendIncrementTime(Date expirationDate, long currentTime) {
      // Milliseconds become whole seconds, truncated toward zero, so a difference of -500 ms gives
      // 0 rather than -1; the long result is then narrowed to int.
      int incrementTimeInSeconds = ((Long) ((expirationDate.getTime() - currentTime) / 1000)).intValue();

      final int min = 3600;   // secs in hour
      final int max = 31536000;   // secs in 365 days
      
      // Examples: 1800 seconds left becomes 3600; 100 seconds past expiry becomes 0; 400 days left
      // (34560000) becomes 31536000; 7200 stays 7200.
      if (incrementTimeInSeconds < 0) {
         incrementTimeInSeconds = 0;
      } else if (incrementTimeInSeconds > 0 && incrementTimeInSeconds < min) {
         incrementTimeInSeconds = min;
      } else if (incrementTimeInSeconds > max) {
         incrementTimeInSeconds = max;
      }
      return incrementTimeInSeconds;
   }

   private Map<String, Long> getAverageDurationInSecondsByHitType(Workforce workforce) {
      Map<String, Long> avgDurations = new HashMap<>();
      // The threshold is a lookback in hours and is part of the cache key, so workforce 7 with 24
      // hours uses key 7_24.
      int averageDurationThreshold = workforce.getAverageDurationThreshold();
      String cacheKey = generateCacheKey(workforce.getId(), averageDurationThreshold);
      Pair<Workforce, Map<String, Long>> cacheValue = getCacheValue(cacheKey, cacheAverageDurationByHitType, workforce);
      if (null == cacheValue) {
         // On a miss or after invalidation, the database computes averages since the threshold for
         // the enabled crowds, and that result map is stored in the cache.
         Date durationCalculationThreshold = DateUtils.addHours(new Date(), -averageDurationThreshold);
         Set<Long> enabledCrowdIds = workforce.getEnabledCrowds().stream().map(Crowd::getId).collect(Collectors.toSet());
         Map<String, Long> avgDurationFromDB = taskAssignmentRepository.calculateAverageDurationInSecondsByHitType(enabledCrowdIds, durationCalculationThreshold);
         avgDurations.putAll(avgDurationFromDB);
         cacheAverageDurationByHitType.put(cacheKey, Pair.of(workforce, avgDurations));
      } else {
         avgDurations.putAll(cacheValue.getValue());
      }
      return avgDurations;
   }

   private Map<Crowd, Long> getEffortInSecondsForWorkforceByCrowdFromMidnight(Workforce workforce) {
      Date percentageThreshold = getMidnight();
      // Integer.MIN_VALUE fills the key's second slot, keeping the since-midnight entry apart from
      // speed-threshold entries such as 7_24 in the same cache.
      String cacheKey = generateCacheKey(workforce.getId(), Integer.MIN_VALUE);
      return getEffortInSecondsForWorkforceFromCache(workforce, percentageThreshold, cacheKey);
   }

   private Map<Crowd, Long> getEffortInSecondsForWorkforceByCrowd(Workforce workforce, int speedCalculationThreshold) {
      // The window starts speedCalculationThreshold hours before now.
      Date percentageThreshold = DateUtils.addHours(new Date(), -speedCalculationThreshold);
      String cacheKey = generateCacheKey(workforce.getId(), speedCalculationThreshold);
      return getEffortInSecondsForWorkforceFromCache(workforce, percentageThreshold, cacheKey);
   }

   private Map<Crowd, Long> getEffortInSecondsForWorkforceFromCache(Workforce workforce, Date percentageThreshold, String cacheKey) {
      Map<Crowd, Long> efforts = new HashMap<>();
      Pair<Workforce, Map<Crowd, Long>> cacheValue = getCacheValue(cacheKey, cacheEffortForWorkforceByCrowd, workforce);
      if (null == cacheValue) {
         // The window start matters only on a miss; a map computed earlier is reused until it
         // expires, even as the current time moves on.
         Map<Crowd, Long> effortsFromDB = taskAssignmentRepository.calculateEffortInSecondsForWorkforceByCrowd(workforce, percentageThreshold);
         efforts.putAll(effortsFromDB);
         cacheEffortForWorkforceByCrowd.put(cacheKey, Pair.of(workforce, efforts));
      } else {
         efforts.putAll(cacheValue.getValue());
      }
      return efforts;
   }

   private static <V> Pair<Workforce, V> getCacheValue(String cacheKey, Cache<String, Pair<Workforce, V>> cache, Workforce currentWorkforce) {
      // A hit is kept only while the cached workforce's enabled crowds equal the current ones,
      // counting duplicates; otherwise the entry is removed and null is returned, forcing
      // recomputation.
      Pair<Workforce, V> cacheValue = cache.getIfPresent(cacheKey);
      if (null != cacheValue) {
         Workforce prevWorkforce = cacheValue.getKey();
         // if enabled licenses differ then invalidate cache
         if (!CollectionUtils.isEqualCollection(prevWorkforce.getEnabledCrowds(), currentWorkforce.getEnabledCrowds())) {
            cache.invalidate(cacheKey);
            cacheValue = null;
         }
      }
      return cacheValue;
   }

   private static String generateCacheKey(long worforceId, int additionalParam) {
      // For example, id 7 and 24 give 7_24.
      return String.format("%d_%d", worforceId, additionalParam);
   }

   private static Date getMidnight() {
      // Start of the current day in the system default time zone.
      return Date.from(ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).toInstant());
   }

   private List<EndpointTask> filterInconsistentMoveState(List<EndpointTask> movedTasks) {
      List<EndpointTask> consistentStateTasks = new ArrayList<>(movedTasks.size());
      List<String> inconsistentNativeIds = new ArrayList<>();
      for (EndpointTask endpointTask : movedTasks) {
         // TO_MOVE with no destination crowd leaves nowhere to recreate the task, so such tasks
         // are excluded and only their count is logged.
         boolean inconsistent = endpointTask.getDistributionStatus() == EndpointTaskDistributionStatusEnum.TO_MOVE && endpointTask.getDistributionCrowd() == null;
         if (inconsistent) {
            inconsistentNativeIds.add(endpointTask.getNativeId());
         } else {
            consistentStateTasks.add(endpointTask);
         }
      }
      if (!inconsistentNativeIds.isEmpty()) {
         logger.warn("Found {} tasks in inconsistent crowd transition state. Their transition is skipped", inconsistentNativeIds.size());
      }
      
      return consistentStateTasks;
   }

}
