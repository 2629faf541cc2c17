package com.dorsadex.service.automation.usecase.set;

import java.io.File;

/**
 * The training sets for the cognitive use cases, each created as a training set data store: the data store name and the CSV file, relative to the use case folder.
 */
public enum AutomationTrainingSetEnum {

    /**
     * Locations start with a separator and are appended to the use case folder, e.g.
     * /set/training/ie.csv on Unix.
     */
    IE("IE Training Set", File.separator + "set" + File.separator + "training" + File.separator + "ie.csv"),
    CLASSIFICATION("Classification Training Set", File.separator + "set" + File.separator + "training" + File.separator + "classification.csv");

    /**
     * The CSV file names match those of InputDataSetEnum; only the folder differs.
     */
    private final String name;

    private final String location;

    AutomationTrainingSetEnum(String name, String location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }
}
