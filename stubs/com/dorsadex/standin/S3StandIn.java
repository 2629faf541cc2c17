// Stand-in for S3 object storage (the buckets of recorder images, VDS resources and secured
// documents that the code reaches through the SDK's S3 client). It keeps the objects on local
// files: each bucket is a folder under one root folder and each key a file path in it. The
// S3 REST calls of the client are served from it by S3EndpointStandIn.
package com.dorsadex.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AbstractAmazonS3;
import com.amazonaws.services.s3.Headers;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

/**
 * An S3 store on local files. Content type and user metadata of the objects written through it
 * are kept in memory; files put into a bucket folder by hand are served with the content type
 * their name suggests.
 */
public class S3StandIn extends AbstractAmazonS3 {

	private static final int DEFAULT_MAX_KEYS = 1000;

	private final File root;

	/** bucket + "/" + key, then the metadata given when the object was written */
	private final Map<String, ObjectMetadata> metadata = new ConcurrentHashMap<>();

	public S3StandIn(File root) {
		this.root = root;
		root.mkdirs();
	}

	/** Creates the bucket folder if it is missing. */
	public void createBucketIfMissing(String bucketName) {
		new File(root, bucketName).mkdirs();
	}

	@Override
	public boolean doesBucketExistV2(String bucketName) {
		return bucketDir(bucketName).isDirectory();
	}

