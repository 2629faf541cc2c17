/*
 * JPA entity recording one HIT type id with its assignment duration, price, the crowd it was made
 * for (loaded lazily) and two flags, actual and rework. It has only accessors and no logic.
 */
package com.zallero.dorsadex.model.mes;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A HIT type a run registered at a marketplace for a crowd, with the assignment duration in
 * milliseconds and the price; a run keeps only the actual ones.
 */
@Entity
public class RunHitType {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String hitTypeId;

    /**
     * A primitive, so an unset duration reads as 0 rather than null.
     */
    private long assignmentDuration;

    /**
     * Both flags are primitives that default to false, so a new instance is neither actual nor
     * rework until they are set.
     */
    private boolean actual;

    private boolean rework;

    /**
     * Loaded lazily, so reading the crowd needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Crowd crowd;

    /**
     * Nullable, unlike the duration, so a missing price comes back as null and must be checked
     * before unboxing.
     */
    private Double price;

    public String getHitTypeId() {
        return hitTypeId;
    }

    public void setHitTypeId(String hitTypeId) {
        this.hitTypeId = hitTypeId;
    }

    public long getAssignmentDuration() {
        return assignmentDuration;
    }

    public void setAssignmentDuration(long assignmentDuration) {
        this.assignmentDuration = assignmentDuration;
    }

    public boolean isActual() {
        return actual;
    }

    public void setActual(boolean actual) {
        this.actual = actual;
    }

    public boolean isRework() {
        return rework;
    }

    public void setRework(boolean rework) {
        this.rework = rework;
    }

    public Crowd getCrowd() {
        return crowd;
    }

    public void setCrowd(Crowd crowd) {
        this.crowd = crowd;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
