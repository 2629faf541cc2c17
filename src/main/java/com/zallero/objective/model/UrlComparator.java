/*
 * Compares two answers by the URL that UrlValidator extracts from each and hands those URLs to the
 * parent's trimmed, case-insensitive comparison.
 */
package com.zallero.objective.model;

import com.zallero.crowdcontrol.validator.web.UrlValidator;

import java.util.Map;

public class UrlComparator extends StringComparator  {
    @Override
    public void initialize(Map<String, Object> properties) {
        super.initialize(properties);
    }

    @Override
    public int compare(String inputFormFieldName, final String inputFormFieldValue1, final String inputFormFieldValue2) {
        UrlValidator validator = new UrlValidator();
        String url_1 = validator.extract(inputFormFieldValue1).getUrl();
        String url_2 = validator.extract(inputFormFieldValue2).getUrl();
        // Null extracted URLs follow the parent's null rules, so two missing URLs give 1.
        return super.compare(inputFormFieldName, url_1, url_2 );
    }
}
