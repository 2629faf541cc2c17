/*
 * Pairs a Run with a list of Long file ids. The list is stored and returned without copying, so
 * changes made through it are shared.
 */
package com.zallero.requester.service.file.dto;

import com.zallero.requester.model.Run;

import java.util.List;

public class FileRunPair {
    private final Run run;
    private final List<Long> fileIds;

    public FileRunPair(Run run, List<Long> fileIds) {
        this.run = run;
        this.fileIds = fileIds;
    }

    public Run getRun() {
        return run;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }
}
