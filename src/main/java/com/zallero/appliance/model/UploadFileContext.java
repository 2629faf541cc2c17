/*
 * Carries the inputs for a file upload: a main file, an additional file, a block size and a
 * separator. All four are set in the constructor and only read afterwards, since the class has no
 * setters.
 */
package com.zallero.appliance.model;

import java.io.File;

public class UploadFileContext {
    private File file;
    private File additionalFile;
    private int blockSize;
    private String separator;

    /**
     * Does no null or range checks, so blockSize may be zero or negative.
     */
    public UploadFileContext(File file, File additionalFile, int blockSize, String separator) {
        super();
        this.file = file;
        this.additionalFile = additionalFile;
        this.blockSize = blockSize;
        this.separator = separator;
    }

    public File getFile() {
        return file;
    }

    public File getAdditionalFile() {
        return additionalFile;
    }

    public String getSeparator() {
        return separator;
    }

    public int getBlockSize() {
        return blockSize;
    }
}
