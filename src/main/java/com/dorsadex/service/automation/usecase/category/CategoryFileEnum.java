package com.dorsadex.service.automation.usecase.category;

import java.io.File;

/**
 * The work categories shipped in the use case package: the name they are stored under and their
 * file, relative to the use case folder.
 */
public enum CategoryFileEnum {

    /**
     * The location starts with a separator so it can be appended to the folder path as is, e.g.
     * /category/category.json on Unix.
     */
    USE_CASE_CATEGORY("Cognitive Use Cases", File.separator + "category" + File.separator + "category.json");

    private final String name;

    private final String location;

    CategoryFileEnum(String name, String location) {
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
