/*
 * Builds Amazon S3 clients through AmazonUtils from the injected S3Properties and signs temporary
 * GET URLs. A client uses the default keys, a named key set from the property key map or caller
 * credentials, in every case with the configured signer type. The caller-credential path also
 * takes the default endpoint.
 */
package com.zallero.appliance.impl;

import com.amazonaws.HttpMethod;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.zallero.appliance.model.CredentialsDTO;
import com.dorsadex.service.properties.S3Properties;
import com.dorsadex.utils.client.AmazonUtils;
import com.dorsadex.utils.client.S3ContextKeyDTO;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class S3ClientService {

	private static final Logger logger = LoggerFactory.getLogger(S3ClientService.class);

	/**
	 * Supplies the default endpoint, default keys, signer type and the map of named key sets.
	 */
	@Autowired
	private S3Properties s3Properties;

	/**
	 * Temporary URL to access an S3 file
	 */
	public URL generatePreSignedURL(final String bucketName, String keyName, final CredentialsDTO credentials, final int preSignedTimeoutSeconds) {

		// if no credentials provided - return null
		if (credentials != null) {
			// The client pairs the caller's keys with the default endpoint from properties.
			final AmazonS3 s3Client = createS3Client(credentials);

			try {
				// The key is URL-decoded before signing, so "reports%2Fa+b.csv" is signed as
				// "reports/a b.csv"; if decoding throws, the key is used as passed.
				keyName = URLDecoder.decode(keyName, StandardCharsets.UTF_8.name());
			} catch (final UnsupportedEncodingException e1) {
				logger.warn("Failed to decode key '{}'", keyName);
			}

			// Expiry is the current time plus the timeout; a negative timeout yields an expiry
			// already in the past.
			final Date expirationDate = DateUtils.addSeconds(new Date(), preSignedTimeoutSeconds);
			final GeneratePresignedUrlRequest request = getGenerateURLRequest(bucketName, keyName, expirationDate, HttpMethod.GET);
			final URL presignedUrl = s3Client.generatePresignedUrl(request);

			logger.debug("Presigned url '{}' valid until {}", presignedUrl, expirationDate);
			return presignedUrl;

		} else {
			logger.debug("No credentials for s3 bucket: {}", bucketName);
			return null;
		}
	}

	/**
	 * create an s3 client from the default s3 credentials in the properties
	 */
	public AmazonS3 getDefaultS3Client() {

		final S3ContextKeyDTO s3ContextKeys = new S3ContextKeyDTO(s3Properties.getS3EndpointUrl(), s3Properties.getS3AccessKey(), s3Properties.getS3SecretKey());
		return AmazonUtils.createS3Client(s3ContextKeys, s3Properties.getS3SignerType());
	}

	/**
	 * getS3Client needs this to be true for its keyType.
	 */
	public boolean isKeysAvailable(final String keyType) {
		return s3Properties.getS3KeyMap().containsKey(keyType);
	}

	public AmazonS3 getS3Client(final String keyType) {

		// An unknown keyType gives null here and a NullPointerException on the next line, so check
		// isKeysAvailable first.
		final S3ContextKeyDTO s3ContextKeys = s3Properties.getS3KeyMap().get(keyType);
		if (StringUtils.isEmpty(s3ContextKeys.getEndpointURL())) { // if endpoint not set - set s3.endpoint.url from property
			// file
			s3ContextKeys.setEndpointURL(s3Properties.getS3EndpointUrl());
		}

		final String s3SignerType = s3Properties.getS3SignerType();
		return AmazonUtils.createS3Client(s3ContextKeys, s3SignerType);
	}

	/**
	 * The request's expiry bounds how long the signed URL can be used.
	 */
	private GeneratePresignedUrlRequest getGenerateURLRequest(final String bucketName, final String keyName, final Date time, final HttpMethod method) {
		final GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(bucketName, keyName, method);
		request.setExpiration(time);
		return request;
	}

	private AmazonS3 createS3Client(final CredentialsDTO credentials) {

		final String endpointUrl = s3Properties.getS3EndpointUrl();
		final S3ContextKeyDTO s3ContextKeys = new S3ContextKeyDTO(endpointUrl, credentials.getPublicKey(), credentials.getPrivateKey());
		return AmazonUtils.createS3Client(s3ContextKeys, s3Properties.getS3SignerType());
	}

}
