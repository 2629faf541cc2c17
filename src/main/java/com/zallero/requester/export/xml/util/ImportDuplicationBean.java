/*
 * Wraps one exported object with a force-import flag and derives its import category from the
 * object's runtime class. Equality depends only on the wrapped object.
 */
package com.zallero.requester.export.xml.util;

import com.zallero.requester.export.xml.model.XmlExportImportObject;

import org.hibernate.Hibernate;

/**
 *
 * Container object which is responsible to provide the logic whether an object being imported has to be used to import or ignored
 */

public class ImportDuplicationBean {

    private final XmlExportImportObject object;
    private boolean forceImport = false;

    public ImportDuplicationBean(XmlExportImportObject object) {
        this.object = object;
    }

    public XmlExportImportObject getObject() {
        return object;
    }

    public XmlImportCategories getCategory() {
        // Hibernate.getClass unwraps a proxy to its entity class, so the simple name can match an
        // enum constant; a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        final String simpleName = Hibernate.getClass(object).getSimpleName();
        return XmlImportCategories.valueOf(simpleName);
    }

    public boolean isForceImport() {
        return forceImport;
    }

    public void setForceImport(boolean forceImport) {
        this.forceImport = forceImport;
    }

    /**
     * forceImport is left out of equality and hashing, so beans that wrap equal objects are
     * duplicates whatever their flags are; two null objects count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ImportDuplicationBean that = (ImportDuplicationBean) o;

        return !(object != null ? !object.equals(that.object) : that.object != null);

    }

    @Override
    public int hashCode() {
        return object != null ? object.hashCode() : 0;
    }

}
