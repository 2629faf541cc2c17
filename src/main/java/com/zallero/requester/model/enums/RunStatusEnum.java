/*
 * Lifecycle states of a run, with unmodifiable EnumSet groups for testing a run's status against a
 * phase; the groups overlap, so one status can belong to several.
 */
package com.zallero.requester.model.enums;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum RunStatusEnum {
    DRAFT,
    CREATING,
    READY_TO_PROCESS,
    PROCESSING,
    MACHINE_PROCESSING,
    PAUSING,
    PAUSE,
    RESUMING,
    COMPLETED,
    DELETING,
    DELETED;

    /**
     * Every status except DRAFT, COMPLETED, DELETING and DELETED.
     */
    public static final Set<RunStatusEnum> ACTIVE_STATUSES = Collections.unmodifiableSet(
            EnumSet.of(CREATING, READY_TO_PROCESS, PROCESSING, MACHINE_PROCESSING, PAUSING, PAUSE, RESUMING));

    /**
     * The same as ACTIVE_STATUSES with DRAFT added.
     */
    public static final Set<RunStatusEnum> ACTIVE_STATUSES_WITH_DRAFT = Collections.unmodifiableSet(
            EnumSet.of(DRAFT, CREATING, READY_TO_PROCESS, PROCESSING, MACHINE_PROCESSING, PAUSING, PAUSE, RESUMING));

    /**
     * The same members as PAUSABLE_STATUSES; CREATING, PAUSING and PAUSE count as active but not
     * as processing.
     */
    public static final Set<RunStatusEnum> PROCESSING_STATUSES = Collections.unmodifiableSet(
            EnumSet.of(READY_TO_PROCESS, PROCESSING, MACHINE_PROCESSING, RESUMING));

    public static final Set<RunStatusEnum> PAUSABLE_STATUSES = Collections.unmodifiableSet(
            EnumSet.of(READY_TO_PROCESS, PROCESSING, MACHINE_PROCESSING, RESUMING));

    public static final Set<RunStatusEnum> PAUSE_STATUSES = Collections.unmodifiableSet(
            EnumSet.of(PAUSING, PAUSE));

    public static final Set<RunStatusEnum> PAUSE_AND_RESUME_STATUSES = Collections.unmodifiableSet(
            EnumSet.of(PAUSING, PAUSE, RESUMING));

    /**
     * Holds COMPLETED together with both deletion statuses; DELETED_STATUSES is this set without
     * COMPLETED.
     */
    public static final Set<RunStatusEnum> COMPLETED_STATUSES = Collections.unmodifiableSet(
            EnumSet.of(COMPLETED, DELETING, DELETED));

    public static final Set<RunStatusEnum> DELETED_STATUSES = Collections.unmodifiableSet(
            EnumSet.of(DELETING, DELETED));

    /**
     * PAUSE is in both this set and ACTIVE_STATUSES, so the two are not complements of each other.
     */
    public static final Set<RunStatusEnum> INACTIVE_STATUSES = Collections.unmodifiableSet(
            EnumSet.of(DRAFT, PAUSE, COMPLETED, DELETING, DELETED));

    /**
     * The statuses from READY_TO_PROCESS through COMPLETED in declaration order, leaving out
     * DRAFT, CREATING, DELETING and DELETED.
     */
    public static final Set<RunStatusEnum> BACKUP_STATUSES = Collections.unmodifiableSet(
            EnumSet.of(READY_TO_PROCESS, PROCESSING, MACHINE_PROCESSING, PAUSING, PAUSE, RESUMING, COMPLETED));
}
