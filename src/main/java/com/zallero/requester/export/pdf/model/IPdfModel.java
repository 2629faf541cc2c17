package com.zallero.requester.export.pdf.model;

import javax.xml.transform.Source;

/**
 * Interface to be implemented by all model classes that represent the performance
 * profile for various objects within the system - e.g. user, project, campaign, etc.
 *
 */
public interface IPdfModel {

    /**
     * Gets the source for a JAXP processor
     * @return the source
     */
    public Source getSource();
}
