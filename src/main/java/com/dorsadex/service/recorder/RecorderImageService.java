/*
 * Copies a recorded script's images from S3 into a new local temporary directory and returns that
 * directory. The bucket comes from S3Properties and the object key prefix is the script's UUID.
 * The transfer runs through a TransferManager built on the shared default S3 client and is torn
 * down after each call.
 */
package com.dorsadex.service.recorder;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.transfer.MultipleFileDownload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.zallero.appliance.impl.S3ClientService;
import com.dorsadex.service.properties.S3Properties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecorderImageService {

    private static final Logger logger = LoggerFactory.getLogger(RecorderImageService.class);

    private final S3ClientService s3ClientService;

    private final S3Properties properties;

    @Autowired
    public RecorderImageService(S3ClientService s3ClientService, S3Properties properties) {
        this.s3ClientService = s3ClientService;
        this.properties = properties;
    }

    /**
     * Blocks until every object under the UUID prefix has downloaded, then returns the directory.
     * The caller owns that directory and must remove it, because nothing here deletes it after
     * success. An interrupted wait is rethrown as a RuntimeException.
     */
    public File downloadRecordedScriptImages(String recordedScriptUuid) {
        AmazonS3 client = s3ClientService.getDefaultS3Client();
        final File dir;
        try {
            // A uniquely named directory per call keeps downloads from separate calls apart, even
            // for the same UUID.
            dir = Files.createTempDirectory("recorder-script-files-").toFile();
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temp folder for recorder script images download", e);
        }
        TransferManager transferManager = new TransferManager(client);
        try {
            // Objects are selected by key prefix, so every object whose key starts with the UUID
            // is copied into the directory.
            MultipleFileDownload downloadTask = transferManager.downloadDirectory(properties.getRecorderImagesBucket(), recordedScriptUuid, dir);
            downloadTask.waitForCompletion();
            logger.debug("Downloaded recorder script '{}' content from S3 to {}",recordedScriptUuid, dir.getAbsolutePath());
            return dir;
        } catch (InterruptedException e) {
            logger.error("Download of recorder script '{}' folder failed", recordedScriptUuid, e);
            dir.delete();
            throw new RuntimeException("Failed to download recorder script S3 folder", e);
        } finally {
            // Release the transfer threads but keep the shared default S3 client open.
            transferManager.shutdownNow(false);
        }
    }
}