	@Override
	public PutObjectResult putObject(PutObjectRequest request) {
		File file = objectFile(request.getBucketName(), request.getKey());
		ObjectMetadata given = request.getMetadata() != null ? request.getMetadata() : new ObjectMetadata();
		try {
			file.getParentFile().mkdirs();
			File temp = File.createTempFile(".s3-", ".part", file.getParentFile());
			if (request.getFile() != null) {
				Files.copy(request.getFile().toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				try (InputStream in = request.getInputStream()) {
					Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw serviceError(500, "InternalError", e.getMessage());
		}
		// Only the content type and the user metadata are kept. Headers such as Cache-Control,
		// Content-Disposition or Content-Encoding that are given on upload are dropped, whereas S3
		// stores them with the object. The kept values live only in this instance's map, so after
		// a restart every object is served with a content type guessed from its file name.
		ObjectMetadata stored = new ObjectMetadata();
		if (given.getContentType() != null) {
			stored.setContentType(given.getContentType());
		}
		stored.setUserMetadata(given.getUserMetadata());
		metadata.put(request.getBucketName() + "/" + request.getKey(), stored);

		PutObjectResult result = new PutObjectResult();
		result.setETag(md5Hex(file));
		return result;
	}

	@Override
	public ObjectMetadata getObjectMetadata(String bucketName, String key) {
		return getObjectMetadata(new GetObjectMetadataRequest(bucketName, key));
	}

	@Override
	public ObjectMetadata getObjectMetadata(GetObjectMetadataRequest request) {
		return metadataOf(request.getBucketName(), request.getKey(), existingFile(request.getBucketName(), request.getKey()));
	}

	@Override
	public boolean doesObjectExist(String bucketName, String objectName) {
		try {
			getObjectMetadata(bucketName, objectName);
			return true;
		} catch (AmazonServiceException e) {
			if (e.getStatusCode() == 404) {
				return false;
			}
			throw e;
		}
	}

	@Override
	public S3Object getObject(String bucketName, String key) {
		return getObject(new GetObjectRequest(bucketName, key));
	}

	/**
	 * The whole object, or the bytes of the request's range (its end is cut to the object's
	 * length).
	 */
	@Override
	public S3Object getObject(GetObjectRequest request) {
		File file = existingFile(request.getBucketName(), request.getKey());
		ObjectMetadata objectMetadata = metadataOf(request.getBucketName(), request.getKey(), file);
		long length = file.length();
		long[] range = request.getRange();
		byte[] content;
		try {
			if (range == null) {
				content = Files.readAllBytes(file.toPath());
			} else {
				long start = range[0];
				long end = range.length > 1 ? Math.min(range[1], length - 1) : length - 1;
				if (start >= length || start > end) {
					throw serviceError(416, "InvalidRange", "The requested range is not satisfiable");
				}
				content = new byte[(int) (end - start + 1)];
				try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
					in.seek(start);
					in.readFully(content);
				}
				objectMetadata.setHeader(Headers.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + length);
				objectMetadata.setContentLength(content.length);
			}
		} catch (IOException e) {
			throw serviceError(500, "InternalError", e.getMessage());
		}
		S3Object object = new S3Object();
		object.setBucketName(request.getBucketName());
		object.setKey(request.getKey());
		object.setObjectMetadata(objectMetadata);
		object.setObjectContent(new ByteArrayInputStream(content));
		return object;
	}

	/**
	 * Keys in key order after the marker, under the prefix; with a delimiter, the keys that hold
	 * it past the prefix are rolled up into common prefixes.
	 */
	@Override
	public ObjectListing listObjects(ListObjectsRequest request) {
		File bucketDir = bucketDir(request.getBucketName());
		if (!bucketDir.isDirectory()) {
			throw serviceError(404, "NoSuchBucket", "The specified bucket does not exist");
		}
		String prefix = request.getPrefix() == null ? "" : request.getPrefix();
		String delimiter = request.getDelimiter() == null || request.getDelimiter().isEmpty() ? null : request.getDelimiter();
		String marker = request.getMarker();
		int maxKeys = request.getMaxKeys() == null ? DEFAULT_MAX_KEYS : request.getMaxKeys();

		ObjectListing listing = new ObjectListing();
		listing.setBucketName(request.getBucketName());
		listing.setPrefix(request.getPrefix());
		listing.setMarker(marker);
		listing.setDelimiter(request.getDelimiter());
		listing.setMaxKeys(maxKeys);
		// The encoding type is echoed back, but keys are never URL-encoded. S3 encodes the keys,
		// prefixes and markers in its answer when the encoding type "url" is asked for.
		listing.setEncodingType(request.getEncodingType());

		TreeSet<String> commonPrefixes = new TreeSet<>();
		int count = 0;
		String last = null;
		for (String key : keys(bucketDir)) {
			if (!key.startsWith(prefix) || (marker != null && key.compareTo(marker) <= 0)) {
				continue;
			}
			String rolledUp = null;
			if (delimiter != null) {
				int at = key.indexOf(delimiter, prefix.length());
				if (at >= 0) {
					rolledUp = key.substring(0, at + delimiter.length());
					if (commonPrefixes.contains(rolledUp)) {
						continue;
					}
				}
			}
			if (count == maxKeys) {
				listing.setTruncated(true);
				listing.setNextMarker(last);
				break;
			}
			if (rolledUp != null) {
				commonPrefixes.add(rolledUp);
				last = rolledUp;
			} else {
				File file = new File(bucketDir, key);
				S3ObjectSummary summary = new S3ObjectSummary();
				summary.setBucketName(request.getBucketName());
				summary.setKey(key);
				summary.setSize(file.length());
				summary.setLastModified(new Date(file.lastModified()));
				summary.setETag(md5Hex(file));
				summary.setStorageClass("STANDARD");
				listing.getObjectSummaries().add(summary);
				last = key;
			}
			count++;
		}
		listing.setCommonPrefixes(new ArrayList<>(commonPrefixes));
		return listing;
	}

	private List<String> keys(File bucketDir) {
		final Path base = bucketDir.toPath();
		try (Stream<Path> files = Files.walk(base)) {
			// Files whose names start with ".s3-" and end with ".part" are left out of every
			// listing, because put writes through such temporary files. S3 would list a key with
			// that name like any other key.
			return files.filter(Files::isRegularFile)
					.filter(path -> !(path.getFileName().toString().startsWith(".s3-")
							&& path.getFileName().toString().endsWith(".part")))
					.map(path -> base.relativize(path).toString().replace(File.separatorChar, '/'))
					.sorted()
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw serviceError(500, "InternalError", e.getMessage());
		}
	}

	private ObjectMetadata metadataOf(String bucketName, String key, File file) {
		ObjectMetadata result = new ObjectMetadata();
		ObjectMetadata stored = metadata.get(bucketName + "/" + key);
		String contentType = stored != null ? stored.getContentType() : URLConnection.guessContentTypeFromName(file.getName());
		result.setContentType(contentType != null ? contentType : "application/octet-stream");
		if (stored != null) {
			result.setUserMetadata(stored.getUserMetadata());
		}
		result.setContentLength(file.length());
		result.setLastModified(new Date(file.lastModified()));
		result.setHeader(Headers.ETAG, md5Hex(file));
		return result;
	}

	private File bucketDir(String bucketName) {
		if (bucketName == null || bucketName.isEmpty() || bucketName.contains("/") || bucketName.startsWith(".")) {
			throw serviceError(400, "InvalidBucketName", "The specified bucket is not valid");
		}
		return new File(root, bucketName);
	}

	private File objectFile(String bucketName, String key) {
		File bucketDir = bucketDir(bucketName);
		if (!bucketDir.isDirectory()) {
			throw serviceError(404, "NoSuchBucket", "The specified bucket does not exist");
		}
		// S3 accepts keys that end in "/", which are often used as folder markers. This store
		// rejects them with 400 because every key must name a file.
		if (key == null || key.isEmpty() || key.endsWith("/")) {
			throw serviceError(400, "InvalidArgument", "The key is not valid for this store");
		}
		// Normalizing makes keys such as "a/./b" and "a/b" the same object and rejects keys whose
		// ".." climbs out of the bucket. S3 treats every key as an opaque string and keeps such
		// keys apart.
		Path path = bucketDir.toPath().resolve(key).normalize();
		if (!path.startsWith(bucketDir.toPath().normalize()) || path.equals(bucketDir.toPath().normalize())) {
			throw serviceError(400, "InvalidArgument", "The key leaves its bucket");
		}
		return path.toFile();
	}

	private File existingFile(String bucketName, String key) {
		File file = objectFile(bucketName, key);
		if (!file.isFile()) {
			throw serviceError(404, "NoSuchKey", "The specified key does not exist.");
		}
		return file;
	}

	private static String md5Hex(File file) {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			throw serviceError(500, "InternalError", e.getMessage());
		}
	}

	static AmazonS3Exception serviceError(int status, String code, String message) {
		AmazonS3Exception e = new AmazonS3Exception(message);
		e.setStatusCode(status);
		e.setErrorCode(code);
		e.setErrorType(status >= 500 ? AmazonServiceException.ErrorType.Service : AmazonServiceException.ErrorType.Client);
		return e;
	}
}
