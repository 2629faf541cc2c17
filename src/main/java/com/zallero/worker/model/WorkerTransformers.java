/*
 * A Guava function constant mapping a worker to its native id, giving null for a null worker. The
 * class cannot be instantiated.
 */
package com.zallero.worker.model;

import com.google.common.base.Function;

public final class WorkerTransformers {

    public static final Function<Worker, String> WORKER_NATIVE_ID_TRANFORMER = new Function<Worker, String>() {
        @Override
        public String apply(Worker worker) {
            return worker == null ? null : worker.getNativeWorkerId();
        }
    };

    private WorkerTransformers() {
    }
}
