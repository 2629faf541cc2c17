package com.dorsadex.utils.client;

/**
 * Where an S3 bucket is reached and with which keys. Read from JSON settings as
 * {@code {"endpointURL": ..., "accessKey": ..., "secretKey": ...}}.
 */
public class S3ContextKeyDTO {

	private String endpointURL;

	private String accessKey;

	private String secretKey;

	/**
	 * For building the object from JSON settings.
	 */
	public S3ContextKeyDTO() {
	}

	public S3ContextKeyDTO(String endpointURL, String accessKey, String secretKey) {
		this.endpointURL = endpointURL;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public String getEndpointURL() {
		return endpointURL;
	}

	public void setEndpointURL(String endpointURL) {
		this.endpointURL = endpointURL;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	@Override
	public String toString() {
		// Leaves out the secret key; keep it out when adding fields.
		return "S3ContextKeyDTO[" + endpointURL + ", " + accessKey + "]";
	}
}
