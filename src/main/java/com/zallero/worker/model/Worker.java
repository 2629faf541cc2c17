/*
 * Maps a worker row with its marketplace id, names, address, country, profile and a blocked flag
 * per environment. It also holds two owned sets, worker licenses and worker qualifications, that
 * are saved, deleted and orphan-removed with it. Most methods are plain accessors; the rest read
 * those sets, so their answers follow the sets' iteration order and whatever is loaded at call
 * time. getLicenses feeds getActiveUniqueLicenses, getDefaultLicense and getEndpointDriverId, and
 * findWorkerLicense feeds isWorkerFromEnv.
 */
package com.zallero.worker.model;

import com.zallero.account.model.License;
import com.zallero.requester.model.Country;
import com.zallero.worker.model.enums.WorkerStatusEnum;
import com.zallero.worker.model.enums.WorkerType;
import com.zallero.worker.model.profile.WorkerProfile;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

/**
 * A person or bot that works on tasks, known by its id at the crowd marketplace.
 */
@Entity
public class Worker {

    /**
     * Filled by the database's identity column on insert; null for a worker not yet saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String uuid;

    /**
     * Unique column, so saving a second worker with the same marketplace id fails in the database.
     */
    @Column(unique = true)
    private String nativeWorkerId;

    private Date creationDate;

    @Enumerated(EnumType.STRING)
    private WorkerType workerType;

    @Enumerated(EnumType.STRING)
    private WorkerStatusEnum workerStatus;

    private Boolean outlierInd;

    /**
     * Transient: never stored, so a worker loaded from the database always has it false.
     */
    @Transient
    private boolean justCreated;

    private String nickname;

    private String firstName;

    private String lastName;

    private String ipAddr;

    /**
     * Lazy, so the country is fetched on first access, which needs an open persistence session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Country country;

    /**
     * CascadeType.ALL saves, merges and deletes the profile together with the worker.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private WorkerProfile profile;

    /**
     * Boxed and so nullable; getBlockedInd reads null as not blocked.
     */
    private Boolean blockedInSandbox;

    private Boolean blockedInProduction;

