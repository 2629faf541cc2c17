/*
 * A Spring repository for AwsHitEvent entities keyed by Long; it declares no members and takes
 * everything from GenericRepository.
 */
package com.zallero.dorsadex.repository.task.impl;

import com.zallero.dorsadex.repository.task.ITaskEventRepository;
import com.zallero.repository.GenericRepository;
import com.zallero.requester.model.AwsHitEvent;
import org.springframework.stereotype.Repository;

@Repository
public class TaskEventRepository extends GenericRepository<AwsHitEvent, Long> implements ITaskEventRepository {
}
