package com.zallero.requester.model.enums;

public enum SnapshotType {
    CSV("text/csv"),
    XLS("application/vnd.ms-excel"),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

    private final String contentType;

    SnapshotType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The MIME type of a snapshot file of this type.
     */
    public String getContentType() {
        return contentType;
    }
}
