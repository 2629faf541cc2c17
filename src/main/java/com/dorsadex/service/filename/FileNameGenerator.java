package com.dorsadex.service.filename;

import com.zallero.requester.model.FileBase;

/**
 * Implementations turn a stored file into the name offered to the user.
 */
public interface FileNameGenerator {
    /**
     * Generate a user friendly filename for a file
     * @param file the file
     * @return the user friendly filename for the file
     */
    String generateFileName(FileBase file);
}
