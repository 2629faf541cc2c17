package com.zallero.requester.service.project.impl;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.model.Chain;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.RunMeta;
import com.zallero.requester.model.enums.RunStatusEnum;
import com.zallero.requester.model.enums.StepPositionEnum;
import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.campaign.ICampaignMapService;
import com.zallero.requester.service.project.IOverwritingPackageImportService;
import com.zallero.requester.service.project.dto.CampaignOverwriteChangeSet;
import com.zallero.requester.service.project.dto.OverwritingImportResults;
import com.zallero.requester.service.project.dto.ProcessMatch;
import com.zallero.requester.service.run.IRunService;
import com.zallero.requester.service.worker.IWorkerActivityLogService;
import com.zallero.requester.util.ChainUtils;
import com.zallero.dorsadex.repository.campaign.ICampaignRepository;
import com.zallero.dorsadex.repository.project.IChainRepository;
import com.zallero.dorsadex.repository.run.IRunRepository;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
@Service
public class OverwritingPackageImportService implements IOverwritingPackageImportService {

    private static final Logger logger = LoggerFactory.getLogger(OverwritingPackageImportService.class);

    @Autowired
    private IRunService runService;
    @Autowired
    private IRunRepository runRepository;
    @Autowired
    private ICampaignRepository campaignRepository;
    @Autowired
    private IWorkerActivityLogService walService;
    @Autowired
    private IChainRepository chainRepository;
    @Autowired
    private ICampaignMapService campaignMapService;

    /**
     * Check overwritten campaign processes for being busy and affect code
     * @param project Overwriting package contents
     * @param overwrittenProcessCampaignId Root campaign of overwritten process
     */
    @Override
    public OverwritingImportResults evaluateOverwritingImportResults(Project project, Long overwrittenProcessCampaignId) {
        OverwritingImportResults res = new OverwritingImportResults();

        Campaign overwrittenProcessCampaign = campaignRepository.getById(overwrittenProcessCampaignId);
        Collection<Campaign> overwrittenStepCampaigns = findOverwrittenStepCampaigns(project, overwrittenProcessCampaignId);
        res.setOverwrittenExistingCampaigns(overwrittenStepCampaigns);

        // Root runs are looked up by the overwritten process campaign, so only processes started
        // from that root are reported as active.
        List<String> rootRunUuids = runService.findActiveProcessesRootRuns(overwrittenProcessCampaign.getId());
        logger.debug("Found currently running processes {} on campaign {}", rootRunUuids, overwrittenProcessCampaignId);
        res.setActiveOverwrittenProcessUuids(rootRunUuids);

        // The left side holds the affected process uuids and the right side holds the number of
        // affecting steps; both sides are stored in the results.
        Pair<List<String>, Integer> affectedProcesses = runRepository.getAffectedByOverwriteProcessUuids(
                overwrittenStepCampaigns, overwrittenProcessCampaign);
        if (!affectedProcesses.getLeft().isEmpty()) {
            logger.debug("Found business processes {} affected by campaign {} overwrite", affectedProcesses.getLeft(),
                    overwrittenProcessCampaignId);
        }
        res.setAffectedBusinessProcessUuids(affectedProcesses.getLeft());
        res.setProcessAffectingSteps(affectedProcesses.getRight());

        Pair<List<String>, Integer> affectedTasks = runRepository.getAffectedByOverwriteTaskUuids(
                overwrittenStepCampaigns, overwrittenProcessCampaign);
        if (!affectedTasks.getLeft().isEmpty()) {
            logger.debug("Found task processes {} affected by campaign {} overwrite", affectedTasks.getLeft(),
                    overwrittenProcessCampaignId);
        }
        res.setAffectedTaskProcessUuids(affectedTasks.getLeft());
        res.setTaskAffectingSteps(affectedTasks.getRight());

        return res;
    }

