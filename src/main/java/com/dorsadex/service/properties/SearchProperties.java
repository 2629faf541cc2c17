/*
 * Supplies search tuning values from placeholders with no defaults: a thread count for loading
 * objects and two skipped-class settings returned as raw, unsplit strings.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SearchProperties {

    /**
     * Spring converts the property text to int, so non-numeric text fails injection.
     */
    @Value("${numberOfLoadObjectThreads}")
    private int numberOfLoadObjectThreads;
    @Value("${autoIndexSkippedClasses}")
    private String autoIndexSkippedClasses;
    @Value("${searchSkippedClasses}")
    private String searchSkippedClasses;

    public int getNumberOfLoadObjectThreads() {
        return numberOfLoadObjectThreads;
    }

    public String getAutoIndexSkippedClasses() {
        return autoIndexSkippedClasses;
    }

    public String getSearchSkippedClasses() {
        return searchSkippedClasses;
    }
}
