/*
 * Checks for and downloads a per-experiment-group evaluation-results file.
 */
package com.dorsadex.service.s3;

import com.amazonaws.services.s3.model.S3Object;

public interface IS3EvalResultService {

    boolean isEvalResultAvailable(String experimentGroup);

    S3Object downloadEvalResult(String experimentGroup);
}
