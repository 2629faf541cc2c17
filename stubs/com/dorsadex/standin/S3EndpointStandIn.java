// Stand-in for the S3 endpoint (the object storage server that the S3 clients of AmazonUtils
// reach at the setting s3.endpoint.url, path-style). It serves the S3 REST calls the code makes
// (put, get and head of an object, listing of a bucket, pre-signed downloads) on this machine
// from an S3StandIn that keeps the objects under a local folder.
package com.dorsadex.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.amazonaws.services.s3.Headers;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

/**
 * Buckets are the folders under {@code s3.standin.dir}; those named in {@code s3.standin.buckets}
 * are created at start. A pre-signed URL is refused once it has expired.
 */
@Component
public class S3EndpointStandIn extends LocalBinaryHttpStandIn {

	private static final String USER_METADATA_PREFIX = "x-amz-meta-";

	private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

	@Value("${s3.endpoint.url:}")
	private String endpointUrl;

	@Value("${s3.standin.enabled:true}")
	private boolean enabled;

	@Value("${s3.standin.dir:${java.io.tmpdir}/s3-standin}")
	private String dir;

	@Value("${s3.standin.buckets:${s3.recorder.images.bucket:recorder-images},vds-resources}")
	private String buckets;

	private S3StandIn store;

	@PostConstruct
	public void init() {
		if (!enabled || endpointUrl == null || endpointUrl.trim().isEmpty()) {
			return;
		}
		store = new S3StandIn(new File(dir));
		for (String bucket : buckets.split(",")) {
			if (!bucket.trim().isEmpty()) {
				store.createBucketIfMissing(bucket.trim());
			}
		}
		start(endpointUrl);
	}

	@PreDestroy
	public void destroy() {
		stop();
	}

	@Override
	protected Response handle(Request request) {
		String path = request.path.startsWith("/") ? request.path.substring(1) : request.path;
		int slash = path.indexOf('/');
		String bucket = slash < 0 ? path : path.substring(0, slash);
		String key = slash < 0 ? "" : path.substring(slash + 1);
		String resource = "/" + path;
		try {
			if (bucket.isEmpty()) {
				throw S3StandIn.serviceError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
			}
			if (isExpired(request)) {
				throw S3StandIn.serviceError(403, "AccessDenied", "Request has expired");
			}
			if (key.isEmpty()) {
				if ("GET".equals(request.method)) {
					return listObjects(bucket, request);
				}
				if ("HEAD".equals(request.method)) {
					return new Response(store.doesBucketExistV2(bucket) ? 200 : 404, null);
				}
			} else if ("PUT".equals(request.method)) {
				return putObject(bucket, key, request);
			} else if ("GET".equals(request.method)) {
				return getObject(bucket, key, request);
			} else if ("HEAD".equals(request.method)) {
				ObjectMetadata metadata = store.getObjectMetadata(bucket, key);
				Response response = objectHeaders(new Response(200, null), metadata);
				response.contentLength = metadata.getContentLength();
				return response;
			}
			throw S3StandIn.serviceError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
		} catch (AmazonS3Exception e) {
			return error(e.getStatusCode(), e.getErrorCode(), e.getErrorMessage(), resource);
		}
	}

	private Response putObject(String bucket, String key, Request request) {
		byte[] content = request.body;
		String contentSha256 = request.header("x-amz-content-sha256");
		String contentEncoding = request.header("Content-Encoding");
		if ((contentSha256 != null && contentSha256.startsWith("STREAMING-"))
				|| (contentEncoding != null && contentEncoding.contains("aws-chunked"))) {
			content = decodeAwsChunked(content);
		}
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(content.length);
		if (request.header("Content-Type") != null) {
			metadata.setContentType(request.header("Content-Type"));
		}
		for (Map.Entry<String, String> header : request.headers().entrySet()) {
			if (header.getKey().startsWith(USER_METADATA_PREFIX)) {
				metadata.addUserMetadata(header.getKey().substring(USER_METADATA_PREFIX.length()), header.getValue());
			}
		}
		PutObjectResult result = store.putObject(new PutObjectRequest(bucket, key,
				new ByteArrayInputStream(content), metadata));
		return new Response(200, null).header("ETag", "\"" + result.getETag() + "\"")
				.header("x-amz-request-id", requestId());
	}

