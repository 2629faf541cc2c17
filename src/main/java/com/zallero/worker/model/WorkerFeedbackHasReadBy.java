/*
 * A join row recording that a user read a worker feedback entry. Both links are lazy, with named
 * join columns. There are no setters, so the links are fixed at construction.
 */
package com.zallero.worker.model;

import com.zallero.account.model.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A user who has read a worker's feedback.
 */
@Entity
public class WorkerFeedbackHasReadBy {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "workerFeedback_id")
    private WorkerFeedback workerFeedback;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    /**
     * Needed by JPA to create instances when loading rows.
     */
    public WorkerFeedbackHasReadBy() {
    }

    /**
     * Neither argument is checked for null.
     */
    public WorkerFeedbackHasReadBy(WorkerFeedback workerFeedback, User user) {
        this.workerFeedback = workerFeedback;
        this.user = user;
    }

    public Long getId() {
        return id;
    }
}
