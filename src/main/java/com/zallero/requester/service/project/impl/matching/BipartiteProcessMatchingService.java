/*
 * Pairs the steps of an existing campaign with the steps of a replacement campaign, using
 * maximum-weight bipartite matching over step cells parsed from each campaign's composite
 * structure XML. matchProcesses builds a weighted graph whose edges link existing cells to
 * replacement cells. MatchingWeightService scores plain steps, and a pair of composite steps is
 * scored by the best matching of their children, computed recursively. The sub-graph behind each
 * composite pair is stored in the shared ProcessMatch, so updateProcessMatchFromGraph can later
 * descend into it. The result first lists each step UUID as added or removed, then moves each
 * matched plain pair into the UUID mapping.
 */
package com.zallero.requester.service.project.impl.matching;

import com.zallero.requester.model.Campaign;
import com.zallero.requester.model.CampaignMap;
import com.zallero.requester.service.project.IProcessMatchingService;
import com.zallero.requester.service.project.dto.ProcessMatch;
import com.zallero.dorsadex.utils.MxGraphUtil;
import com.mxgraph.model.mxGraphModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jgrapht.WeightedGraph;
import org.jgrapht.alg.MaximumWeightBipartiteMatching;
import org.jgrapht.alg.interfaces.WeightedMatchingAlgorithm;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BipartiteProcessMatchingService implements IProcessMatchingService {
    private static final Logger logger = LoggerFactory.getLogger(BipartiteProcessMatchingService.class);

    @Autowired
    private MatchingWeightService matchingWeightService;

    @Autowired
    private StepMxCellProvider stepMxCellProvider;


    @Override
    public ProcessMatch matchProcesses(Campaign existingCampaign, Campaign replacementCampaign) {
        // Indexing by UUID lets the weight service turn a cell's campaignMapUUID attribute back
        // into its CampaignMap.
        Map<String, CampaignMap> indexedExistingSteps = indexCampaignStep(existingCampaign);
        Map<String, CampaignMap> indexedReplacementSteps = indexCampaignStep(replacementCampaign);
        mxGraphModel existingCampaignMxGraphModel = MxGraphUtil.xmlToGraphModel(existingCampaign.getCompositeStructureXml());
        mxGraphModel replacementCampaignMxGraphModel = MxGraphUtil.xmlToGraphModel(replacementCampaign.getCompositeStructureXml());
        // Only top-level step cells come back here; nested steps are reached through each cell's
        // children.
        Set<StepMxCell> existingStepCells = stepMxCellProvider.getStepCells(existingCampaignMxGraphModel);
        Set<StepMxCell> replacementStepCells = stepMxCellProvider.getStepCells(replacementCampaignMxGraphModel);
        ProcessMatch processMatch = new ProcessMatch();
        // The same ProcessMatch goes through graph building, so the composite sub-graphs recorded
        // there are still available when the result is filled in.
        WeightedGraph<StepMxCell, DefaultWeightedEdge> graph = createMatchingGraph(
                existingStepCells,
                replacementStepCells,
                indexedExistingSteps,
                indexedReplacementSteps,
                processMatch
        );
        // The partitions use the same filter that addVertex applies: vertex cells whose style is
        // neither start nor sub_start.
        Set<StepMxCell> existingVertexCells = existingStepCells.stream().filter(this::isVertexConditionsSatisfied).collect(Collectors.toSet());
        Set<StepMxCell> replacementVertexCells = replacementStepCells.stream().filter(this::isVertexConditionsSatisfied).collect(Collectors.toSet());
        WeightedMatchingAlgorithm<StepMxCell, DefaultWeightedEdge> matching = new MaximumWeightBipartiteMatching<>(
                graph,
                existingVertexCells,
                replacementVertexCells);
        updateProcessMatchFromGraph(graph, existingVertexCells, replacementVertexCells, matching.getMatching(), processMatch);
        return processMatch;
    }

    /**
     * Adds an edge only for an existing/replacement pair with positive weight; a pair that scores
     * zero stays unconnected, so the matching can never pair it.
     */
    private WeightedGraph<StepMxCell, DefaultWeightedEdge> createMatchingGraph(
            Set<StepMxCell> existingStepCells,
            Set<StepMxCell> replacementStepCells,
            Map<String, CampaignMap> indexedExistingSteps,
            Map<String, CampaignMap> indexedReplacementSteps,
            ProcessMatch processMatch) {
        // SimpleWeightedGraph allows no loops or parallel edges, and the factory gives each added
        // edge a fresh DefaultWeightedEdge.
        SimpleWeightedGraph<StepMxCell, DefaultWeightedEdge> graph = new SimpleWeightedGraph<>((sourceVertex, targetVertex) -> new DefaultWeightedEdge());
        for (StepMxCell source : existingStepCells) {
            addVertex(graph, source);
            for (StepMxCell target : replacementStepCells) {
                // Adding a replacement cell again on each outer pass does nothing, because a graph
                // ignores a vertex it already holds.
                addVertex(graph, target);
                long weight = 0L;
                if (target.isComposite() && source.isComposite()) {
                    // Composite pair: weight is the best matching of their children; the sub-graph is kept for later use
                    WeightedGraph<StepMxCell, DefaultWeightedEdge> subGraph = createMatchingGraph(source.getChildren(),
                            target.getChildren(),
                            indexedExistingSteps,
                            indexedReplacementSteps,
                            processMatch
                    );
                    Set<StepMxCell> existingVertexCells = source.getChildren().stream().filter(this::isVertexConditionsSatisfied).collect(Collectors.toSet());
                    Set<StepMxCell> replacementVertexCells = target.getChildren().stream().filter(this::isVertexConditionsSatisfied).collect(Collectors.toSet());
                    WeightedMatchingAlgorithm<StepMxCell, DefaultWeightedEdge> matching = new MaximumWeightBipartiteMatching<>(
                            subGraph,
                            existingVertexCells,
                            replacementVertexCells);
                    Set<DefaultWeightedEdge> graphMatching = matching.getMatching();
                    // For example, if the best child matching uses edges of weight 4 and 6, this
                    // composite pair weighs 10.
                    weight = calculateStepsWeights(subGraph, graphMatching);
                    MxCellEdge compositeEdge = new MxCellEdge(source, target);
                    GraphWeight existingGraph = processMatch.getEdgeToGraphWeightMapping().get(compositeEdge);
                    // Recursion can reach the same composite pair more than once, so a stored
                    // entry is replaced only by a heavier sub-graph.
                    if (existingGraph == null || existingGraph.weight < weight) {
                        processMatch.getEdgeToGraphWeightMapping().put(compositeEdge, new GraphWeight(subGraph, weight));
                    }
                }
                // A composite pair fails this check and keeps its child-matching weight; a
                // composite paired with a plain step keeps weight 0 and gets no edge.
                if (isValidForMatching(source, target)) {
                    weight = matchingWeightService.calculateWeigth(source, target, indexedExistingSteps, indexedReplacementSteps);
                }
                // For example, steps from different components score 0 here and stay unconnected.
                if (weight > 0L) {
                    DefaultWeightedEdge edge = graph.addEdge(source, target);
                    graph.setEdgeWeight(edge, weight);
                }
            }
        }
        return graph;
    }

    /**
     * Passes plain-step pairs only: both cells must be non-composite, must not be edges, and must
     * be styled neither start nor sub_start.
     */
    private boolean isValidForMatching(StepMxCell source, StepMxCell target) {
        return isNotEdgeOrCompositeCell(source, target) && isNotStartCell(source, target) &&
                isNotEndCell(source, target);
    }

    private boolean isNotEdgeOrCompositeCell(StepMxCell source, StepMxCell target) {
        return !target.isComposite() && !source.isComposite()
                && !target.getCell().isEdge()
                && !source.getCell().isEdge();
    }

    private boolean isNotEndCell(StepMxCell source, StepMxCell target) {
        return !target.getCell().getStyle().equals("sub_start")
                && !source.getCell().getStyle().equals("sub_start");
    }

    private boolean isNotStartCell(StepMxCell source, StepMxCell target) {
        return !target.getCell().getStyle().equals("start")
                && !source.getCell().getStyle().equals("start");
    }

    private void addVertex(WeightedGraph<StepMxCell, DefaultWeightedEdge> graph, StepMxCell stepMxCell) {
        if (isVertexConditionsSatisfied(stepMxCell)) {
            graph.addVertex(stepMxCell);
        }
    }

    /**
     * Graph vertices are mxGraph vertex cells other than those styled start and sub_start, so edge
     * cells are never added.
     */
    private boolean isVertexConditionsSatisfied(StepMxCell stepMxCell) {
        return stepMxCell.getCell().isVertex() && !stepMxCell.getCell().getStyle().equals("start")
                && !stepMxCell.getCell().getStyle().equals("sub_start");
    }

    /**
     * Starts by treating each step with a UUID at this level as added or removed, then clears the
     * pairs the matching chose. A matched composite pair is not mapped itself; its stored
     * sub-graph is matched again and handled one level down through the same ProcessMatch.
     */
    private ProcessMatch updateProcessMatchFromGraph(
            WeightedGraph<StepMxCell, DefaultWeightedEdge> graph,
            Set<StepMxCell> existingSteps,
            Set<StepMxCell> replacementSteps,
            Set<DefaultWeightedEdge> match,
            ProcessMatch processMatch) {
        // A cell whose campaignMapUUID is blank has no CampaignMap to report, so it is left out.
        processMatch.getAddedSteps().addAll(
                replacementSteps.stream()
                        .filter(cell -> !StringUtils.isBlank(cell.getCell().getAttribute("campaignMapUUID")))
                        .map(cell -> cell.getCell().getAttribute("campaignMapUUID")).collect(Collectors.toList())
        );
        processMatch.getRemovedSteps().addAll(
                existingSteps.stream()
                        .filter(cell -> !StringUtils.isBlank(cell.getCell().getAttribute("campaignMapUUID")))
                        .map(cell -> cell.getCell().getAttribute("campaignMapUUID")).collect(Collectors.toList())
        );
        for (DefaultWeightedEdge edge : match) {
            String sourceUuid = graph.getEdgeSource(edge).getCell().getAttribute("campaignMapUUID");
            String targetUuid = graph.getEdgeTarget(edge).getCell().getAttribute("campaignMapUUID");
            // Only the weight of the sub-graph's matching was kept during graph building, so the
            // stored sub-graph is fetched by the same source/target key and matched again here.
            if (graph.getEdgeSource(edge).isComposite() && graph.getEdgeTarget(edge).isComposite()) {
                MxCellEdge compositeEdge = new MxCellEdge(graph.getEdgeSource(edge), graph.getEdgeTarget(edge));
                GraphWeight existingSubGraph = processMatch.getEdgeToGraphWeightMapping().get(compositeEdge);
                Set<StepMxCell> existingVertexCells = graph.getEdgeSource(edge).getChildren().stream().filter(this::isVertexConditionsSatisfied).collect(Collectors.toSet());
                Set<StepMxCell> replacementVertexCells = graph.getEdgeTarget(edge).getChildren().stream().filter(this::isVertexConditionsSatisfied).collect(Collectors.toSet());
                WeightedMatchingAlgorithm<StepMxCell, DefaultWeightedEdge> matching = new MaximumWeightBipartiteMatching<>(
                        existingSubGraph.graph,
                        existingVertexCells,
                        replacementVertexCells
                );
                Set<DefaultWeightedEdge> graphMatching = matching.getMatching();
                updateProcessMatchFromGraph(
                        existingSubGraph.graph,
                        existingVertexCells,
                        replacementVertexCells,
                        graphMatching,
                        processMatch
                );
                // The continue skips the mapping below, so any UUIDs of the composite cells
                // themselves stay in the added and removed lists.
                continue;
            }
            // A matched plain pair maps the existing UUID to the replacement UUID and is no longer
            // counted as added or removed.
            processMatch.getCampaignMapMapping().put(sourceUuid, targetUuid);
            processMatch.getAddedSteps().remove(targetUuid);
            processMatch.getRemovedSteps().remove(sourceUuid);
        }
        return processMatch;
    }

    /**
     * JGraphT stores edge weights as doubles; adding them into the long narrows each one, which is
     * exact for the whole-number weights set in createMatchingGraph.
     */
    private long calculateStepsWeights(WeightedGraph<StepMxCell, DefaultWeightedEdge> subGraph,
                                       Set<DefaultWeightedEdge> graphMatching) {
        long weightSum = 0L;
        for (DefaultWeightedEdge edge : graphMatching){
            weightSum += subGraph.getEdgeWeight(edge);
        }
        return weightSum;
    }

    /**
     * If two steps share a UUID, the later one in the list wins.
     */
    private Map<String, CampaignMap> indexCampaignStep(Campaign campaign) {
        Map<String, CampaignMap> res = new HashMap<>();
        for (CampaignMap step : campaign.getCampaignMaps()) {
            res.put(step.getUuid(), step);
        }
        return res;
    }
}
