/*
 * JAXB-mapped value pair describing one result column. Field access means the annotated fields,
 * not the getters and setters, are marshalled and unmarshalled, and toString shows both values.
 */
package com.zallero.requester.service.datastore.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A column of a query result: its label and its SQL type (a {@link java.sql.Types} value).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DbColumnDescriptionDTO
{
    @XmlElement
    private String name;

    /**
     * Holds a java.sql.Types constant as a plain int, and nothing limits it to the values that
     * class defines.
     */
    @XmlElement
    private int type;

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public DbColumnDescriptionDTO()
    {
    }

    public DbColumnDescriptionDTO(final String name, final int type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public int getType()
    {
        return type;
    }

    public void setType(final int type)
    {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return "DbColumnDescriptionDTO [name=" + name + ", type=" + type + "]";
    }
}
