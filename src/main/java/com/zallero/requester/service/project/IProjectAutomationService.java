package com.zallero.requester.service.project;

import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.project.dto.AutomlImportConflict;

import java.util.Map;

/**
 * Checks the AutoML steps of a project being imported.
 */
public interface IProjectAutomationService {

    /**
     * Finds AutoML steps in the project's processes that conflict on import.
     *
     * @return Map of AutomlImportConflict objects
     */
    Map<String, AutomlImportConflict> getAutomationImportConflicts(Project project);

}
