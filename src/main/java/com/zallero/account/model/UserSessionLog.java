/*
 * Persists one session record linked lazily to its user and keyed by the session id text. All
 * fields are set by callers; nothing here derives time from the two dates or keeps them in line.
 */
package com.zallero.account.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * One web session of a user: when it started and ended, and its length in seconds.
 */
@Entity
public class UserSessionLog {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy, since a user has many logs; the user is loaded on access within an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private User user;

    private String sessionId;

    private Date startDate;

    private Date endDate;

    /**
     * Kept separately from startDate and endDate, so a caller that changes the dates must set this
     * too.
     */
    private Long time;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