	private Response getObject(String bucket, String key, Request request) {
		GetObjectRequest getRequest = new GetObjectRequest(bucket, key);
		String range = request.header("Range");
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String[] bounds = range.substring("bytes=".length()).split("-", -1);
			long length = store.getObjectMetadata(bucket, key).getContentLength();
			if (bounds[0].isEmpty()) {
				getRequest.setRange(Math.max(0, length - Long.parseLong(bounds[1])), length - 1);
			} else if (bounds[1].isEmpty()) {
				getRequest.setRange(Long.parseLong(bounds[0]));
			} else {
				getRequest.setRange(Long.parseLong(bounds[0]), Long.parseLong(bounds[1]));
			}
		}
		S3Object object = store.getObject(getRequest);
		byte[] content;
		try (InputStream in = object.getObjectContent()) {
			content = readAll(in);
		} catch (IOException e) {
			throw S3StandIn.serviceError(500, "InternalError", e.getMessage());
		}
		String contentRange = (String) object.getObjectMetadata().getRawMetadataValue(Headers.CONTENT_RANGE);
		Response response = objectHeaders(new Response(contentRange != null ? 206 : 200, content), object.getObjectMetadata());
		if (contentRange != null) {
			response.header("Content-Range", contentRange);
		}
		return response;
	}

	private Response objectHeaders(Response response, ObjectMetadata metadata) {
		response.header("Content-Type", metadata.getContentType())
				.header("ETag", "\"" + metadata.getETag() + "\"")
				.header("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
						ZonedDateTime.ofInstant(metadata.getLastModified().toInstant(), ZoneOffset.UTC)))
				.header("Accept-Ranges", "bytes")
				.header("x-amz-request-id", requestId());
		for (Map.Entry<String, String> userMetadata : metadata.getUserMetadata().entrySet()) {
			response.header(USER_METADATA_PREFIX + userMetadata.getKey(), userMetadata.getValue());
		}
		return response;
	}

	private Response listObjects(String bucket, Request request) {
		ListObjectsRequest listRequest = new ListObjectsRequest()
				.withBucketName(bucket)
				.withPrefix(request.query.get("prefix"))
				.withDelimiter(request.query.get("delimiter"))
				.withMarker(request.query.get("marker"));
		if (request.query.containsKey("max-keys")) {
			listRequest.setMaxKeys(Integer.valueOf(request.query.get("max-keys")));
		}
		boolean urlEncoded = "url".equals(request.query.get("encoding-type"));
		ObjectListing listing = store.listObjects(listRequest);

		SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
		element(xml, "Name", listing.getBucketName(), false);
		element(xml, "Prefix", listing.getPrefix() == null ? "" : listing.getPrefix(), urlEncoded);
		element(xml, "Marker", listing.getMarker() == null ? "" : listing.getMarker(), urlEncoded);
		if (listing.getNextMarker() != null) {
			element(xml, "NextMarker", listing.getNextMarker(), urlEncoded);
		}
		element(xml, "MaxKeys", String.valueOf(listing.getMaxKeys()), false);
		if (listing.getDelimiter() != null) {
			element(xml, "Delimiter", listing.getDelimiter(), urlEncoded);
		}
		if (urlEncoded) {
			element(xml, "EncodingType", "url", false);
		}
		element(xml, "IsTruncated", String.valueOf(listing.isTruncated()), false);
		for (S3ObjectSummary summary : listing.getObjectSummaries()) {
			xml.append("<Contents>");
			element(xml, "Key", summary.getKey(), urlEncoded);
			element(xml, "LastModified", iso8601.format(summary.getLastModified()), false);
			element(xml, "ETag", "\"" + summary.getETag() + "\"", false);
			element(xml, "Size", String.valueOf(summary.getSize()), false);
			element(xml, "StorageClass", summary.getStorageClass(), false);
			xml.append("</Contents>");
		}
		for (String commonPrefix : listing.getCommonPrefixes()) {
			xml.append("<CommonPrefixes>");
			element(xml, "Prefix", commonPrefix, urlEncoded);
			xml.append("</CommonPrefixes>");
		}
		xml.append("</ListBucketResult>");
		return xml(200, xml.toString());
	}

	/**
	 * A pre-signed URL carries its end of validity: {@code Expires} (seconds since the epoch) with
	 * the S3 signer, {@code X-Amz-Date} and {@code X-Amz-Expires} with the version 4 signer.
	 */
	private static boolean isExpired(Request request) {
		long now = System.currentTimeMillis();
		String expires = request.query.get("Expires");
		if (expires != null && request.query.containsKey("Signature")) {
			return now > Long.parseLong(expires) * 1000L;
		}
		String amzDate = request.query.get("X-Amz-Date");
		String amzExpires = request.query.get("X-Amz-Expires");
		if (amzDate != null && amzExpires != null) {
			try {
				long signedAt = LocalDateTime.parse(amzDate, AMZ_DATE).toInstant(ZoneOffset.UTC).toEpochMilli();
				return now > signedAt + Long.parseLong(amzExpires) * 1000L;
			} catch (DateTimeParseException e) {
				return true;
			}
		}
		return false;
	}

	/** The payload of a body sent in signed chunks: {@code size-in-hex;chunk-signature=...\r\n data \r\n}. */
	private static byte[] decodeAwsChunked(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < body.length) {
			int lineEnd = pos;
			while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
				lineEnd++;
			}
			String chunkHeader = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
			int semicolon = chunkHeader.indexOf(';');
			int size = Integer.parseInt((semicolon < 0 ? chunkHeader : chunkHeader.substring(0, semicolon)).trim(), 16);
			pos = lineEnd + 2;
			if (size == 0) {
				break;
			}
			out.write(body, pos, size);
			pos += size + 2;
		}
		return out.toByteArray();
	}

	private static Response error(int status, String code, String message, String resource) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>");
		element(xml, "Code", code, false);
		element(xml, "Message", message, false);
		element(xml, "Resource", resource, false);
		element(xml, "RequestId", requestId(), false);
		xml.append("</Error>");
		return xml(status, xml.toString());
	}

	private static Response xml(int status, String xml) {
		return new Response(status, xml.getBytes(StandardCharsets.UTF_8))
				.header("Content-Type", "application/xml")
				.header("x-amz-request-id", requestId());
	}

	private static void element(StringBuilder xml, String name, String value, boolean urlEncoded) {
		String text = value == null ? "" : value;
		if (urlEncoded) {
			try {
				text = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		xml.append('<').append(name).append('>')
				.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
						.replace("\"", "&quot;").replace("'", "&apos;"))
				.append("</").append(name).append('>');
	}

	private static String requestId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
