/*
 * Declares one lookup that yields the data store conflicts of a source project, given a map from
 * strings to integers.
 */
package com.zallero.requester.service.project;

import com.zallero.requester.model.project.Project;
import com.zallero.requester.service.project.dto.DataStoreConflict;

import java.util.Map;
import java.util.Set;

/**
 * Finds data store conflicts.
 */
public interface IDataStoreConflictService {
    
    Set<DataStoreConflict> getDataStoreConflicts(Project source, Map<String, Integer> dataStoreRenamedIndex);

}
