/*
 * Spring repository bean for WorkforceData that takes all its storage and lookup behavior from the
 * generic Hibernate repository base.
 */
package com.zallero.dorsadex.repository.mes.impl;

import com.zallero.dorsadex.model.mes.WorkforceData;
import com.zallero.dorsadex.repository.mes.IWorkforceDataRepository;
import com.zallero.repository.GenericRepository;

import org.springframework.stereotype.Repository;

@Repository
public class WorkforceDataRepository extends GenericRepository<WorkforceData, Long> implements IWorkforceDataRepository {
}
