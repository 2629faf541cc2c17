/*
 * Holds a Guava predicate over endpoint tasks, in a class that cannot be instantiated.
 */
package com.zallero.requester.model.predicates;

import com.google.common.base.Predicate;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.enums.EndpointTaskStatusEnum;

public final class EndpointTaskPredicates {

    /** An endpoint task whose work is waiting for review. */
    public static final Predicate<EndpointTask> REVIEWABLE = new Predicate<EndpointTask>() {
        @Override
        public boolean apply(EndpointTask task) {
            // A null task gives false instead of throwing, so the predicate can filter collections
            // that hold nulls.
            return task != null && task.getStatus() == EndpointTaskStatusEnum.REVIEWABLE;
        }
    };

    private EndpointTaskPredicates() {
    }
}
