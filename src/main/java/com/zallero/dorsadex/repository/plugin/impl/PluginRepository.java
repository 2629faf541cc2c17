/*
 * Spring repository bean for Plugin entities, adding nothing to the generic base repository.
 */
package com.zallero.dorsadex.repository.plugin.impl;

import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.Plugin;

import org.springframework.stereotype.Repository;

@Repository
public class PluginRepository extends GenericRepository<Plugin, Long> {
}
