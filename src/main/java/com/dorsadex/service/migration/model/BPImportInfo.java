/*
 * Mutable holder for the package file and data file strings of one import entry; both start null
 * and change only through the setters.
 */
package com.dorsadex.service.migration.model;

public class BPImportInfo {

    private String packageFile;
    private String dataFile;

    public String getPackageFile() {
        return packageFile;
    }

    public void setPackageFile(String packageFile) {
        this.packageFile = packageFile;
    }

    public String getDataFile() {
        return dataFile;
    }

    public void setDataFile(String dataFile) {
        this.dataFile = dataFile;
    }
}
