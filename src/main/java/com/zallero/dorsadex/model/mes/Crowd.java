/*
 * JPA entity for a crowd. It holds a name, an owning license, daily hour limits, working hours and
 * notification emails as text, an agreement id, an optional lazily loaded qualification preset,
 * its own qualification requirements and a soft-delete flag. Identity is the database id alone:
 * equals and hashCode compare only ids. Workforce depends on this when it collects crowds into
 * LinkedHashSets, so the same row reached through several workforce rows appears once.
 */
package com.zallero.dorsadex.model.mes;

import com.zallero.account.model.License;
import com.zallero.requester.model.QualificationPreset;
import com.zallero.requester.model.QualificationRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * A group of workers reached through one license, with its working hours and workload limits.
 */
@Entity
public class Crowd {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * A many-to-one link with the default eager fetch, so the license loads with the crowd.
     */
    @ManyToOne
    private License license;

    private Integer minCommitmentHoursPerDay;

    private Integer maxHoursPerDay;

    private String workingHours;

    private String notificationEmails;

    private Long agreementId;

    @ManyToOne(fetch = FetchType.LAZY)
    private QualificationPreset qualificationPreset;

    /**
     * With cascade ALL, requirements are persisted, merged and removed along with the crowd. They
     * are linked through the named join table, not through a column in the requirement table.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinTable(name = "Crowd_QualificationRequirement")
    private List<QualificationRequirement> qualificationRequirements = new ArrayList<>();

    /**
     * Only a flag; nothing in these files filters on it, and Workforce.getCrowds returns deleted
     * crowds as well.
     */
    private boolean deleted;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    public Integer getMinCommitmentHoursPerDay() {
        return minCommitmentHoursPerDay;
    }

    public void setMinCommitmentHoursPerDay(Integer minCommitmentHoursPerDay) {
        this.minCommitmentHoursPerDay = minCommitmentHoursPerDay;
    }

    public Integer getMaxHoursPerDay() {
        return maxHoursPerDay;
    }

    public void setMaxHoursPerDay(Integer maxHoursPerDay) {
        this.maxHoursPerDay = maxHoursPerDay;
    }

    public String getWorkingHours() {
        return workingHours;
    }

    public void setWorkingHours(String workingHours) {
        this.workingHours = workingHours;
    }

    public String getNotificationEmails() {
        return notificationEmails;
    }

    public void setNotificationEmails(String notificationEmails) {
        this.notificationEmails = notificationEmails;
    }

    public Long getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(Long agreementId) {
        this.agreementId = agreementId;
    }

    public QualificationPreset getQualificationPreset() {
        return qualificationPreset;
    }

    public void setQualificationPreset(QualificationPreset qualificationPreset) {
        this.qualificationPreset = qualificationPreset;
    }

    public List<QualificationRequirement> getQualificationRequirements() {
        // Returns the live list, so callers change the crowd's requirements by changing this list.
        return qualificationRequirements;
    }

    public void setQualificationRequirements(List<QualificationRequirement> qualificationRequirements) {
        this.qualificationRequirements = qualificationRequirements;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * One crowd is one row: the distribution indexes and compares crowds loaded in different sessions.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved crowd (null id) equals only itself, so two distinct new crowds never match.
        // Two instances of the row with id 7, loaded in different sessions, are equal.
        return o instanceof Crowd && getId() != null && getId().equals(((Crowd) o).getId());
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, and the hash changes once the id is assigned. A crowd should
        // therefore enter hash-based collections only after it is persisted, or lookups for it
        // will miss.
        return Objects.hashCode(getId());
    }
}
