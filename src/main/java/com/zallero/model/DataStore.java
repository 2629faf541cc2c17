package com.zallero.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * The stored bytes of a file, with a short note of what they are.
 */
@Entity
public class DataStore implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A MySQL LONGBLOB holds up to 4 GiB, well past a plain BLOB's 64 KiB.
     */
    @Lob
    @Column(columnDefinition = "LONGBLOB")
    private byte[] value;

    private String description;

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return a new, unsaved data store with a copy of the bytes
     */
    @Override
    public DataStore clone() {
        // The id stays null, so saving the copy inserts a new row instead of overwriting this one.
        DataStore copy = new DataStore();
        copy.setValue(value == null ? null : value.clone());
        copy.setDescription(description);
        return copy;
    }
}
