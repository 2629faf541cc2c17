/*
 * Holds a path and a string-to-string property map, set once through the nested Builder and read
 * back through getters; the map reference given to the builder is stored as is, so later changes
 * to that map show through getProperties.
 */
package com.dorsadex.service.automation.usecase.model.context;

import java.util.Map;

public class CampaignMapContext {
    private String path;
    private Map<String, String> properties;

    private CampaignMapContext(Builder builder) {
        path = builder.path;
        properties = builder.properties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getProperties() {
        return properties;
    }


    public static final class Builder {
        private String path;
        private Map<String, String> properties;

        private Builder() {
        }

        public Builder path(String val) {
            path = val;
            return this;
        }

        public Builder properties(Map<String, String> val) {
            properties = val;
            return this;
        }

        /**
         * Fields never set stay null, and build() checks nothing; calling it again gives another
         * context with the builder's current values.
         */
        public CampaignMapContext build() {
            return new CampaignMapContext(this);
        }
    }
}
