/*
 * Publishes a DatabaseProperties bean named "dataStoreProperties" by copying connection
 * credentials, URL, pool size, service host and context path from the injected
 * DatastoreDBProperties. The copy is made once when Spring builds the bean, so later changes to
 * the source properties are not reflected.
 */
package com.zallero.crowdcontrol.properties;

import com.dorsadex.controltower.core.repository.properties.DatastoreDBProperties;
import com.dorsadex.utils.security.DatabaseProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DatabaseConfig {

    private final DatastoreDBProperties datastoreDBProperties;

    @Autowired
    public DatabaseConfig(DatastoreDBProperties datastoreDBProperties) {
        this.datastoreDBProperties = datastoreDBProperties;
    }

    /**
     * Consumers that select the datastore settings by the name "dataStoreProperties" depend on
     * this exact bean name.
     */
    @Bean("dataStoreProperties")
    public DatabaseProperties databaseProperties() {
        DatabaseProperties databaseProperties = new DatabaseProperties();
        databaseProperties.setUsername(datastoreDBProperties.getUsername());
        databaseProperties.setPassword(datastoreDBProperties.getPassword());
        databaseProperties.setUrl(datastoreDBProperties.getUrl());
        // The pool limit comes from the dorsadex datastore property, not from a generic
        // max-connections setting.
        databaseProperties.setMaxConnections(datastoreDBProperties.getWfDatastoreConnectionPoolMaxConnections());
        databaseProperties.setServiceHost(datastoreDBProperties.getServiceHost());
        databaseProperties.setServiceContextPath(datastoreDBProperties.getServiceContextPath());
        return databaseProperties;
    }


}
