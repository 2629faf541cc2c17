package com.zallero.requester.service.xml.impl;

import com.zallero.requester.model.Run;
import com.zallero.requester.model.usecase.CompositeWorkSetting;

import java.util.List;

public interface IGlobalVariablesImportService {
    /**
     * Links the campaigns of the given runs and use cases to the global variables data store
     * and creates their missing global variables.
     *
     * @param runs     - imported campaign runs
     * @param useCases - imported automation use cases
     * @param userName - user on whose behalf the variables are created
     */
    GlobalVariablesImportResults importGlobalVariables(List<Run> runs, List<CompositeWorkSetting> useCases, String userName);

    /**
     * Represents all import service task results
     */
    class GlobalVariablesImportResults {
        /**
         * Total number of global variables created across all campaigns of one import.
         */
        final int createdGlobalVars;
        /**
         * True when at least one imported campaign uses a global variable.
         */
        final boolean usesGlobalVars;

        GlobalVariablesImportResults(int createdGlobalVars, boolean usesGlobalVars) {
            this.createdGlobalVars = createdGlobalVars;
            this.usesGlobalVars = usesGlobalVars;
        }
    }
}
