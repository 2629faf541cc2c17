/*
 * Provides WebHarvest plugin locations, a repository and a directory, plus a batch size, all from
 * placeholders with no defaults.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WebHarvestProperties {

    @Value("${webharvest.plugins.repo}")
    private String webharvestPluginsRepository;

    @Value("${webharvest.plugins.dir}")
    private String pluginsDirectory;

    /**
     * Despite the field name, the value comes from step.transition.hit.batch.size.
     */
    @Value("${step.transition.hit.batch.size}")
    private int batchSize;

    public String getWebharvestPluginsRepository() {
        return webharvestPluginsRepository;
    }

    public String getPluginsDirectory() {
        return pluginsDirectory;
    }

    public int getBatchSize() {
        return batchSize;
    }
}
