/*
 * JPA entity of an account: a database-generated id, a uuid, two key strings, a lazily fetched
 * default license and the users mapped back to it, all reached through plain getters and setters.
 */
package com.zallero.account.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class Account {

    /**
     * Assigned by the identity column on insert, so it is null until the account is first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String uuid;

    private String crowdControlAccessKey;

    private String crowdControlSecretKey;

    /**
     * Fetched on first access, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private License defaultLicense;

    /**
     * The user side owns the link, so only setting a user's account changes what is stored; this
     * set just reflects it.
     */
    @OneToMany(mappedBy = "account")
    private Set<User> users = new HashSet<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCrowdControlAccessKey() {
        return crowdControlAccessKey;
    }

    public void setCrowdControlAccessKey(String crowdControlAccessKey) {
        this.crowdControlAccessKey = crowdControlAccessKey;
    }

    public String getCrowdControlSecretKey() {
        return crowdControlSecretKey;
    }

    public void setCrowdControlSecretKey(String crowdControlSecretKey) {
        this.crowdControlSecretKey = crowdControlSecretKey;
    }

    public License getDefaultLicense() {
        return defaultLicense;
    }

    public void setDefaultLicense(License defaultLicense) {
        this.defaultLicense = defaultLicense;
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
