/*
 * Registers the generic repository for AssignmentForHitJob entities with Long ids as a Spring
 * bean.
 */
package com.dorsadex.repository.hit;

import com.zallero.dorsadex.model.hit.AssignmentForHitJob;
import com.zallero.repository.GenericRepository;

import org.springframework.stereotype.Repository;

@Repository
public class AssignmentForHitJobRepository extends GenericRepository<AssignmentForHitJob, Long> {
}
