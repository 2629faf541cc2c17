/*
 * Guava predicate constants for filtering workers by environment. Each returns false for a null
 * worker. A worker flagged for both environments passes the first two. The third passes only
 * workers with neither flag.
 */
package com.zallero.worker.model;

import com.google.common.base.Predicate;

/**
 * Worker filters by the environments the worker was seen in.
 */
public final class WorkerPredicates {

    public static final Predicate<Worker> PRODUCTION_WORKER_MESSAGE_PREDICATE = new Predicate<Worker>() {
        @Override
        public boolean apply(Worker worker) {
            // Delegates to Worker's own production flag. The null check comes first so the call
            // never runs on null.
            return worker != null && worker.isWorkerFromProduction();
        }
    };

    public static final Predicate<Worker> SANDBOX_WORKER_MESSAGE_PREDICATE = new Predicate<Worker>() {
        @Override
        public boolean apply(Worker worker) {
            return worker != null && worker.isWorkerFromSandbox();
        }
    };

    /**
     * Workers seen in neither environment.
     */
    public static final Predicate<Worker> UNDEFINED_ENVIRONMENT_PREDICATE = new Predicate<Worker>() {
        @Override
        public boolean apply(Worker worker) {
            // Both flags must be false.
            return worker != null && !worker.isWorkerFromProduction() && !worker.isWorkerFromSandbox();
        }
    };

    /**
     * Private so the holder class is never instantiated.
     */
    private WorkerPredicates() {
    }
}
