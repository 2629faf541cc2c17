/*
 * Spring factory bean that flattens a list of class lists, given through setSourceList, into one
 * Class array that becomes the bean. Each setSourceList call appends rather than replaces.
 * getObjectType returns null, so the bean's type is not known before creation.
 */
package com.zallero.objective.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.AbstractFactoryBean;

public class AnnotatedClassesContextProvider extends AbstractFactoryBean {

    private List<Class> annotatedClasses;

    public AnnotatedClassesContextProvider() {
        super();
        annotatedClasses = new ArrayList<Class>();
    }

    @SuppressWarnings("unchecked")
    public void setSourceList(List sourceList) {
        for (Object v : sourceList) {
            List<Class> values = (List<Class>)v;
            annotatedClasses.addAll(values);
        }
    }

    @SuppressWarnings("rawtypes")
    public Class getObjectType() {
        return null;
    }

    @Override
    protected Object createInstance() throws Exception {
        return annotatedClasses.toArray(new Class[]{});
    }
}
