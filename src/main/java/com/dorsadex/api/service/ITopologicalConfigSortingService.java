package com.dorsadex.api.service;

import com.zallero.requester.model.IncludableBotConfig;

import java.util.Collection;
import java.util.List;

/**
 * Sort configs that include other configs topologically, so that configs can be
 * processed in the order of their dependency graph.
 */
public interface ITopologicalConfigSortingService {
    <T extends IncludableBotConfig> List<T> sortConfigs(Collection<T> configs);
}
