/*
 * Repository contract for WorkforceData entities keyed by Long, adding nothing to the generic one.
 */
package com.zallero.dorsadex.repository.mes;

import com.zallero.dorsadex.model.mes.WorkforceData;
import com.zallero.repository.IGenericRepository;

public interface IWorkforceDataRepository extends IGenericRepository<WorkforceData, Long> {
}
