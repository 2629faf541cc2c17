/*
 * Declares writing the data at a URL string into an output stream the caller supplies, failing
 * with IOException.
 */
package com.zallero.requester.service.plugin;

import java.io.IOException;
import java.io.OutputStream;

public interface IRemoteDataDownloader {
    
    void save(String urlFile, OutputStream fileOutputStream) throws IOException;
    
}
