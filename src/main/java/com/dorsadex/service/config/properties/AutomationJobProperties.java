/*
 * Spring bean that exposes the back-off period read from configuration, falling back to 10000 when
 * the property is unset.
 */
package com.dorsadex.service.config.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AutomationJobProperties {

    @Value("${automation.record.delete.back.off.period:10000}")
    private Long backOffPeriod;

    public Long getBackOffPeriod() {
        return backOffPeriod;
    }
}
