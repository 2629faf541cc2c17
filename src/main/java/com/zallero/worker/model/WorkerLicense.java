/*
 * Links a worker to a license with the environment the link applies to. The worker and license are
 * loaded lazily. isFromEnv decides whether the link counts for a requested environment.
 */
package com.zallero.worker.model;

import com.zallero.account.model.License;
import com.zallero.worker.model.enums.WorkerEnvironmentEnum;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A license a worker was seen through, and in which environment.
 */
@Entity
public class WorkerLicense {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    private Worker worker;

    @ManyToOne(fetch = FetchType.LAZY)
    private License license;

    /**
     * Stored as the constant's name, so renaming a constant breaks existing rows, while reordering
     * constants does not.
     */
    @Enumerated(EnumType.STRING)
    private WorkerEnvironmentEnum environment;

    public Worker getWorker() {
        return worker;
    }

    public void setWorker(Worker worker) {
        this.worker = worker;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    public WorkerEnvironmentEnum getEnvironment() {
        return environment;
    }

    public void setEnvironment(WorkerEnvironmentEnum environment) {
        this.environment = environment;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * BOTH matches either request. Otherwise the stored value must equal the requested one:
     * SANDBOX with sandbox=true gives true, and with false gives false. A null environment never
     * matches.
     */
    public boolean isFromEnv(boolean sandbox) {
        return environment == WorkerEnvironmentEnum.BOTH
                || environment == (sandbox ? WorkerEnvironmentEnum.SANDBOX : WorkerEnvironmentEnum.PRODUCTION);
    }
}
