/*
 * Holds, unchangeably, a composite step's child sub-graph together with the total weight of its
 * best matching, kept per composite pair in ProcessMatch.
 */
package com.zallero.requester.service.project.impl.matching;

import org.jgrapht.WeightedGraph;
import org.jgrapht.graph.DefaultWeightedEdge;

public class GraphWeight {
    public final WeightedGraph<StepMxCell, DefaultWeightedEdge> graph;
    public final long weight;

    public GraphWeight(WeightedGraph<StepMxCell, DefaultWeightedEdge> graph, long weight) {
        this.graph = graph;
        this.weight = weight;
    }
}
