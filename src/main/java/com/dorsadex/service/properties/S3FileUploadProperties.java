/*
 * Holds S3 upload settings, each with a default used when its key is missing. The settings are the
 * endpoint URL, the signature version, and a bucket name and folder for general uploads and
 * another pair for the form builder.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class S3FileUploadProperties {

    @Value("${s3.bucketURL:https://s3.amazonaws.com}")
    private String s3BucketURL;

    @Value("${s3.bucketName:example-dev-bucket}")
    private String s3BucketName;

    @Value("${s3.bucketFolder:upload}")
    private String s3BucketFolder;

    @Value("${s3.signatureVersion:v4}")
    private String s3SignatureVersion;

    /**
     * Defaults to the same bucket as s3.bucketName. By default only the folders tell the two
     * apart: upload versus form-builder.
     */
    @Value("${s3.formBuilderBucketName:example-dev-bucket}")
    private String s3FormBuilderBucketName;

    @Value("${s3.formBuilderBucketFolder:form-builder}")
    private String s3FormBuilderBucketFolder;

    public String getS3BucketURL() {
        return s3BucketURL;
    }

    public String getS3BucketName() {
        return s3BucketName;
    }

    public String getS3BucketFolder() {
        return s3BucketFolder;
    }

    public String getS3SignatureVersion() {
        return s3SignatureVersion;
    }

    public String getS3FormBuilderBucketName() {
        return s3FormBuilderBucketName;
    }

    public String getS3FormBuilderBucketFolder() {
        return s3FormBuilderBucketFolder;
    }
}
