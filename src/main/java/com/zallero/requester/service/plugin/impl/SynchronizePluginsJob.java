/*
 * Exposes synchronizePlugins as an entry point that runs one plugin sync through
 * IPluginSyncService.syncPlugins; nothing here schedules it.
 */
package com.zallero.requester.service.plugin.impl;

import com.zallero.requester.service.plugin.IPluginSyncService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SynchronizePluginsJob {

    @Autowired
    private IPluginSyncService pluginSyncService;

    public void synchronizePlugins() {
        pluginSyncService.syncPlugins();
    }
}
