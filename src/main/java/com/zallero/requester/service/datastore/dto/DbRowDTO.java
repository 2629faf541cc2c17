/*
 * Carries one row's values with their column descriptions as an XML element named dbRow. Field
 * access means JAXB reads and writes the two arrays directly, not through the getters.
 */
package com.zallero.requester.service.datastore.dto;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dbRow")
@XmlAccessorType(XmlAccessType.FIELD)
public class DbRowDTO
{
    @XmlElement
    private DbColumnDescriptionDTO[] columnDescriptions;

    @XmlElement
    private Object[] rowData;

    /**
     * JAXB needs this no-argument constructor to create the object while unmarshalling.
     */
    public DbRowDTO()
    {
    }

    public DbRowDTO(final DbColumnDescriptionDTO[] columnDescriptions, final Object[] rowData)
    {
        this.columnDescriptions = columnDescriptions;
        this.rowData = rowData;
    }

    public DbColumnDescriptionDTO[] getColumnDescriptions()
    {
        return columnDescriptions;
    }

    public void setColumnDescriptions(final DbColumnDescriptionDTO[] columnDescriptions)
    {
        this.columnDescriptions = columnDescriptions;
    }

    public Object[] getRowData()
    {
        return rowData;
    }

    public void setRowData(final Object[] rowData)
    {
        this.rowData = rowData;
    }

    @Override
    public String toString()
    {
        // Prints only the column descriptions; row values stay out of the text.
        return "DbRowDTO [columnDescriptions=" + Arrays.toString(columnDescriptions) + "]";
    }
}
