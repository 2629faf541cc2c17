package com.zallero.requester.export.xml.util;

import com.zallero.requester.export.xml.model.XmlExportImportObject;

/**
 * Outcome of importing one object: the status, the object that stands for it afterwards (the saved, the stored
 * duplicate or the restored one) and an optional message.
 */
public class XmlImportStatus {

    public enum Status {
        /**
         * For IMPORTED, DUPLICATE and RESTORED, the object is the saved one, the stored duplicate
         * and the restored one, in that order.
         */
        IMPORTED, DUPLICATE, RESTORED, FAILED
    }

    private final Status status;
    private final XmlExportImportObject object;
    private final String message;

    /**
     * Leaves the object null, so getObject then returns null.
     */
    public XmlImportStatus(Status status, String message) {
        this(status, null, message);
    }

    /**
     * Leaves the message null.
     */
    public XmlImportStatus(Status status, XmlExportImportObject object) {
        this(status, object, null);
    }

    public XmlImportStatus(Status status, XmlExportImportObject object, String message) {
        this.status = status;
        this.object = object;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public XmlExportImportObject getObject() {
        return object;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "XmlImportStatus [status=" + status + ", object=" + object + ", message=" + message + "]";
    }
}
