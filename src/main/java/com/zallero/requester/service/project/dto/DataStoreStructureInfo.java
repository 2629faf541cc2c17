/*
 * Holds the shape of a data store in a conflict: a nullable id, a row count, a name and column
 * names, each changeable through a setter. Equality and hash use all four fields, so two infos
 * with the same id but different row counts or columns are unequal.
 */
package com.zallero.requester.service.project.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.zallero.requester.service.project.IConflictInfo;

/**
 * The structure of a data store taking part in an import conflict: id, name, row count and column names.
 */
public class DataStoreStructureInfo implements IConflictInfo {

    private Long id;
    private int rowCount;
    private String name;
    /**
     * Starts empty, but the constructor replaces it with its argument, which is stored uncopied
     * and may be null, so later changes to the caller's list show here.
     */
    private List<String> columnNames = new ArrayList<String>();

    public DataStoreStructureInfo(Long id, int rowCount, String name, List<String> columnNames) {
        this.id = id;
        this.rowCount = rowCount;
        this.name = name;
        this.columnNames = columnNames;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DataStoreStructureInfo that = (DataStoreStructureInfo) o;
        // Column order matters: [a, b] and [b, a] are unequal, because List equality compares
        // element by element in order.
        return rowCount == that.rowCount && Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(columnNames, that.columnNames);
    }

    @Override
    public int hashCode() {
        // All fields are mutable, so changing one after the object is put in a hash set or used as
        // a map key changes its hash and it can no longer be found there.
        return Objects.hash(id, rowCount, name, columnNames);
    }

    @Override
    public String toString() {
        return "DataStoreStructureInfo [id=" + id + ", name=" + name + ", rowCount=" + rowCount + ", columnNames="
                + columnNames + "]";
    }
}
