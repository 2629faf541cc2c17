/*
 * Walks a campaign's step graph backwards to link join steps to the upstream steps they wait for.
 * findStepsRequiredForJoin reads the join group names from a join step's direct predecessors and
 * follows income links until it reaches a step whose split group matches one of those names.
 * findAffectedJoinSteps inverts that relation by testing every sibling step.
 */
package com.dorsadex.service.workflow;

import com.zallero.objective.util.RuleContextFlagUtils;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.CompositeStepLink;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Utilities for workflow graph traversal
 */
@Service
public class WorkflowGraphService {

    /**
     * Example: with links A -> B -> C -> J, where C has a join rule of group g, A has split group
     * g, and B and C have other split groups, the walk from J keeps C and B and stops before A,
     * giving {C, B}. A step with no join-rule predecessor gets an empty set.
     */
    public Set<CampaignMap> findStepsRequiredForJoin(CampaignMap joinStep) {
        Set<String> splitJoinGroups = joinStep.getIncomeLinks().stream()
                .map(CompositeStepLink::getFromStep)
                .filter(this::isStepWithJoinRule)
                .map(this::getSplitJoinGroupName)
                .collect(Collectors.toSet());
        if (splitJoinGroups.isEmpty()) {
            return Collections.emptySet();
        }

        return findAllReachableSteps(joinStep, this::findPredecessors, step -> isSplit(step, splitJoinGroups));
    }

    /**
     * Recomputes the required-step set for every step under the same parent, so the cost is one
     * graph walk per sibling.
     */
    public Set<CampaignMap> findAffectedJoinSteps(CampaignMap step) {
        return step.getParent().getCampaignMaps().stream()
                .filter(st -> findStepsRequiredForJoin(st).contains(step))
                .collect(Collectors.toSet());
    }

    /**
     * Breadth-first walk. A step enters res when it is polled, and candidates already in res are
     * skipped, so cycles terminate. The start step is seeded first and removed at the end, so it
     * is never in the result.
     */
    private Set<CampaignMap> findAllReachableSteps(CampaignMap startStep, Function<CampaignMap, Set<CampaignMap>> traverseFunc, Predicate<CampaignMap> filter) {
        Set<CampaignMap> res = new HashSet<>();
        Queue<CampaignMap> q = new LinkedList<>();
        q.offer(startStep);
        while (!q.isEmpty()) {
            CampaignMap step = q.poll();
            res.add(step);
            Set<CampaignMap> reachableSteps = traverseFunc.apply(step).stream()
                    .filter(filter)
                    .filter(st -> !res.contains(st))
                    .collect(Collectors.toSet());
            q.addAll(reachableSteps);
        }
        res.remove(startStep);
        return res;
    }

    private Set<CampaignMap> findPredecessors(CampaignMap step) {
        return step.getIncomeLinks().stream()
                .map(CompositeStepLink::getFromStep)
                .collect(Collectors.toSet());
    }

    private boolean isStepWithJoinRule(CampaignMap step) {
        return RuleContextFlagUtils.isJoinRule(step.getBusinessRule());
    }

    /**
     * Passes steps whose split group is not among the join groups, so matching steps are neither
     * added to the result nor walked past.
     */
    private boolean isSplit(CampaignMap step, Set<String> splitJoinGroups) {
        return !splitJoinGroups.contains(RuleContextFlagUtils.getSplitGroupName(step.getBusinessRule()));
    }

    private String getSplitJoinGroupName(CampaignMap step) {
        return RuleContextFlagUtils.getJoinGroupName(step.getBusinessRule());
    }
}
