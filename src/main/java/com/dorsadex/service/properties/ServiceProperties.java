/*
 * Collects assorted service settings covering an account balance limit, service URLs, a
 * submit-to-WF switch, two batch sizes and a renderer token lifetime. Values are stored as
 * injected and returned unchanged.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ServiceProperties {

    /**
     * Boxed Double, while the other numeric fields here are primitives.
     */
    @Value("${account.balance.limit}")
    private Double accountBalanceLimit;

    @Value("${wf.question.external.form.url}")
    private String externalFormUrl;

    /**
     * Spring converts the text to boolean; a value it cannot convert fails injection.
     */
    @Value("${submit.data.to.wf}")
    private boolean submitDataToWF;

    @Value("${hit.sorting.included.data.load.batch.size}")
    private int includedDataLoadBatchSize;

    @Value("${snapshot.generation.hit.question.batch.size}")
    private int snapshotGenerationHitQuestionBatchSize;

    @Value("${online.learning.application.url}")
    private String onlineLearningServiceUrl;

    /**
     * Only field here with a default: 10 when renderer.token.lifetime is unset; this class does
     * not fix the unit.
     */
    @Value("${renderer.token.lifetime:10}")
    private int tokenLifetime;

    @Value("${worker.fitness.application.url}")
    private String workerFitnessEndpointUrl;


    public Double getAccountBalanceLimit() {
        return accountBalanceLimit;
    }

    public String getExternalFormUrl() {
        return externalFormUrl;
    }

    public boolean isSubmitDataToWF() {
        return submitDataToWF;
    }

    public int getIncludedDataLoadBatchSize() {
        return includedDataLoadBatchSize;
    }

    public int getSnapshotGenerationHitQuestionBatchSize() {
        return snapshotGenerationHitQuestionBatchSize;
    }

    public String getOnlineLearningServiceUrl() {
        return onlineLearningServiceUrl;
    }

    public int getTokenLifetime() {
        return tokenLifetime;
    }

    public String getWorkerFitnessEndpointUrl() {
        return workerFitnessEndpointUrl;
    }
}
