/*
 * JPA entity joining one Workforce to one Crowd with a nullable priority and a disabled flag that
 * defaults to false. This side owns the association, because Workforce.data is mapped by the
 * workforce field here. Setting the workforce on this row is therefore what stores the link.
 */
package com.zallero.dorsadex.model.mes;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A crowd's place in a workforce: its priority and whether it is switched off there.
 */
@Entity
public class WorkforceData {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Loaded lazily; the crowd below uses the default eager fetch and arrives with the row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Workforce workforce;

    @ManyToOne
    private Crowd crowd;

    /**
     * Nullable, and none of the Workforce methods shown here read it.
     */
    private Integer priority;

    private boolean disabled;

    /**
     * Excluded from JAXB XML, so marshalling a workforce does not loop back from each row to the
     * workforce.
     */
    @XmlTransient
    public Workforce getWorkforce() {
        return workforce;
    }

    public void setWorkforce(Workforce workforce) {
        this.workforce = workforce;
    }

    public Crowd getCrowd() {
        return crowd;
    }

    public void setCrowd(Crowd crowd) {
        this.crowd = crowd;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
