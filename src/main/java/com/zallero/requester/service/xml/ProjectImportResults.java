/*
 * Carries the outcome of one project import: the runs that were imported, how many global
 * variables were added and whether variables were used. The log file UUID is not a constructor
 * argument; it is set afterwards through setLogFileUuid.
 */
package com.zallero.requester.service.xml;

import com.zallero.requester.model.Run;

import java.util.List;

/**
 * Results of a project import.
 */
public class ProjectImportResults {
    private List<Run> importedRuns;
    private int addedGlobalVariables;
    private boolean variablesUsed;
    private String logFileUuid;

    public ProjectImportResults(List<Run> importedRuns, int addedGlobalVariables, boolean variablesUsed) {
        this.importedRuns = importedRuns;
        this.addedGlobalVariables = addedGlobalVariables;
        this.variablesUsed = variablesUsed;
    }

    public List<Run> getImportedRuns() {
        return importedRuns;
    }

    public int getAddedGlobalVariables() {
        return addedGlobalVariables;
    }

    public boolean isVariablesUsed() {
        return variablesUsed;
    }

    public String getLogFileUuid() {
        return logFileUuid;
    }

    public void setLogFileUuid(String logFileUuid) {
        this.logFileUuid = logFileUuid;
    }

    @Override
    public String toString() {
        // The text leaves out variablesUsed and logFileUuid.
        return "ProjectImportResults [importedRuns=" + importedRuns + ", addedGlobalVariables=" + addedGlobalVariables
                + "]";
    }
}
