/*
 * Holds the settings for an import's duplicate analysis: the import mode, the data-store and
 * machine-config conflict maps keyed by string, and an optional campaign id to overwrite. Every
 * field can be changed through a setter, and the maps are stored as given, not copied.
 */
package com.zallero.requester.export.xml.util;

import com.zallero.requester.service.project.dto.DataStoreConflict;
import com.zallero.requester.service.project.dto.MachineConfigConflict;

import java.util.Map;

/**
 * Object is responsible for a configuration of import duplication analysis
 */
public class ImportConfiguration {

    private PackageImportMode importMode;
    private Long overwrittenCampaignId;

    private Map<String, DataStoreConflict> dataStoreConflicts;

    private Map<String, MachineConfigConflict> configConflicts;

    /**
     * The overwritten campaign id is not a constructor argument, so it stays null until
     * setOverwrittenCampaignId is called.
     */
    public ImportConfiguration(PackageImportMode importMode, Map<String, DataStoreConflict> dataStoreConflicts,
                               Map<String, MachineConfigConflict> configConflicts) {
        this.importMode = importMode;
        this.dataStoreConflicts = dataStoreConflicts;
        this.configConflicts = configConflicts;
    }

    public PackageImportMode getImportMode() {
        return importMode;
    }

    public void setImportMode(PackageImportMode importMode) {
        this.importMode = importMode;
    }

    public Long getOverwrittenCampaignId() {
        return overwrittenCampaignId;
    }

    public void setOverwrittenCampaignId(Long overwrittenCampaignId) {
        this.overwrittenCampaignId = overwrittenCampaignId;
    }

    public Map<String, DataStoreConflict> getDataStoreConflicts() {
        return dataStoreConflicts;
    }

    public void setDataStoreConflicts(Map<String, DataStoreConflict> dataStoreConflicts) {
        this.dataStoreConflicts = dataStoreConflicts;
    }

    public Map<String, MachineConfigConflict> getConfigConflicts() {
        return configConflicts;
    }

    public void setConfigConflicts(Map<String, MachineConfigConflict> configConflicts) {
        this.configConflicts = configConflicts;
    }

    @Override
    public String toString() {
        // Each map is embedded through its own toString, so the output grows with the number of
        // conflicts.
        return "ImportConfiguration [importMode=" + importMode
                + ", overwrittenCampaignId=" + overwrittenCampaignId
                + ", dataStoreConflicts=" + dataStoreConflicts
                + ", configConflicts=" + configConflicts
                + "]";
    }
}