    @Override
    public Collection<Campaign> findOverwrittenStepCampaigns(Project project, Long overwrittenCampaignId) {
        Campaign overwrittenCampaign = campaignRepository.getById(overwrittenCampaignId);
        Map<String, Campaign> existingStepsIndex = indexStepsByChainUuid(overwrittenCampaign);

        // Only the first business process in the package is compared; an empty package makes
        // firstRun null and fails on the next line.
        Run firstRun = Iterables.getFirst(project.getBusinessProcesses(), null);
        Map<String, Campaign> packageStepsIndex = indexStepsByChainUuid(firstRun.getCampaign());

        List<Campaign> res = new ArrayList<>();
        for (Map.Entry<String, Campaign> entry : packageStepsIndex.entrySet()) {
            String chainUuid = entry.getKey();

            Campaign existingCampaign = existingStepsIndex.get(chainUuid);
            // if step exists and version the same - it is not the chained version we are looking for
            if (existingCampaign != null) {
                // A step counts as overwritten only when its chain exists on both sides with
                // different version uuids; steps new to the package are not included.
                if (!existingCampaign.getVersion().getVersionUuid().equals(
                        entry.getValue().getVersion().getVersionUuid())) {
                    res.add(existingCampaign);
                }
            }
        }
        return res;
    }

    /**
     * Expect sourceCampaign to be new version of targetCampaign
     * @param sourceCampaign Substitute version of business process
     * @param targetCampaign Business process campaign to be substituted
     */
    @Override
    public ProcessMatch matchProcesses(Campaign sourceCampaign, Campaign targetCampaign) {
        Preconditions.checkArgument(sourceCampaign.isComposite() && targetCampaign.isComposite(),
                "Only workflow processes can be matched");

        // A full positional match takes priority; the chain-uuid fallback below is used only when
        // the structure differs.
        ProcessMatch sameStructureMatch = tryMatchSameStructure(sourceCampaign, targetCampaign);
        if (sameStructureMatch != null && sameStructureMatch.isFullMatch()) {
            logger.debug("Process {} structure not changed, so mapped as is to {}",
                         sourceCampaign.getId(), targetCampaign.getId());
            return sameStructureMatch;
        }

        Multimap<String, CampaignMap> sourceIndex = indexCampaignStepsByChainUuid(sourceCampaign);
        Multimap<String, CampaignMap> targetIndex = indexCampaignStepsByChainUuid(targetCampaign);

        ProcessMatch res = new ProcessMatch();
        Set<String> chainUuids = new HashSet<>(sourceIndex.keySet());
        chainUuids.addAll(targetIndex.keySet());

        for (String campaignChainUuid : chainUuids) {
            // Steps sharing a chain are paired in multimap iteration order, which is unordered for
            // HashMultimap, so with repeated chains the pairing between equal-chain steps is
            // arbitrary.
            List<CampaignMap> sourceSteps = new ArrayList<>(sourceIndex.get(campaignChainUuid));
            List<CampaignMap> targetSteps = new ArrayList<>(targetIndex.get(campaignChainUuid));
            int commonSteps = Math.min(sourceSteps.size(), targetSteps.size());
            for (int i = 0; i < commonSteps; i++) {
                // TODO if chains are same, can directly set mapping without assumption that the same step is on all branches
                String targetStepUuid = targetSteps.get(i).getUuid();
                String sourceStepUuid = sourceSteps.get(i).getUuid();
                res.getCampaignMapMapping().put(sourceStepUuid, targetStepUuid);
            }
            // Extra target steps are reported as added and extra source steps as removed. Note
            // that the tryMatchSameStructure path uses the opposite orientation.
            for (int i = commonSteps; i < targetSteps.size(); i++) {
                String addedStepUuid = targetSteps.get(i).getUuid();
                res.getAddedSteps().add(addedStepUuid);
            }
            for (int i = commonSteps; i < sourceSteps.size(); i++) {
                String removedStepUuid = sourceSteps.get(i).getUuid();
                res.getRemovedSteps().add(removedStepUuid);
            }
        }

        return res;
    }

