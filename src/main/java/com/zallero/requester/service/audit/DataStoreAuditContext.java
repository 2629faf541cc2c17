/*
 * Carries the user name and optional free-text comment that go with a data store change for
 * auditing. The user name is fixed at construction, while the comment can also be set later. The
 * three constants give default user names for REST, automation and system callers.
 */
package com.zallero.requester.service.audit;

/**
 * Data store modifier context info
 */
public class DataStoreAuditContext {
    public static final String DEFAULT_REST_SERVICE_USER = "REST user";
    public static final String DEFAULT_AUTOMATION_USER = "Automation Service";
    public static final String DEFAULT_SYSTEM_USER = "System";

    /**
     * Set only by the constructors and has no setter, so it stays fixed.
     */
    private String userName;

    private String comment;

    public DataStoreAuditContext(final String userName) {
        this.userName = userName;
    }

    public DataStoreAuditContext(final String userName, final String comment) {
        this(userName);
        this.comment = comment;
    }

    public String getUserName() {
        return userName;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public String toString() {
        return "DataStoreAuditContext [userName=" + userName + ", comment=" + comment + "]";
    }
}
