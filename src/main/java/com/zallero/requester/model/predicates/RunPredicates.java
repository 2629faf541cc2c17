package com.zallero.requester.model.predicates;

import com.google.common.base.Predicate;
import com.zallero.requester.model.Run;
import com.zallero.requester.model.enums.RunStatusEnum;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Which runs are shown to the user: deleted runs never are.
 */
public final class RunPredicates {

    /**
     * Same members as RunStatusEnum.DELETED_STATUSES, but a separate set.
     */
    public static final Set<RunStatusEnum> INVISIBLE_STATUSES = Collections.unmodifiableSet(
            EnumSet.of(RunStatusEnum.DELETING, RunStatusEnum.DELETED));

    /** A run in a visible status. */
    public static final Predicate<Run> VISIBLE_STATUS_PREDICATE = new Predicate<Run>() {
        @Override
        public boolean apply(Run run) {
            // A run with a null status counts as visible, since contains(null) on this set is
            // false.
            return run != null && !INVISIBLE_STATUSES.contains(run.getStatus());
        }
    };

    /** A run in a visible status that has something to show (at least one submission). */
    public static final Predicate<Run> VISIBLE_PREDICATE = new Predicate<Run>() {
        @Override
        public boolean apply(Run run) {
            // The status check runs first, so a null run never reaches getSubmissionSize().
            return VISIBLE_STATUS_PREDICATE.apply(run) && run.getSubmissionSize() > 0;
        }
    };

    private RunPredicates() {
    }
}
