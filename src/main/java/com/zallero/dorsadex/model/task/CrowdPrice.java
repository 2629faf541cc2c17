/*
 * Embeddable value pairing a crowd id with a price; both are nullable and stored in the columns of
 * whichever entity embeds it. It points to the crowd by id only, not by an entity link.
 */
package com.zallero.dorsadex.model.task;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * The reward paid per assignment to one crowd.
 */
@Embeddable
public class CrowdPrice implements Serializable {

    /**
     * Fixed, so serialized instances stay readable as long as the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long crowdId;

    private Double price;

    public Long getCrowdId() {
        return crowdId;
    }

    public void setCrowdId(Long crowdId) {
        this.crowdId = crowdId;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    /**
     * JPA needs this no-argument constructor to build embeddables.
     */
    public CrowdPrice() {
    }

    public CrowdPrice(Long crowdId, Double price) {
        this.crowdId = crowdId;
        this.price = price;
    }
}
