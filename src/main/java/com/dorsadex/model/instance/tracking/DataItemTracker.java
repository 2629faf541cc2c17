package com.dorsadex.model.instance.tracking;

import com.zallero.requester.model.Run;

import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Follows the data items that descend from one item through the steps of a root run.
 */
@Entity
public class DataItemTracker {

    /**
     * Null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy, so getRootRun may give an unloaded proxy. Reading its fields needs an open persistence
     * context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Run rootRun;

    public Run getRootRun() {
        return rootRun;
    }

    public void setRootRun(Run rootRun) {
        this.rootRun = rootRun;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
