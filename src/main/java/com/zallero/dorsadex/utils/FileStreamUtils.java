/*
 * Copies a stream into a new temp file named "package-…temp" and returns that file.
 */
package com.zallero.dorsadex.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class FileStreamUtils {

    private FileStreamUtils() {

    }

    /*
     * Warning: this method doesn't delete the temp file after work.
     */
    public static File createTempFileFromStream(InputStream inputStream) throws IOException {
        // The caller must delete the file and close the input stream. IOUtils.copy leaves the
        // stream open, and a failed copy leaves the file on disk.
        final File tempFile = File.createTempFile("package-", "temp");
        try (FileOutputStream out = new FileOutputStream(tempFile)) {
            IOUtils.copy(inputStream, out);
            return tempFile;
        }
    }
}
