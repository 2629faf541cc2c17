/*
 * Pairs the existing and packaged structure infos of a data store with lists of missed and added
 * column names and a resolution, and reports the DATASTORE type. Either list holding a name makes
 * the conflict structural; with both empty it is a name-only clash. Equality and hashing cover
 * both infos, the resolution and both lists, so conflicts act as values in sets and maps.
 */
package com.zallero.requester.service.project.dto;

import com.zallero.requester.service.project.IPackageImportConflict;
import com.zallero.requester.service.project.PackageImportConflictType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Conflict between an existing and a packaged data store.
 *
 */
public class DataStoreConflict implements IPackageImportConflict<DataStoreStructureInfo> {

    /**
     * Maximum number of column names that getSampleColumnNames joins.
     */
    private static final int SAMPLE_COLUMNS_COUNT = 2;

    private static final String CONFLICT_TYPE_DESCRIPTION = "data store";

    private DataStoreStructureInfo existingObject;
    private DataStoreStructureInfo packagedObject;

    private PackageImportConflictResolution resolution;

    /**
     * The constructor replaces these initial lists with its arguments, so passing null leaves a
     * list null, and isStructureConflict, equals and hashCode then throw NullPointerException.
     */
    private List<String> missedColumnNames = new ArrayList<String>();
    private List<String> addedColumnNames = new ArrayList<String>();

    public DataStoreConflict(DataStoreStructureInfo existingObject, DataStoreStructureInfo packagedObject,
            List<String> missedColumnNames, List<String> addedColumnNames, PackageImportConflictResolution resolution) {
        this.existingObject = existingObject;
        this.packagedObject = packagedObject;
        this.missedColumnNames = missedColumnNames;
        this.addedColumnNames = addedColumnNames;
        this.resolution = resolution;
    }

    /**
     * Joins at most the first SAMPLE_COLUMNS_COUNT names with bare commas: [a, b, c] gives "a,b",
     * [a, b] gives "a,b" and [a] gives "a"; subList only views the input, which stays unchanged.
     */
    public String getSampleColumnNames(List<String> columns) {
        return columns.size() > SAMPLE_COLUMNS_COUNT ? StringUtils.join(
                columns.subList(0, SAMPLE_COLUMNS_COUNT), ',') : StringUtils
                .join(columns, ',');
    }

    /**
     * Returns the limit of 2 that getSampleColumnNames applies.
     */
    public int getSampleColumnsCountConst() {
        return SAMPLE_COLUMNS_COUNT;
    }

    /**
     * Example: missed [x] with added [] gives true; both lists empty gives false.
     */
    @Override
    public boolean isStructureConflict() {
        return !missedColumnNames.isEmpty() || !addedColumnNames.isEmpty();
    }

    @Override
    public String getConflictTypeDescription() {
        return CONFLICT_TYPE_DESCRIPTION;
    }

    public List<String> getMissedColumnNames() {
        return missedColumnNames;
    }

    public void setMissedColumnNames(List<String> missedColumnNames) {
        this.missedColumnNames = missedColumnNames;
    }

    public List<String> getAddedColumnNames() {
        return addedColumnNames;
    }

    public void setAddedColumnNames(List<String> addedColumnNames) {
        this.addedColumnNames = addedColumnNames;
    }

    @Override
    public PackageImportConflictResolution getResolution() {
        return resolution;
    }

    @Override
    public void setResolution(PackageImportConflictResolution resolution) {
        this.resolution = resolution;
    }

    @Override
    public PackageImportConflictType getPackageImportConflictType() {
        return PackageImportConflictType.DATASTORE;
    }

    @Override
    public DataStoreStructureInfo getExistingObject() {
        return existingObject;
    }

    @Override
    public void setExistingObject(DataStoreStructureInfo existingObject) {
        this.existingObject = existingObject;
    }

    @Override
    public DataStoreStructureInfo getPackagedObject() {
        return packagedObject;
    }

    @Override
    public void setPackagedObject(DataStoreStructureInfo packagedObject) {
        this.packagedObject = packagedObject;
    }

    @Override
    public String toString() {
        // Reads only the existing store's name, so a null existingObject throws here.
        return "DataStoreConflict [dataStoreName=" + existingObject.getName() + ", resolution=" + resolution + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataStoreConflict that = (DataStoreConflict) o;

        // Resolution is compared by reference; the column lists compare element by element in
        // order, so the same names in another order make two conflicts unequal.
        if (!existingObject.equals(that.existingObject)) return false;
        if (!packagedObject.equals(that.packagedObject)) return false;
        if (resolution != that.resolution) return false;
        if (!missedColumnNames.equals(that.missedColumnNames)) return false;
        return addedColumnNames.equals(that.addedColumnNames);

    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals using the multiply-by-31 pattern; only
        // resolution is null-guarded and contributes 0 when absent.
        int result = existingObject.hashCode();
        result = 31 * result + packagedObject.hashCode();
        result = 31 * result + (resolution != null ? resolution.hashCode() : 0);
        result = 31 * result + missedColumnNames.hashCode();
        result = 31 * result + addedColumnNames.hashCode();
        return result;
    }
}
