/*
 * Decides whether a join step of a composite campaign may go on, and whether a run that follows a
 * join step is ready to restart. isPassJoinStepsCondition takes the split group named by the join
 * rule and finds the split maps that share it. It walks outcome links from those maps to collect
 * every step up to the join maps, then keeps the runs of the same root whose map is in that set.
 * The join passes when every hit of the join run is DONE and each other collected run is
 * completed. isReadyForRestart reloads the run and applies that check to each parent, and only for
 * composite runs that directly follow a join step.
 */
package com.zallero.objective.impl;

import com.zallero.objective.ICompositeStepsSplitJoinService;
import com.zallero.objective.util.RuleContextFlagUtils;
import com.zallero.requester.model.BusinessRule;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CompositeStepLink;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.task.IHitService;
import com.zallero.dorsadex.utils.RunUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class CompositeStepsSplitJoinService implements ICompositeStepsSplitJoinService {

  private static final Logger logger = LoggerFactory.getLogger(CompositeStepsSplitJoinService.class);

  @Autowired
  private IRunService runService;

  @Autowired
  private IHitService hitService;


  @Transactional (readOnly = true)
  @Override
  public boolean isPassJoinStepsCondition(Run lastRun) {
    // Only join rules are checked; for any other rule the method falls through and returns true.
    BusinessRule rule = lastRun.getCampaignMap().getBusinessRule();
    if (RuleContextFlagUtils.isJoinRule(rule)) {
      // check steps from split group
      String splitJoinGroup = RuleContextFlagUtils.getJoinGroupName(rule);
      if (splitJoinGroup == null) {
        logger.error("Error during detection split-join group. Rule: \n" + rule.getContent());
        // A join rule without a group name counts as passed, so such a run is not held back.
        return true; // just skip the condition
      }

      List<CampaignMap> allCampaignMaps = lastRun.getCampaign().getNonDeletedCampaignMaps();
      // Runs are limited to the same root run UUID, so only runs of this business process instance
      // are compared, not runs started by other executions of the campaign.
      List<Run> allRuns = runService.getNonDeletedByRootUUID(lastRun.getRootRunUUID());
      Set<CampaignMap> splitCampaignMaps = getSplitCampaignMaps(splitJoinGroup, allCampaignMaps);

      // Every map whose rule has the same id as the join rule counts as a join step, so several
      // join steps that share one rule are checked together.
      Set<CampaignMap> joinCampaignMaps = getJoinCampaignMaps(rule, allCampaignMaps);

      List<Run> runsToCheck;
      if (splitCampaignMaps.isEmpty()) {
        logger.warn("No correspnding split steps found for step '" + lastRun.getTitle()
            + "'. Split-join group: " + splitJoinGroup);
        // With no matching split step there is nothing to walk, so only the runs on the join maps
        // themselves are checked.
        runsToCheck = findRunsByCampaignMaps(allRuns, joinCampaignMaps);
      } else {
        // Example: with links S -> A -> J -> F and J the join map, the set is seeded with J and
        // the walk visits S and A, then stops at J. The result is {S, A, J} and F is left out.
        Set<CampaignMap> mapsToCheck = findAllMampsBetweenGivenMaps(splitCampaignMaps, joinCampaignMaps);
        runsToCheck = findRunsByCampaignMaps(allRuns, mapsToCheck);
      }
      
      // first check number of all done hits of the join run,
      // then check statuses of the runs between split and join
      Long runId = lastRun.getId();
      // The join run counts as finished only when its DONE hit count equals its submission size.
      boolean allHitsDone = hitService.getCountByStatus(runId, AwsHitProcessingStatusEnum.DONE)
          == lastRun.getSubmissionSize();

      // check status of runs between split and join inclusively the run to check
      boolean res;
      if (allHitsDone) {
        // the join step itself is not checked
        runsToCheck.remove(lastRun); 
        // An empty list passes, for example when the join run was the only run found.
        res = isAllRunsCompleted(runsToCheck);
      } else {
        logger.debug("Join step check failed because of not all done HITs for run #{}", lastRun.getUuid());
        res = false;
      }

      logger.debug("Run #{} pass join condition : {}", lastRun.getUuid(), res);
      return res;
    }

    // not a join step
    return true;
  }

  // detects whether one of the direct parent runs is a join rule step
  @Transactional (readOnly = true)
  @Override
  public boolean isAfterJoinRun(Run run) {
    // True as soon as any parent uses a join rule; a run with no parents gives false.
    for (String parentRunUUID : run.getParentRunUUIDs()) {
      Run parentRun = runService.getByUUID(parentRunUUID);
      BusinessRule rule = parentRun.getCampaignMap().getBusinessRule();
      if (RuleContextFlagUtils.isJoinRule(rule)) {
        return true;
      }
    }

    return false;
  }

  @Transactional (readOnly = true)
  @Override
  public boolean isReadyForRestart(Run run) {
    // The passed instance may be stale, so status checks use the reloaded run.
    run = runService.getById(run.getId()); // pull fresh run state
    // The && chain stops early, so parent join checks run only for composite runs that follow a
    // join step.
    boolean joinPassed = run.getCampaign().isComposite() && isAfterJoinRun(run)
        && isAllParentRunsPassJoinStepConditions(run);

    return joinPassed && !runService.isInactiveBusinessProcessStep(run.getId());
  }

  /**
   * Every parent must pass; the first failing parent ends the loop, and a run with no parents
   * passes.
   */
  private boolean isAllParentRunsPassJoinStepConditions(Run run) {
    for (String parentUuid : run.getParentRunUUIDs()) {
      Run parentRun = runService.getByUUID(parentUuid);
      if (!isPassJoinStepsCondition(parentRun)) {
        logger.debug("Join step check for run #{} failed because of parent #{}", run.getUuid(),
            parentRun.getUuid());
        return false;
      }
    }

    return true;
  }

  // startCampaignMaps and endCampaignMaps expected non deleted
  private Set<CampaignMap> findAllMampsBetweenGivenMaps(Set<CampaignMap> startCampaignMaps,
      Set<CampaignMap> endCampaignMaps) {
    
    Set<CampaignMap> foundMaps = new HashSet<>();
    foundMaps.addAll(endCampaignMaps);

    for (CampaignMap map : startCampaignMaps) {
      addChildrenMap(map, foundMaps);
    }

    return foundMaps;
  }

  // foundMaps expected non deleted
  private void addChildrenMap(CampaignMap map, Set<CampaignMap> foundMaps) {
    // Skipping maps already in the set ends the recursion on cycles and stops the walk at the
    // pre-seeded join maps.
    if (!foundMaps.contains(map)) {
      foundMaps.add(map);
      for (CompositeStepLink link : map.getOutcomeLinks()) {
        addChildrenMap(link.getToStep(), foundMaps);
      }
    }

  }

  // allCampaignMaps expected non deleted
  private Set<CampaignMap> getJoinCampaignMaps(BusinessRule rule, List<CampaignMap> allCampaignMaps) {
    Set<CampaignMap> joinCampaignMaps = new HashSet<CampaignMap>();
    for (CampaignMap map : allCampaignMaps) {
      // Rules are matched by id, not by object identity.
      if (rule.getId().equals(map.getBusinessRule().getId())) {
        joinCampaignMaps.add(map);
      }
    }
    return joinCampaignMaps;
  }

  // allCampaignMaps expected non deleted
  private Set<CampaignMap> getSplitCampaignMaps(String splitJoinGroup, List<CampaignMap> allCampaignMaps) {
    Set<CampaignMap> splitCampaignMaps = new HashSet<CampaignMap>();
    for (CampaignMap map : allCampaignMaps) {
      // equals is called on the group name, which the caller has checked is non-null, so maps
      // whose rule has no split group never match.
      if (splitJoinGroup.equals(RuleContextFlagUtils.getSplitGroupName(map.getBusinessRule()))) {
        splitCampaignMaps.add(map);
      }
    }
    return splitCampaignMaps;
  }

  private boolean isAllRunsCompleted(Collection<Run> runsToCheck) {
    for (Run run : runsToCheck) {
      // The first run that is not completed fails the whole join check.
      if (!RunUtils.isCompleted(run)) {
        // if at least one runs is not completed then join condition is failed
        return false;
      }
    }
    return true;
  }

  // from allRuns, choose them with campaignMap is included to campaignMaps
  // allRuns expected non deleted
  private List<Run> findRunsByCampaignMaps(Collection<Run> allRuns, Collection<CampaignMap> campaignMaps) {
    List<Run> foundRuns = new ArrayList<Run>();
    for (Run run : allRuns) {
      // The membership test uses the CampaignMap equality of the given collection; callers pass a
      // HashSet.
      if (campaignMaps.contains(run.getCampaignMap())) {
        foundRuns.add(run);
      }
    }

    return foundRuns;
  }
}
