/*
 * Checks for and fetches an evaluation-results zip in a fixed S3 bucket, keyed by the experiment
 * group followed by a fixed path suffix. It uses the S3 client for the S3_VDS_KEYS_TYPE key set
 * from S3ClientService. The availability check turns every failure into false, while the download
 * makes no checks.
 */
package com.dorsadex.service.s3.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.zallero.appliance.impl.S3ClientService;
import com.dorsadex.service.s3.IS3EvalResultService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class S3EvalResultService implements IS3EvalResultService {

    private static final Logger logger = LoggerFactory.getLogger(S3EvalResultService.class);
    private static final String S3_VDS_KEYS_TYPE = "vds";
    private static final String S3_VDS_BUCKET_NAME = "vds-resources";
    private static final String S3_VDS_EVAL_RESULTS_FILE = "/output/evaluation-results.zip";

    @Autowired
    private transient S3ClientService s3ClientService;

    @Override
    public boolean isEvalResultAvailable(String experimentGroup) {
        // A null group returns before any S3 call is made.
        if (experimentGroup == null) {
            logger.debug("ExperimentGroup is empty");
            return false;
        }

        // Missing keys are logged as an error and reported as unavailable, without building a
        // client.
        if (!s3ClientService.isKeysAvailable(S3_VDS_KEYS_TYPE)) {
            logger.error("S3 keys for '{}' type are not available.", S3_VDS_KEYS_TYPE);
            return false;
        }

        try {
            // Example: group "g1" gives the key "g1/output/evaluation-results.zip".
            return s3ClientService.getS3Client(S3_VDS_KEYS_TYPE).doesObjectExist(S3_VDS_BUCKET_NAME,
                    experimentGroup + S3_VDS_EVAL_RESULTS_FILE);
        } catch (final Exception e) {
            // Any exception, including network or permission errors, ends in false, so callers
            // cannot tell a missing file from a failed check.
            logger.error("Error during check is eval result file exit in S3 for experiment group '{}'", experimentGroup, e);
        }
        return false;
    }

    @Override
    public S3Object downloadEvalResult(String experimentGroup) {
        // No null or key checks are made here; exceptions from the client reach the caller.
        return s3ClientService.getS3Client(S3_VDS_KEYS_TYPE).getObject(S3_VDS_BUCKET_NAME,
                experimentGroup + S3_VDS_EVAL_RESULTS_FILE);
    }

}
