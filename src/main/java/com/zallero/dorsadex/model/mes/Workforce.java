/*
 * JPA entity for a named workforce with a uuid, an idle time, two integer thresholds, a
 * distribution rule and a set of WorkforceData rows, each tying one crowd to it. The crowd and
 * license views are recomputed from that set on every call. getCrowds walks the rows and removes
 * duplicate crowds through Crowd's id-based equals. getLicenses, getLicenseUUIDs and both lookups
 * build on getCrowds. Row priority plays no part in any of these, so list order follows the set's
 * iteration order.
 */
package com.zallero.dorsadex.model.mes;

import com.zallero.account.model.License;
import com.zallero.requester.model.BusinessRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * The crowds a task is distributed to, with the rule and thresholds of the distribution.
 */
@Entity
public class Workforce {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String uuid;

    private String name;

    private Long idleTime;

    /**
     * Both thresholds are primitives and read as 0 when never set.
     */
    private int speedCalculationThreshold;

    private int averageDurationThreshold;

    @ManyToOne
    private BusinessRule distributionRule;

    /**
     * WorkforceData.workforce owns this mapping, so a row added here is linked only if
     * setWorkforce is also called on it. Cascade ALL saves and removes the rows with the
     * workforce.
     */
    @OneToMany(mappedBy = "workforce", cascade = CascadeType.ALL)
    private Set<WorkforceData> data = new HashSet<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(Long idleTime) {
        this.idleTime = idleTime;
    }

    public int getSpeedCalculationThreshold() {
        return speedCalculationThreshold;
    }

    public void setSpeedCalculationThreshold(int speedCalculationThreshold) {
        this.speedCalculationThreshold = speedCalculationThreshold;
    }

    public int getAverageDurationThreshold() {
        return averageDurationThreshold;
    }

    public void setAverageDurationThreshold(int averageDurationThreshold) {
        this.averageDurationThreshold = averageDurationThreshold;
    }

    public BusinessRule getDistributionRule() {
        return distributionRule;
    }

    public void setDistributionRule(BusinessRule distributionRule) {
        this.distributionRule = distributionRule;
    }

    public Set<WorkforceData> getData() {
        return data;
    }

    public void setData(Set<WorkforceData> data) {
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the crowds of the workforce, each once
     */
    public List<Crowd> getCrowds() {
        // LinkedHashSet keeps first-seen order and drops repeats. Two rows pointing at the crowd
        // with id 3 yield one entry. Disabled rows and deleted crowds are both included.
        Set<Crowd> crowds = new LinkedHashSet<>();
        // A null set, which the setter allows, gives an empty list instead of an exception.
        if (data != null) {
            for (WorkforceData wd : data) {
                if (wd.getCrowd() != null) {
                    crowds.add(wd.getCrowd());
                }
            }
        }
        return new ArrayList<>(crowds);
    }

    /**
     * @return the crowds not switched off in the workforce
     */
    public List<Crowd> getEnabledCrowds() {
        Set<Crowd> crowds = new LinkedHashSet<>();
        if (data != null) {
            for (WorkforceData wd : data) {
                // Filters on the per-row flag, not on Crowd.deleted. If one row for crowd 3 is
                // disabled and another is not, the enabled row still adds it.
                if (!wd.isDisabled() && wd.getCrowd() != null) {
                    crowds.add(wd.getCrowd());
                }
            }
        }
        return new ArrayList<>(crowds);
    }

    public List<License> getLicenses() {
        // Crowds without a license are skipped, and repeated licenses are merged by License's own
        // equals.
        Set<License> licenses = new LinkedHashSet<>();
        for (Crowd crowd : getCrowds()) {
            if (crowd.getLicense() != null) {
                licenses.add(crowd.getLicense());
            }
        }
        return new ArrayList<>(licenses);
    }

    public List<String> getLicenseUUIDs() {
        Set<String> uuids = new LinkedHashSet<>();
        for (License license : getLicenses()) {
            // Licenses sharing a uuid collapse into one entry here.
            uuids.add(license.getUuid());
        }
        return new ArrayList<>(uuids);
    }

    /**
     * @return the crowd of the workforce with that id, or null
     */
    public Crowd getCrowdById(Long crowdId) {
        for (Crowd crowd : getCrowds()) {
            // Searches disabled rows too. A null id matches nothing and returns null after the
            // loop.
            if (crowdId != null && crowdId.equals(crowd.getId())) {
                return crowd;
            }
        }
        return null;
    }

    /**
     * @return the first crowd working through the license, or null
     */
    public Crowd getCrowdByLicenseUUID(String licenseUUID) {
        for (Crowd crowd : getCrowds()) {
            // When several crowds share the license, the winner depends on the set's iteration
            // order, not on priority.
            if (crowd.getLicense() != null && licenseUUID != null && licenseUUID.equals(crowd.getLicense().getUuid())) {
                return crowd;
            }
        }
        return null;
    }
}
