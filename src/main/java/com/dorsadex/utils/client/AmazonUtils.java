/*
 * Builds one S3 client per call from static keys: with an endpoint URL the client talks to that
 * store with path-style addressing, otherwise it goes to Amazon's us-east-1 region.
 */
package com.dorsadex.utils.client;

import org.apache.commons.lang3.StringUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * Builds Amazon clients.
 */
public final class AmazonUtils {

	private AmazonUtils() {
	}

	/**
	 * An S3 client with the keys and, when given, the endpoint (an S3-compatible store, addressed
	 * path-style) and the signer type of the context.
	 */
	public static AmazonS3 createS3Client(S3ContextKeyDTO s3ContextKeys, String signerType) {
		ClientConfiguration clientConfiguration = new ClientConfiguration();
		// A blank signer type keeps the SDK's default signer.
		if (StringUtils.isNotBlank(signerType)) {
			clientConfiguration.setSignerOverride(signerType);
		}
		AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(
						new BasicAWSCredentials(s3ContextKeys.getAccessKey(), s3ContextKeys.getSecretKey())))
				.withClientConfiguration(clientConfiguration);
		if (StringUtils.isNotBlank(s3ContextKeys.getEndpointURL())) {
			// us-east-1 here is only the signing region paired with the custom endpoint;
			// path-style puts the bucket in the URL path instead of the host name.
			builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
					s3ContextKeys.getEndpointURL(), Regions.US_EAST_1.getName()))
					.withPathStyleAccessEnabled(true);
		} else {
			builder.withRegion(Regions.US_EAST_1);
		}
		return builder.build();
	}
}
