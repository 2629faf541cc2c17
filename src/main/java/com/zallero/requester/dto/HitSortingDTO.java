/*
 * Bundles the values of one hit that sorting code compares, filled through setters. Times, sort
 * index, due date and priority are boxed or object types and stay null until set. Run-level values
 * sit in an open map, and input data sits in a map of strings.
 */
package com.zallero.requester.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The values of a hit that a sorting script can compare: times, assignments, priority, run attributes and input data.
 */
public class HitSortingDTO {

    private Long hitId;
    /**
     * assignments is a primitive int, so it reads 0 when unset, while the boxed fields here read
     * null; comparison code sees null for them.
     */
    private int assignments;
    private Date creationTime;
    private Date expirationTime;
    private Integer sortIndex;
    private Date dueDate;
    /**
     * priority is a Byte, so it holds values from -128 to 127 or null.
     */
    private Byte priority;
    /**
     * This map starts empty so callers can add attributes through the getter at once. HashMap
     * gives no iteration order, and the setter replaces the map with whatever it is given,
     * including null.
     */
    private Map<String, Object> customAttributes = new HashMap<>();
    /**
     * inputData has no default, so getInputData returns null until a map is set.
     */
    private Map<String, String> inputData;

    public Long getHitId() {
        return hitId;
    }

    public void setHitId(Long hitId) {
        this.hitId = hitId;
    }

    public int getAssignments() {
        return assignments;
    }

    public void setAssignments(int assignments) {
        this.assignments = assignments;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Byte getPriority() {
        return priority;
    }

    public void setPriority(Byte priority) {
        this.priority = priority;
    }

    public Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(Map<String, Object> customAttributes) {
        this.customAttributes = customAttributes;
    }

    public Map<String, String> getInputData() {
        return inputData;
    }

    public void setInputData(Map<String, String> inputData) {
        this.inputData = inputData;
    }
}
