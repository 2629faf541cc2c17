/*
 * Holds a worker's named profile values as an element collection in the WorkerProfile_values
 * table. The key goes in the name column and the value in a value column of length 2048. fill
 * replaces the whole content with another profile's values, in place.
 */
package com.zallero.worker.model.profile;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;

/**
 * The profile values a crowd marketplace gives for a worker, by name (such as FirstName).
 */
@Entity
public class WorkerProfile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ElementCollection
    @CollectionTable(name = "WorkerProfile_values")
    @MapKeyColumn(name = "name")
    @Column(name = "value", length = 2048)
    private Map<String, String> map = new HashMap<>();

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Replaces the values with those of the other profile.
     */
    public void fill(WorkerProfile other) {
        // The setter can leave the map null, so it is recreated before use.
        if (map == null) {
            map = new HashMap<>();
        }
        // Clearing first drops keys the other profile lacks. Changing the existing map in place
        // keeps the collection instance the persistence provider tracks. A null other profile, or
        // one with a null map, leaves this map empty.
        map.clear();
        if (other != null && other.getMap() != null) {
            map.putAll(other.getMap());
        }
    }
}