    /**
     * Try to match processes step by step, considering same transitions structure
     * @return NULL - structure differs
     */
    private ProcessMatch tryMatchSameStructure(Campaign sourceCampaign, Campaign targetCampaign) {
        SortedMap<Integer, CampaignMap> indexedSourceSteps = new TreeMap<>();
        for (CampaignMap step : sourceCampaign.getCampaignMaps()) {
            // When two steps share a step index, the later one replaces the earlier, so the size
            // check below compares distinct indices only.
            indexedSourceSteps.put(step.getStepIndex(), step);
        }
        SortedMap<Integer, CampaignMap> indexedTargetSteps = new TreeMap<>();
        for (CampaignMap step : targetCampaign.getCampaignMaps()) {
            indexedTargetSteps.put(step.getStepIndex(), step);
        }
        // Differing step counts mean differing structure, and null tells the caller to fall back
        // to chain matching.
        if (indexedSourceSteps.size() != indexedTargetSteps.size()) {
            return null;
        }

        ProcessMatch processMatch = new ProcessMatch();

        for (Integer stepIndex : indexedSourceSteps.keySet()) {
            CampaignMap sourceStep = indexedSourceSteps.get(stepIndex);
            CampaignMap targetStep = indexedTargetSteps.get(stepIndex);
            // Equal sizes with a missing index mean the index sets differ, so the source step is
            // counted as added.
            if (targetStep == null) {
                processMatch.getAddedSteps().add(sourceStep.getUuid());
                continue;
            }
            Campaign sourceStepCampaign = sourceStep.getCampaign();
            Campaign targetStepCampaign = targetStep.getCampaign();

            // Steps at the same index on the same chain are mapped even if their versions differ;
            // that is what an overwrite carries over.
            if (sourceStepCampaign.getVersion().getChainUuid().equals(targetStepCampaign.getVersion().getChainUuid())) {
                processMatch.getCampaignMapMapping().put(sourceStep.getUuid(), targetStep.getUuid());
                continue;
            }

            // consider SUBEND case as matched, if don't consider them matched and not to add source SUBEND to added steps,
            // when source step overwritten and SUBEND added before removed campaign will be removed at target campaign
            // SO need to avoid this case
            // still unsolved case of mapping of overwritten campaign, which is finished with SUBEND on one branch (in same order)
            // but begins with other step (currently rejected by matching mechanism, so end up with overwrite step and not overwrite campaign),
            // the main problem is in calculating OverwrittenSteps of the match for mapping changes of campaign map if process differ on
            // same indexed steps
            if (sourceStep.getStepPosition() == StepPositionEnum.SUBEND &&
                    targetStep.getStepPosition() == StepPositionEnum.SUBEND) {
                logger.debug("Matched source SUBEND '{}' to target SUBEND '{}'", sourceStep.getUuid(), targetStep.getUuid());
                processMatch.getCampaignMapMapping().put(sourceStep.getUuid(), targetStep.getUuid());
                continue;
            }

            // A chain change at the same index is recorded as both an add and a remove, which
            // rules out a full match.
            processMatch.getAddedSteps().add(sourceStep.getUuid());
            processMatch.getRemovedSteps().add(targetStep.getUuid());
        }

        return processMatch;
    }

    /**
     * @return Campaign maps of composite campaign, indexed by step campaign chain uuids
     */
    private Multimap<String, CampaignMap> indexCampaignStepsByChainUuid(Campaign sourceCampaign) {
        Multimap<String, CampaignMap> sourceIndex = HashMultimap.create();
        for (CampaignMap sourceStep : sourceCampaign.getCampaignMaps()) {
            Campaign stepCampaign = sourceStep.getCampaign();
            // A multimap is used because several steps of one process can reuse the same chain.
            sourceIndex.put(stepCampaign.getVersion().getChainUuid(), sourceStep);
        }
        return sourceIndex;
    }

    /**
     * Discover all used objects
     * @return Map with key - chain uuid, and value - version of chain used by specified campaign
     */
    @Override
    public Map<String, Chain> getUsedComponents(Campaign campaign) {
        Set<Chain> processedChains = new HashSet<>();
        Queue<Chain> notProcessedChains = new LinkedList<>();
        // The campaign itself is the first chain processed, so it appears in the result under its
        // own chain uuid.
        notProcessedChains.offer(campaign);
        while (notProcessedChains.peek() != null) {
            Chain chain = notProcessedChains.poll();
            processedChains.add(chain);

            // TODO need to sync usage of MC included configs (Machine chain nested chains are all chains, not only MC)
            Set<Chain> nestedChains = chain.getNestedChains();
            for (Chain nestedChain : nestedChains) {
                // Processed chains are skipped to avoid cycles and repeat visits. A chain queued
                // twice before it is processed is still visited twice, which is harmless because
                // the set absorbs the repeat.
                if (!processedChains.contains(nestedChain)) {
                    notProcessedChains.add(nestedChain);
                }
            }
        }

        Map<String, Chain> res = new HashMap<>();
        for (Chain chain : processedChains) {
            // When two versions of one chain are reachable, whichever is iterated last wins the
            // chain uuid key.
            res.put(chain.getVersion().getChainUuid(), chain);
        }
        return res;
    }