    /**
     * The worker field of WorkerLicense owns the link (mappedBy), so the join is written from that
     * side; orphanRemoval deletes a worker license row once it leaves this set and the session
     * flushes.
     */
    @OneToMany(mappedBy = "worker", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<WorkerLicense> workerLicenses = new HashSet<>();

    /**
     * Same ownership and orphan removal as workerLicenses, for qualifications.
     */
    @OneToMany(mappedBy = "worker", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<WorkerQualification> workerQualifications = new HashSet<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNativeWorkerId() {
        return nativeWorkerId;
    }

    public void setNativeWorkerId(String nativeWorkerId) {
        this.nativeWorkerId = nativeWorkerId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public WorkerType getWorkerType() {
        return workerType;
    }

    public void setWorkerType(WorkerType workerType) {
        this.workerType = workerType;
    }

    public WorkerStatusEnum getWorkerStatus() {
        return workerStatus;
    }

    public void setWorkerStatus(WorkerStatusEnum workerStatus) {
        this.workerStatus = workerStatus;
    }

    public Boolean getOutlierInd() {
        return outlierInd;
    }

    public void setOutlierInd(Boolean outlierInd) {
        this.outlierInd = outlierInd;
    }

    public boolean isJustCreated() {
        return justCreated;
    }

    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public WorkerProfile getProfile() {
        return profile;
    }

    public void setProfile(WorkerProfile profile) {
        this.profile = profile;
    }

    public Boolean getBlockedInSandbox() {
        return blockedInSandbox;
    }

    public void setBlockedInSandbox(Boolean blockedInSandbox) {
        this.blockedInSandbox = blockedInSandbox;
    }

    public Boolean getBlockedInProduction() {
        return blockedInProduction;
    }

    public void setBlockedInProduction(Boolean blockedInProduction) {
        this.blockedInProduction = blockedInProduction;
    }

    public Set<WorkerLicense> getWorkerLicenses() {
        return workerLicenses;
    }

    public void setWorkerLicenses(Set<WorkerLicense> workerLicenses) {
        this.workerLicenses = workerLicenses;
    }

    public Set<WorkerQualification> getWorkerQualifications() {
        return workerQualifications;
    }

    public void setWorkerQualifications(Set<WorkerQualification> workerQualifications) {
        this.workerQualifications = workerQualifications;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Picks the flag for the environment and counts null as false: sandbox true with
     * blockedInSandbox null returns false.
     */
    public boolean getBlockedInd(boolean sandbox) {
        return Boolean.TRUE.equals(sandbox ? blockedInSandbox : blockedInProduction);
    }

    /**
     * Writes only the flag of the chosen environment; the other is left as it was.
     */
    public void setBlockedInd(boolean blocked, boolean sandbox) {
        if (sandbox) {
            blockedInSandbox = blocked;
        } else {
            blockedInProduction = blocked;
        }
    }

    /**
     * @return the nickname, else the full name, else the marketplace id
     */
    public String getDisplayName() {
        // A nickname of only spaces is skipped, but a nickname that is used is returned untrimmed.
        if (nickname != null && !nickname.trim().isEmpty()) {
            return nickname;
        }
        // First and last names are trimmed and joined by one space, so " Ann " with no last name
        // gives "Ann"; when both are blank, the marketplace id is returned, which may itself be
        // null.
        StringBuilder name = new StringBuilder();
        if (firstName != null && !firstName.trim().isEmpty()) {
            name.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName.trim());
        }
        return name.length() > 0 ? name.toString() : nativeWorkerId;
    }

    /**
     * @return the licenses the worker was seen through
     */
    public Set<License> getLicenses() {
        // LinkedHashSet keeps the order in which workerLicenses yields its entries, drops null
        // licenses and keeps each license once by its equals; with the default HashSet, that order
        // is not the order of adding.
        Set<License> licenses = new LinkedHashSet<>();
        for (WorkerLicense workerLicense : workerLicenses) {
            if (workerLicense.getLicense() != null) {
                licenses.add(workerLicense.getLicense());
            }
        }
        return licenses;
    }

    /**
     * @return the active licenses of the worker, each once
     */
    public Set<License> getActiveUniqueLicenses() {
        // Filters getLicenses in its order, so "first" in getDefaultLicense means first in that
        // iteration.
        Set<License> licenses = new LinkedHashSet<>();
        for (License license : getLicenses()) {
            if (license.isActive()) {
                licenses.add(license);
            }
        }
        return licenses;
    }

    /**
     * @return the first active license of the worker, else the first license, else null
     */
    public License getDefaultLicense() {
        // Falls back to any license only when none is active; a worker with no licenses gets null.
        Set<License> active = getActiveUniqueLicenses();
        if (!active.isEmpty()) {
            return active.iterator().next();
        }
        Set<License> licenses = getLicenses();
        return licenses.isEmpty() ? null : licenses.iterator().next();
    }

    /**
     * @return the driver of the worker's licenses, or null when the worker has none
     */
    public String getEndpointDriverId() {
        // Returns the driver id of the first license, in getLicenses order, whose endpoint config
        // has one; licenses without a config or driver are passed over.
        for (License license : getLicenses()) {
            if (license.getEndpointConfig() != null && license.getEndpointConfig().getDriverId() != null) {
                return license.getEndpointConfig().getDriverId();
            }
        }
        return null;
    }

    public WorkerLicense findWorkerLicense(License license) {
        if (license == null) {
            return null;
        }
        for (WorkerLicense workerLicense : workerLicenses) {
            License own = workerLicense.getLicense();
            // Matches the same instance, or equal non-null ids: two different objects that both
            // have id 5 match, while two unsaved licenses with null ids match only if they are the
            // same object.
            if (own != null && (own == license || (own.getId() != null && Objects.equals(own.getId(), license.getId())))) {
                return workerLicense;
            }
        }
        return null;
    }

    /**
     * Sets this worker on the worker license and adds it to the worker's licenses.
     */
    public void addWorkerLicenseAndLink(WorkerLicense workerLicense) {
        // The back reference is set before adding because the worker license side owns the
        // mapping; without it the link column would not be stored.
        workerLicense.setWorker(this);
        workerLicenses.add(workerLicense);
    }

    /**
     * @return whether the worker was seen through the license in that environment
     */
    public boolean isWorkerFromEnv(boolean sandbox, License license) {
        // False for a null license as well as for a license the worker has no entry for.
        WorkerLicense workerLicense = findWorkerLicense(license);
        return workerLicense != null && workerLicense.isFromEnv(sandbox);
    }

    public boolean isWorkerFromSandbox() {
        // True when any worker license is from the sandbox; an empty set gives false.
        // isWorkerFromProduction below does the same for production.
        for (WorkerLicense workerLicense : workerLicenses) {
            if (workerLicense.isFromEnv(true)) {
                return true;
            }
        }
        return false;
    }

    public boolean isWorkerFromProduction() {
        for (WorkerLicense workerLicense : workerLicenses) {
            if (workerLicense.isFromEnv(false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the worker's qualification of that endpoint type id, or null
     */
    public WorkerQualification getWorkerQualificationByTypeId(String qualificationTypeId) {
        // Returns the first match in set iteration order; a null type id returns null before the
        // loop.
        if (qualificationTypeId == null) {
            return null;
        }
        for (WorkerQualification workerQualification : workerQualifications) {
            if (qualificationTypeId.equals(workerQualification.getQualificationTypeId())) {
                return workerQualification;
            }
        }
        return null;
    }

    /**
     * @return the worker's copy of an internal qualification in the environment, or null
     */
    public WorkerQualification getPrivateQualification(boolean sandbox, Long qualificationId) {
        for (WorkerQualification workerQualification : workerQualifications) {
            // All three must hold: a linked qualification, equal ids by Objects.equals (so a null
            // qualificationId matches a qualification with a null id), and a sandbox flag equal to
            // the argument; a null sandbox flag matches neither environment.
            if (workerQualification.getQualification() != null
                    && Objects.equals(workerQualification.getQualification().getId(), qualificationId)
                    && Boolean.valueOf(sandbox).equals(workerQualification.getSandboxInd())) {
                return workerQualification;
            }
        }
        return null;
    }
}
