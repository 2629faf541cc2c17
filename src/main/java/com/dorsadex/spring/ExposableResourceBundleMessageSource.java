/*
 * Spring message source that can also list every message key known for a locale, read from the
 * merged properties the parent class builds from its basenames.
 */
package com.dorsadex.spring;

import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Extension of {@link org.springframework.context.support.ReloadableResourceBundleMessageSource} to allow access to all known message keys for a certain locale.
 */
public class ExposableResourceBundleMessageSource extends ReloadableResourceBundleMessageSource {

    /**
     * Keys come out in the order propertyNames enumerates them, including any default properties.
     * The LinkedHashSet keeps that order and drops repeats.
     */
    public Set<String> getAllMessageKeys(Locale locale) {
        Set<String> keys = new LinkedHashSet<>();
        PropertiesHolder mergedProperties = super.getMergedProperties(locale);
        java.util.Properties properties = mergedProperties.getProperties();
        for (Enumeration<String> propertyNames = (Enumeration<String>) properties.propertyNames(); propertyNames.hasMoreElements();){
            keys.add(propertyNames.nextElement());
        }
        return keys;
    }
}
