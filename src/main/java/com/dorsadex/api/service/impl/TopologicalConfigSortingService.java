/*
 * Orders includable configs so that each config comes after every config it includes. It builds a
 * JGraphT directed graph whose vertices are config UUIDs, with an edge from each included config
 * to the config that includes it. JGraphT's topological iterator then walks that graph, and the
 * UUIDs are mapped back to the config objects. The injected machine config service finds the
 * include codes by parsing each config's content.
 */
package com.dorsadex.api.service.impl;

import com.zallero.requester.model.IncludableBotConfig;
import com.zallero.requester.service.usecase.IMachineConfigService;
import com.google.common.base.Preconditions;
import com.dorsadex.api.service.ITopologicalConfigSortingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.TopologicalOrderIterator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopologicalConfigSortingService implements ITopologicalConfigSortingService {
    final static String INVALID_GRAPH_EDGE_MESSAGE = "Failed to find config '%s' included to '%s'";


    @Autowired
    private IMachineConfigService configService;

    @Override
    public <T extends IncludableBotConfig> List<T> sortConfigs(Collection<T> configs) {
        // Graph vertices are UUID strings, so this index turns them back into configs; if two
        // configs share a UUID, the later one is kept and appears once.
        Map<String, T> uuidToConfigIndex = new HashMap<String, T>();
        for (T config : configs) {
            uuidToConfigIndex.put(config.getUuid(), config);
        }
        DefaultDirectedGraph<String, DefaultEdge> g = createConfigDependencyGraph(configs);

        // Example: if B's content includes A's code, the edge is A to B, so A is returned before
        // B.
        TopologicalOrderIterator<String, DefaultEdge> orderIterator = new TopologicalOrderIterator<String, DefaultEdge>(g);
        List<T> res = new ArrayList<T>();
        while (orderIterator.hasNext()){
            String configUuid = orderIterator.next();
            res.add(uuidToConfigIndex.get(configUuid));
        }
        return res;
    }

    private <T extends IncludableBotConfig> DefaultDirectedGraph<String, DefaultEdge> createConfigDependencyGraph(
            Collection<T> configs) {
        // All vertices and codes are registered before any edge is added, so an include can point
        // to a config that appears later in the collection.
        Map<String, String> inclusionCodeToUuidIndex = new HashMap<String, String>();
        DefaultDirectedGraph<String, DefaultEdge> g = new DefaultDirectedGraph<String, DefaultEdge>(DefaultEdge.class);
        for (T config : configs) {
            inclusionCodeToUuidIndex.put(config.getInclusionCode(), config.getUuid());
            g.addVertex(config.getUuid());
        }
        for (T config : configs) {
            Set<String> includedCodes = configService.extractIncludedConfigCodes(config.getContent());

            for (String inclusionCode : includedCodes) {
                String sourceVertex = inclusionCodeToUuidIndex.get(inclusionCode);
                // An include code that matches none of the given configs throws
                // NullPointerException naming the code and the including config's UUID.
                Preconditions.checkNotNull(sourceVertex, INVALID_GRAPH_EDGE_MESSAGE, inclusionCode, config.getUuid());
                g.addEdge(sourceVertex, config.getUuid());
            }
        }
        return g;
    }
}
