/*
 * Contract for asking the worker-fitness service about a HIT, recording the final
 * extend-or-complete decision, and telling whether decisions apply.
 */
package com.zallero.dorsadex.worker.fitness;

import com.zallero.objective.model.worker.fitness.WorkerFitnessInfo;
import com.zallero.requester.model.AwsHit;

import javax.validation.constraints.NotNull;

public interface IWorkerFitnessService {
    WorkerFitnessInfo getWorkerFitnessData(@NotNull AwsHit hit, double aql);

    void updateStatistics(AwsHit hit, boolean isExtendHit);

    boolean isProductionMode();
}
