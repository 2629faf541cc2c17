package com.zallero.requester.service.datastore.dto;

import com.zallero.requester.model.enums.ExternalDataStoreType;
import com.zallero.requester.service.audit.DataStoreAuditContext;

import java.io.InputStream;

/**
 * Holds the inputs for creating or loading a data store. Instances are immutable and made only
 * through newBuilder.
 */
public class ExternalDataStoreContextDTO
{

    private String dataStoreName;
    private ExternalDataStoreType externalDataStoreType;
    /**
     * The stream is held as given and never opened or closed here; whoever supplies it owns
     * closing it.
     */
    private InputStream fileResource;
    private DataStoreAuditContext auditContext;
    private String description;

    /**
     * The type Builder.
     */
    public static final class Builder
    {
        private String dataStoreName;
        private ExternalDataStoreType externalDataStoreType;
        private InputStream fileResource;
        private DataStoreAuditContext auditContext;
        private String description;

        /**
         * The constructor is private so that builders come only from newBuilder().
         */
        private Builder()
        {
        }

        /**
         * Data store name builder.
         *
         * @param val the val
         * @return the builder
         */
        public Builder dataStoreName(final String val)
        {
            dataStoreName = val;
            return this;
        }

        /**
         * External data store type builder.
         *
         * @param val the val
         * @return the builder
         */
        public Builder externalDataStoreType(final ExternalDataStoreType val)
        {
            externalDataStoreType = val;
            return this;
        }

        /**
         * File resource builder.
         *
         * @param val the val
         * @return the builder
         */
        public Builder fileResource(final InputStream val)
        {
            fileResource = val;
            return this;
        }

        /**
         * Audit context builder.
         *
         * @param val the val
         * @return the builder
         */
        public Builder auditContext(final DataStoreAuditContext val)
        {
            auditContext = val;
            return this;
        }

        /**
         * Description builder.
         *
         * @param val the val
         * @return the builder
         */
        public Builder description(final String val)
        {
            description = val;
            return this;
        }

        /**
         * Build external data store context dto.
         *
         * @return the external data store context dto
         */
        public ExternalDataStoreContextDTO build()
        {
            // Values are copied when build is called; changing the builder afterwards does not
            // affect DTOs that are already built, and unset fields stay null.
            return new ExternalDataStoreContextDTO(this);
        }
    }

    /**
     * New builder builder.
     *
     * @return the builder
     */
    public static Builder newBuilder()
    {
        return new Builder();
    }

    private ExternalDataStoreContextDTO(final Builder builder)
    {
        dataStoreName = builder.dataStoreName;
        externalDataStoreType = builder.externalDataStoreType;
        fileResource = builder.fileResource;
        auditContext = builder.auditContext;
        description = builder.description;
    }

    /**
     * Gets data store name.
     *
     * @return the data store name
     */
    public String getDataStoreName()
    {
        return dataStoreName;
    }

    /**
     * Gets external data store type.
     *
     * @return the external data store type
     */
    public ExternalDataStoreType getExternalDataStoreType()
    {
        return externalDataStoreType;
    }

    /**
     * Gets file resource.
     *
     * @return the file resource
     */
    public InputStream getFileResource()
    {
        return fileResource;
    }

    /**
     * Gets audit context.
     *
     * @return the audit context
     */
    public DataStoreAuditContext getAuditContext()
    {
        return auditContext;
    }

    /**
     * Gets description.
     *
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }
}
