/*
 * Root element of an export file, holding the containers in list order.
 */
package com.zallero.requester.export.xml.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of an export file: the list of exported objects.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlObjectListWrapper {

    /**
     * Each container is written as its own repeated objects element, with no wrapping element
     * around the list.
     */
    @XmlElement(name = "objects")
    private List<XmlObjectContainer> objects = new ArrayList<>();

    public List<XmlObjectContainer> getObjects() {
        return objects;
    }

    public void setObjects(List<XmlObjectContainer> objects) {
        this.objects = objects;
    }
}