    @Transactional
    @Override
    public void removeStepRuns(Set<String> deletedStepUuids) {
        // Returns early so no lookup runs when there are no step uuids.
        if (deletedStepUuids.isEmpty()) {
            return;
        }
        List<Run> runs = runRepository.findByProperty(RunMeta.campaignMap().uuid().toString(), deletedStepUuids);
        for (Run run : runs) {
            // The step link is cleared so the run no longer refers to a removed step; the run
            // itself is kept with DELETED status.
            run.setCampaignMap(null);
            run.setStatus(RunStatusEnum.DELETED);
            runService.save(run);
            logger.debug("Marked run '{}' as deleted because its step was removed", run.getUuid());
        }
    }

    /**
     * Mark business process campaigns as removed by step overwrite
     * (could be finished step set as referred in stopped business processes).
     * @param stepCampaignId Overwritten step campaign
     */
    @Transactional
    @Override
    public void updateAffectedBusinessProcessCampaignsByStepOverwrite(Long stepCampaignId) {
        runRepository.updateAffectedBusinessProcessCampaignsByStepOverwrite(stepCampaignId);
    }

    /**
     * Collect all required data in service to allow in transaction overwriting
     * @return null if campaign could not be updated by following requirements:
     * <ul>
     *     <li>overwritten business process remains structure intact (including MAB order, and webhook steps behaviour)
     *     when (or will be released aspects supporting this change)</li>
     * </ul>
     */
    @Transactional(readOnly = true)
    @Override
    public CampaignOverwriteChangeSet calculateChangeSetForCampaignOverwrite(Long replacedCampaignId, Campaign replacementCampaign) {
        Campaign replacedCampaign = campaignRepository.getById(replacedCampaignId);

        CampaignOverwriteChangeSet res = new CampaignOverwriteChangeSet();
        // Overwriting with the same version returns an empty change set rather than null, so
        // callers treat it as a no-op instead of as rejected.
        if (replacedCampaign.getVersion().getVersionUuid().equals(replacementCampaign.getVersion().getVersionUuid())) {
            logger.warn("Overwrite campaign {} with itself", ChainUtils.toString(replacedCampaign));
            return res;
        }

        Map<String, Chain> usedComponents = getUsedComponents(replacementCampaign);
        for (Chain chain : usedComponents.values()) {
            // Existing chains with the same version as a used component get their version uuids
            // queued for reset.
            Chain existingChain = chainRepository.findSameVersion(chain);
            if (existingChain != null) {
                res.getVersionUuidsToReset().add(existingChain.getVersion().getVersionUuid());
            }
        }

        boolean businessProcessOverwrite = replacedCampaign.isComposite();
        if (businessProcessOverwrite) {
            // case of business process campaign overwrite with some other object
            // if we managed to find a business process campaign map mapping, then it is overwrite
            // TODO maybe process match shouldn't be reused for two contextes with different tasks
            ProcessMatch match = matchProcesses(replacementCampaign, replacedCampaign);
            // A business-process overwrite is rejected with null unless every step maps.
            if (match == null || !match.isFullMatch()) {
                logger.debug("BP overwrite is supported for fully matched BPs only");
                return null;
            }
            res.getOverwrittenSteps().putAll(match.getCampaignMapMapping());
        } else {
            Map<String, Chain> overwrittenChains = new HashMap<>();
            // A non-composite overwrite replaces one chain, keyed by the replaced campaign's chain
            // uuid.
            overwrittenChains.put(replacedCampaign.getVersion().getChainUuid(), replacementCampaign);
            res.setOverwrittenChains(overwrittenChains);
        }
        return res;
    }

    /**
     * Index step campaigns by chain uuid
     */
    private Map<String, Campaign> indexStepsByChainUuid(Campaign campaign) {
        Map<String, Campaign> existingCampaignIndex = new HashMap<>();
        List<Campaign> stepCampaigns = campaign.getStepCampaigns();
        for (Campaign stepCampaign : stepCampaigns) {
            // When two step campaigns share a chain uuid, the last one wins, so only one step per
            // chain is compared.
            existingCampaignIndex.put(stepCampaign.getVersion().getChainUuid(), stepCampaign);
        }
        return existingCampaignIndex;
    }
}
