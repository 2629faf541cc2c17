/*
 * Immutable record of one task event, with every field a string: version, event type and time, HIT
 * type and HIT ids, assignment and worker ids. Instances come only from the nested Builder,
 * reached through newBuilder, which gathers fields one call at a time and copies them into a new
 * object on build. There are no setters, so values are fixed once constructed.
 */
package com.zallero.requester.service.task.model;

public class TaskNotificationEventDTO {

    private String version;
    private String eventType;
    private String eventTime;
    private String hitTypeId;
    private String hitId;
    private String assignmentId;
    private String workerId;

    /**
     * Copies each builder field, so later changes to the builder do not reach this instance.
     */
    private TaskNotificationEventDTO(Builder builder) {
        this.version = builder.version;
        this.eventType = builder.eventType;
        this.eventTime = builder.eventTime;
        this.hitTypeId = builder.hitTypeId;
        this.hitId = builder.hitId;
        this.assignmentId = builder.assignmentId;
        this.workerId = builder.workerId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getVersion() {
        return this.version;
    }

    public String getEventType() {
        return this.eventType;
    }

    public String getEventTime() {
        return this.eventTime;
    }

    public String getHitTypeId() {
        return this.hitTypeId;
    }

    public String getHitId() {
        return this.hitId;
    }

    public String getAssignmentId() {
        return this.assignmentId;
    }

    public String getWorkerId() {
        return this.workerId;
    }

    public static final class Builder {
        private String version;
        private String eventType;
        private String eventTime;
        private String hitTypeId;
        private String hitId;
        private String assignmentId;
        private String workerId;

        /**
         * Private, so newBuilder is the only way to obtain a builder.
         */
        private Builder() {
        }

        /**
         * Each setter stores its value and returns the same builder for chaining; a field set
         * twice keeps the last value, and one never set stays null.
         */
        public Builder version(String val) {
            this.version = val;
            return this;
        }

        public Builder eventType(String val) {
            this.eventType = val;
            return this;
        }

        public Builder eventTime(String val) {
            this.eventTime = val;
            return this;
        }

        public Builder hitTypeId(String val) {
            this.hitTypeId = val;
            return this;
        }

        public Builder hitId(String val) {
            this.hitId = val;
            return this;
        }

        public Builder assignmentId(String val) {
            this.assignmentId = val;
            return this;
        }

        public Builder workerId(String val) {
            this.workerId = val;
            return this;
        }

        /**
         * Creates a fresh instance from the current values; the builder stays usable, so changing
         * only workerId and calling build again gives a second event sharing every other field.
         */
        public TaskNotificationEventDTO build() {
            return new TaskNotificationEventDTO(this);
        }
    }

    @Override
    public String toString() {
        // Prints every field in quotes, so an unset field shows as 'null'.
        return "{" +
                "version='" + version + '\'' +
                ", eventType='" + eventType + '\'' +
                ", eventTime='" + eventTime + '\'' +
                ", hitTypeId='" + hitTypeId + '\'' +
                ", hitId='" + hitId + '\'' +
                ", assignmentId='" + assignmentId + '\'' +
                ", workerId='" + workerId + '\'' +
                '}';
    }
}
