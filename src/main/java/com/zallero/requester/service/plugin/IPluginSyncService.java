/*
 * Declares one plugin synchronization operation that takes no input and returns nothing.
 */
package com.zallero.requester.service.plugin;

public interface IPluginSyncService {
    
    public void syncPlugins();
    
}
