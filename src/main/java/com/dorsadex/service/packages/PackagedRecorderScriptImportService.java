package com.dorsadex.service.packages;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.zallero.appliance.impl.S3ClientService;
import com.zallero.requester.service.xml.ImportLog;
import com.dorsadex.service.properties.PackageSettingsProperties;
import com.dorsadex.service.properties.S3Properties;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for saving Recorder script related files from Package
 * into the recorder images S3 Bucket
 */
@Service
public class PackagedRecorderScriptImportService {

    private static final Logger logger = LoggerFactory.getLogger(PackagedRecorderScriptImportService.class);

    @Autowired
    private PackageSettingsProperties packageProperties;

    @Autowired
    private ImportLog log;

    @Autowired
    private S3Properties s3Properties;

    @Autowired
    private S3ClientService s3ClientService;

    /**
     * Extract Recorder scripts related files from Package file and save them
     * to the recorder images S3 bucket.
     * @param packageFile Package file to extract and upload Recorder scripts related files from
     * @throws IOException
     */
    public void importRecorderScriptFiles(File packageFile) throws IOException {
        final AmazonS3 client = s3ClientService.getDefaultS3Client();
        try (ZipFile zipFile = new ZipFile(packageFile)) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry additionalFilesEntry = entries.nextElement();
                // Matching is by plain prefix, so an entry whose name only starts with the same
                // text as the subfolder path is also uploaded.
                boolean imageEntry = additionalFilesEntry.getName().startsWith(packageProperties.getRecorderScriptImagesSubfolderPath());

                // Directory entries carry no data, so only file entries are uploaded.
                if (imageEntry && !additionalFilesEntry.isDirectory()) {
                    uploadZippedImage(additionalFilesEntry, zipFile, client);
                }

            }
        }
    }

    /**
     * Extract from package one image file and upload it to S3
     * @param ze that entry in Zip that describes image
     * @param zipFile package file Zip
     * @param client Amazon S3 client to use to upload files
     * @throws IOException
     */
    private void uploadZippedImage(ZipEntry ze, ZipFile zipFile, AmazonS3 client) throws IOException {
        String key = ze.getName().replace(packageProperties.getRecorderScriptImagesSubfolderPath() + "/", "");
        key = key.replace('\\', '/');

        ObjectMetadata meta = new ObjectMetadata();
        // Every entry is stored as PNG whatever its real format.
        meta.setContentType("image/png");

        String bucket = s3Properties.getRecorderImagesBucket();

        // The object is made publicly readable. The entry stream is read during putObject, so the
        // zip must stay open until the upload ends.
        PutObjectRequest request = new PutObjectRequest(bucket, key, zipFile.getInputStream(ze), meta)
                                        .withCannedAcl(CannedAccessControlList.PublicRead);
        client.putObject(request);
        log.logInfo(logger, "Uploaded file '%s' to S3 bucket '%s' under key '%s'", ze.getName(), bucket, key);
    }
}
