package com.dorsadex.service.automation.usecase.set;

import java.io.File;

/**
 * The sample input data for the cognitive use cases, each created as a common data store: the data store name and the CSV file, relative to the use case folder.
 */
public enum InputDataSetEnum {

    /**
     * Locations start with a separator and are appended to the use case folder, e.g.
     * /set/input/classification.csv on Unix.
     */
    IE("IE Input Data", File.separator + "set" + File.separator + "input" + File.separator + "ie.csv"),
    CLASSIFICATION("Classification Input Data", File.separator + "set" + File.separator + "input" + File.separator + "classification.csv");

    /**
     * The file names match those of the training sets; the set/input folder tells them apart.
     */
    private final String name;

    private final String location;

    InputDataSetEnum(String name, String location) {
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
