/*
 * Spring repository bean for PluginBundle entities, relying wholly on the generic repository base.
 */
package com.zallero.dorsadex.repository.plugin.impl;

import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.PluginBundle;

import org.springframework.stereotype.Repository;

@Repository
public class PluginBundleRepository extends GenericRepository<PluginBundle, Long> {
}
