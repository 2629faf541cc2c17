/*
 * Exposes the SQC application URL read from sqc.application.url, whose placeholder has no default.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SQCProperties {

    public static final String SQC_URL = "sqc.application.url";

    @Value("${sqc.application.url}")
    private String sqcUrl;

    public String getSqcUrl() {
        return sqcUrl;
    }
}
