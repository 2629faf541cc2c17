/*
 * Turns links to S3 objects into time-limited pre-signed links, for buckets that have credentials
 * in the configured bucket-to-credentials map. At start-up, init compiles regexes from the S3
 * hosts (the public Amazon host plus an optional configured endpoint) and from the bucket names,
 * and every later call shares these patterns. Templates are rewritten by finding each bucket URL,
 * pre-signing it through S3ClientService and putting it back inside its original quotes. For a
 * task assignment, a document URL can instead be stored in the assignment's documents map under a
 * random UUID, with a link built from a URL template handed out. preProcessUrl and
 * extractContentUrl later resolve a link whose path ends in generatePreSignedS3Link back to a
 * freshly signed one, but only while the hit is SUBMITTED and has no hit assignment record.
 */
package com.zallero.appliance.impl;

import com.zallero.appliance.ITaskPreviewTokenService;
import com.zallero.appliance.model.CredentialsDTO;
import com.zallero.requester.model.AwsHit;
import com.zallero.requester.model.AwsHitAssignment;
import com.zallero.requester.model.EndpointTask;
import com.zallero.requester.model.EndpointTaskAssignment;
import com.zallero.requester.model.enums.AwsHitProcessingStatusEnum;
import com.zallero.requester.service.task.IEndpointTaskAssignmentService;
import com.zallero.requester.service.task.ITaskAssignmentService;
import com.google.common.collect.Collections2;
import com.dorsadex.service.properties.S3PresignProperties;
import com.dorsadex.service.properties.S3Properties;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.common.util.UrlUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class contains functions that process the S3 prefixed URLs. This logic
 * is required to create pre-signed links to documents stored in S3 buckets
 * that have configured credentials.
 * 
 */

@Service
public class S3SecuredDocumentsHandler {

    /**
     * Format template: the first %s takes the alternation of quoted S3 hosts and the second the
     * alternation of quoted bucket names, while %% becomes a literal % inside the path character
     * class. An optional leading quote (", ' or &quot;) belongs to the whole match, group 1 is the
     * bare URL and group 2 the optional closing quote, so a replacement removes both quotes and
     * writes them back itself.
     */
    private static final String FULL_S3_URL_REPLACE_REGEXP = "(?:\\\"|'|&quot;)?(http(?:s?):\\/\\/(?:%s)/(?:%s)\\/[\\w\\/\\-\\.%%\\+]+)(\\\"|'|&quot;)?";
    private static final Logger logger = LoggerFactory.getLogger(S3SecuredDocumentsHandler.class);
    /**
     * Matches the scheme, one configured S3 host and the slash after it, at the start of the
     * string; removing this prefix leaves bucket/key.
     */
    private static final String URL_CHECK_REGEXP = "^http(?:s?):\\/\\/(?:%s)\\/";
    /**
     * Group 1 is everything before the last &Signature= because its \S* is greedy, group 2 is that
     * marker and group 3 the rest of the URL.
     */
    private static final String S3_SIGNATURE_URL_PATTERN = "(^http(?:s?):\\/\\/(?:%s)\\/\\S*)(&Signature=)(\\S*)";
    /**
     * Prefixes accepted by isSecuredS3BucketUrl besides the configured endpoint; they are compared
     * literally and are not part of the compiled host list.
     */
    private static final String HTTP_S3_PREFIX = "http://s3.";
    private static final String HTTPS_S3_PREFIX = "https://s3.";

    @Autowired
    private IEndpointTaskAssignmentService endpointTaskAssignmentService;

    @Autowired
    private ITaskAssignmentService taskAssignmentService;

    @Autowired
    private ITaskPreviewTokenService taskPreviewTokenService;

    @Autowired
    private S3ClientService s3ClientService;
    
    /**
     * Supplies the bucket-to-credentials map, both pre-sign timeouts and the maximum accepted URL
     * length.
     */
    @Autowired
    private S3PresignProperties s3PresignProperties;
    
    /**
     * Its endpoint URL adds a second host to every pattern and decides whether signed links are
     * upgraded to https.
     */
    @Autowired
    private S3Properties s3Properties;
    
    /**
     * Always the first host in each compiled pattern, whether or not an endpoint is configured.
     */
    private static final String AMAZON_S3_URL = "s3.amazonaws.com";

    private static final String SLASH = "/";

    /**
     * Strips the scheme and host prefix from a URL; it is always compiled because the host list is
     * never empty.
     */
    private Pattern urlReplacePattern;

    /**
     * Finds bucket URLs in templates; stays null when no bucket has credentials, and then the
     * template methods leave their input alone.
     */
    private Pattern s3UrlFindPattern;
    
    /**
     * Same prefix as urlReplacePattern followed by non-space characters, used with matches() so
     * the whole URL must be free of whitespace.
     */
    private Pattern urlCheckPattern;
    
    private Pattern signatureReplacePattern;

    /**
     * Used only to run encodeURIComponent, so encoding follows the JavaScript rules (for example a
     * space becomes %20, not +).
     */
    private ScriptEngine jsEngine;

    @PostConstruct
    public void init() {
        // Most public methods depend on the patterns built here. The find pattern is built once,
        // from the bucket keys present in the map at this point.
        String regexp = buildUrlFindRegexp(s3PresignProperties.getS3KeyMap());
        if (StringUtils.isNotBlank(regexp)) {
            s3UrlFindPattern = Pattern.compile(regexp);
        }
        
        String urlReplaceRegexp = buildUrlReplaceRegexp();
        if (StringUtils.isNotBlank(urlReplaceRegexp)) {
            urlReplacePattern = Pattern.compile(urlReplaceRegexp);
        }
        
        String urlCheckRegexp = buildUrlCheckRegexp(); 
        if (StringUtils.isNotBlank(urlCheckRegexp)) {
            urlCheckPattern = Pattern.compile(urlCheckRegexp);
        }
        
        String signatureReplaceRegexp = buildSignatureReplaceRegexp();
        if (StringUtils.isNotBlank(signatureReplaceRegexp)) {
            signatureReplacePattern = Pattern.compile(signatureReplaceRegexp);
        }

        ScriptEngineManager factory = new ScriptEngineManager();
        jsEngine = factory.getEngineByName("JavaScript");
    }

    /**
     * Extracts the secured S3 bucket URLs required to display the content of
     * the form to HIT processor.
     * 
     * @param assignmentId
     * @param dataUUID
     * @return
     */
    public String extractContentUrl(String assignmentId, String dataUUID) {
        // Reads the URL that generateS3LinkGeneratorForAssignment saved under dataUUID; the worker
        // id kept beside it under the _WORKER key is only logged. Returns an empty string rather
        // than null when the assignment is unavailable or nothing is stored, which preProcessUrl
        // treats as keeping the original link.
        EndpointTaskAssignment assignment = endpointTaskAssignmentService.getByAssignmentId(assignmentId);
        if (isDocumentAvailable(assignment)) {
            Map<String, String> documents = assignment.getDocumentsUrl();
            String savedUrl = documents.get(dataUUID);
            String s3UrlWorkerId = documents.get(getWorkerKey(dataUUID));
            logger.info("Worker #{} got document url: {} for assignment: {}", s3UrlWorkerId, savedUrl, assignmentId);
            if (StringUtils.isNotBlank(savedUrl)) {
                return generatePreSignedLinkString(savedUrl);
            }
        }
        return "";
    }

    /**
     * Converts provided s3 url to http secured link to s3 bucket document. If
     * a url template is given, the s3 url is saved as document in the
     * assignment and the link built from the template is returned.
     * 
     * @param assignmentId
     * @param s3Url
     * @param urlTemplate
     * @param workerId
     * @return
     */
    public String preSignS3URLForAssignment(String assignmentId, String s3Url, String urlTemplate, String workerId) {
        // The URL is changed only when the assignment is available and its bucket has credentials;
        // otherwise it is returned as given. If filling the template fails, the call falls through
        // to a direct pre-signed link instead of failing.
        EndpointTaskAssignment assignment = endpointTaskAssignmentService.getByAssignmentId(assignmentId);
        if (isDocumentAvailable(assignment) && StringUtils.isNotBlank(s3Url) && isSecuredS3BucketUrl(s3Url)) {
            if (StringUtils.isNotBlank(urlTemplate)) {
                try {
                    return generateS3LinkGeneratorForAssignment(assignment, s3Url, urlTemplate, workerId);
                } catch (MalformedURLException | URISyntaxException e) {
                    logger.error("Error while generating", e);
                }
            }
            return generatePreSignedLinkString(s3Url);
        } else {
            return s3Url;
        }
    }

    /**
     * Generates s3 link string with the preview timeout to enable preview
     * functionality.
     * 
     * @param url
     * @return
     */
    public String generatePreSignedPreviewLinkString(String url) {
        // Same as the default variant but uses the separate preview timeout from the properties.
        return generatePreSignedLinkString(url, Integer.valueOf(s3PresignProperties.getPreSignedPreviewTimeout()));
    }

    /**
     * Generates s3 link string with the default pre-signed timeout.
     * 
     * @param url
     * @return
     */
    public String generatePreSignedLinkString(String url) {
        return generatePreSignedLinkString(url, Integer.valueOf(s3PresignProperties.getPreSignedTimeout()));
    }
    
    /**
     * Generates and encodes s3 link string with the preview timeout to enable
     * preview functionality.
     * 
     * @param url
     * @return
     */
    public String generateAndEncodePreSignedPreviewLinkString(String url) {
        return generateAndEncodePreSignedLinkString(url, Integer.valueOf(s3PresignProperties.getPreSignedPreviewTimeout()));
    }

    /**
     * Generates and encodes s3 link string with the default pre-signed timeout.
     * 
     * @param url
     * @return
     */
    public String generateAndEncodePreSignedLinkString(String url) {
        return generateAndEncodePreSignedLinkString(url, Integer.valueOf(s3PresignProperties.getPreSignedTimeout()));
    }
    
    /**
     * Signs first and then applies encodeURIComponent to the signed URL, so it can sit inside
     * another URL's query; if signing is not possible, the original URL is encoded instead.
     */
    public String generateAndEncodePreSignedLinkString(String url, Integer preSignedTimeout) {
        String preSignedUrl = generatePreSignedLinkString(url, preSignedTimeout);
        return encodeURLString(preSignedUrl);
    }

    public String generatePreSignedLinkString(String url, Integer preSignedTimeoutSeconds) {
        URL preSignedLink = generatePreSignedLink(url, preSignedTimeoutSeconds);
        String resultUrl = url;

        if (preSignedLink != null) {
            resultUrl = preSignedLink.toString();
            // use https unless the configured S3 endpoint is plain http
            String s3EndpointUrl = s3Properties.getS3EndpointUrl();
            boolean httpsS3Url = StringUtils.isBlank(s3EndpointUrl) ? true
                    : !s3EndpointUrl.startsWith("http://");

            if (resultUrl.startsWith("http://") && httpsS3Url) {
                resultUrl = resultUrl.replaceFirst("http://", "https://");
            }
        }
        return resultUrl;
    }

    /**
     * Encodes the provided url string with JavaScript encodeURIComponent.
     * 
     * @param url
     * @return
     */
    public String encodeURLString(String url) {
        try {
            // Bindings are created per call, so each call has its own url variable; on a
            // ScriptException the unencoded URL is returned.
            Bindings bindings = jsEngine.createBindings();
            bindings.put("url", url);
            Object eval = jsEngine.eval("encodeURIComponent(url)", bindings);
            url = eval.toString();
        } catch (ScriptException e) {
            logger.error("", e);
        }
        return url;
    }
    /**
     * Transforms the link, so it will redirect to generation of S3 Link if
     * needed.
     * 
     * @param urlString
     *            - url to transform in case if it's needed
     * @return resulting string.
     */
    public String preProcessUrl(String urlString) {
        if (StringUtils.isNotBlank(urlString)) {
            try {
                URL url = new URL(urlString);
                String path = url.getPath();
                // Query keys are read as the lower-case names assignmentid and datauuid. Any other
                // path, a blank or unparsable URL, or a document no longer available leaves the
                // URL unchanged.
                if (path.endsWith("generatePreSignedS3Link")) {
                    // resolve the stored document link to a pre-signed one
                    String query = url.getQuery();
                    Map<String, String> parameters = UrlUtils.parseQueryString(query);
                    String assignmentId = parameters.get("assignmentid");
                    String dataUUID = parameters.get("datauuid");
                    String preSignedLink = extractContentUrl(assignmentId, dataUUID);
                    if (StringUtils.isNotBlank(preSignedLink)) {
                        return preSignedLink;
                    }
                }

            } catch (MalformedURLException e) {
                logger.error("Error while parsing URL " + urlString);
            }
        }
        return urlString;
    }

    /**
     * Generates Presigned URL to the S3 bucket. It utilizes bucket credentials
     * map.
     * 
     * @param url
     * @return
     */
    public URL generatePreSignedLink(String url, Integer preSignedTimeoutSeconds) {
        if (StringUtils.isNotBlank(url)) {
            Matcher checkMatcher = urlCheckPattern.matcher(url);
            if (checkMatcher.matches()) {
                String s3BucketPath = extractBucketPathFromUrl(url);
                String bucketName = extractBucketNameFromPath(s3BucketPath);
                String keyName = extractKeyNameFromPath(s3BucketPath);
                CredentialsDTO credentials = s3PresignProperties.getS3KeyMap().get(bucketName);
                return s3ClientService.generatePreSignedURL(bucketName, keyName, credentials, preSignedTimeoutSeconds);
            } 
        }
        logger.debug("Unable to create secured link for this S3 document.");
        return null;
    }

    /**
     * Returns bucket name from provided url.
     * 
     * @param url
     * @return
     */
    public String extractBucketNameFromUrl(String url) {
        String s3BucketPath = extractBucketPathFromUrl(url);
        return extractBucketNameFromPath(s3BucketPath);
    }

    /**
     * Checks if the url points to an S3 bucket that has configured credentials.
     * 
     * @param url
     * @return
     */
    public boolean isSecuredS3BucketUrl(String url) {
        // A configured maximum of 0 means no limit (-1). Otherwise the URL must be strictly
        // shorter, so with 2048 a URL of exactly 2048 characters is rejected.
        int maxUrlLength = s3PresignProperties.getMaxS3UrlLength() != 0 ? s3PresignProperties.getMaxS3UrlLength() : -1;
        boolean hasCorrectLength = StringUtils.isNotBlank(url) && (url.length() < maxUrlLength || maxUrlLength == -1);

        String endpointUrl = s3Properties.getS3EndpointUrl();
        // The host test here is by prefix: http(s)://s3. or the endpoint exactly as configured,
        // scheme included. Only a bucket with an entry in the credentials map counts as secured.
        boolean isS3Path = hasCorrectLength && (url.startsWith(HTTP_S3_PREFIX) || url.startsWith(HTTPS_S3_PREFIX)
                || (StringUtils.isNotBlank(endpointUrl) && url.startsWith(endpointUrl)));
        if (isS3Path) {
            String bucketName = extractBucketNameFromUrl(url);

            CredentialsDTO credentials = s3PresignProperties.getS3KeyMap().get(bucketName);
            return credentials != null;
        }
        return false;
    }

    /**
     * Checks if provided template contains secured content.
     * 
     * @param template
     * @return
     */
    public boolean isTemplateContainsSecuredContent(String template) {
        // Uses find(), so one bucket URL anywhere in the template is enough.
        if (s3UrlFindPattern != null) {
            Matcher urlMatcher = s3UrlFindPattern.matcher(template);
            return urlMatcher.find();
        }
        return false;
    }

    /**
     * Procesess the string template, and creates secured links to S3 secured
     * content.
     * 
     * @param template
     * @return
     * @throws MalformedURLException
     */
    public String processStringTemplate(String template, boolean isPreview) throws MalformedURLException {
        String oldTemplate = template;
        if (s3UrlFindPattern != null) {
            Matcher urlMatcher = s3UrlFindPattern.matcher(template);
            StringBuffer sb = new StringBuffer(template.length());
            // Cache is per call, so a URL that appears several times is signed once and every
            // occurrence gets the same link.
            Map<String, String> presignedUrlCache = new HashMap<>();
            // A match skipped without appendReplacement is not lost, because the next
            // appendReplacement or appendTail copies it unchanged from the last append position.
            while (urlMatcher.find()) {
                // returns whole match including surrounding quotes
                String fullString = urlMatcher.group(0);
                // returns the url itself without quotes
                String urlToReplace = urlMatcher.group(1);
                String value;
                if (isPreview) {
                    value = presignedUrlCache.computeIfAbsent(urlToReplace, this::generatePreSignedPreviewLinkString);
                } else {
                    value = presignedUrlCache.computeIfAbsent(urlToReplace, this::generatePreSignedLinkString);
                }
                if (StringUtils.isNotBlank(value)) {
                    // The whole match, closing quote included, is replaced, so the leading quote
                    // is written on both sides; for example &quot;URL&quot; becomes &quot;signed
                    // URL&quot;. Matcher.quoteReplacement keeps any $ or \ in the signed URL
                    // literal.
                    String quote = selectQuotes(fullString);
                    urlMatcher.appendReplacement(sb, quoteReplacement(value, quote));
                }
            }
            urlMatcher.appendTail(sb);
            template = sb.toString();
        }
        return template;
    }

    /**
     * Removes the query (signature) from the presigned URL.
     * 
     * @param url
     * @return
     */
    public String clearPreSignedURL(String url) {
        try {
            URIBuilder builder = new URIBuilder(url);
            builder.removeQuery();
            url = builder.build().toASCIIString();
        } catch (URISyntaxException e) {
            logger.error("Unable to remove signature from s3 bucket url {}", e);
        }
        return url;
    }

    /**
     * Builds redirect url, with preview token.
     * 
     * @param previewUrl
     * @return
     */
    public String getRedirectToPreviewUrl(String previewUrl) {
        if (StringUtils.isNotBlank(previewUrl)) {
            try {
                // A failed token lookup only omits the taskPreviewToken parameter, and the URL is
                // still rebuilt; a URL that URIBuilder cannot parse is returned unchanged.
                URIBuilder builder = new URIBuilder(previewUrl);
                String token = "";
                try {
                    token = taskPreviewTokenService.getToken();
                } catch (ExecutionException e) {
                    logger.error("Unable to generate preview token for task. Preview will be unavailable.");
                }
                if (StringUtils.isNotBlank(token)) {
                    builder.addParameter("taskPreviewToken", token);
                }
                previewUrl = builder.build().toASCIIString();
            } catch (URISyntaxException e) {
                logger.error("Unable to redirect to incorrect URL", e);
            }
        }
        return previewUrl;
    }

    /**
     * Replaces the signature in the encoded url with the signature taken from
     * the base url.
     */
    public String replaceEncodedSignature(String encodedUrl, String baseUrl) {
        // The pattern always has exactly three groups. The base URL is reduced to group 3, the
        // text after its last &Signature=, which then replaces the text after the encoded URL's
        // last &Signature=, so ...&Signature=OLD with base ...&Signature=NEW gives
        // ...&Signature=NEW.
        Matcher encodedMatcher = signatureReplacePattern.matcher(encodedUrl);
        if (encodedMatcher.matches() && encodedMatcher.groupCount() == 3) {
            Matcher urlMatcher = signatureReplacePattern.matcher(baseUrl);
            String signature = urlMatcher.replaceFirst("$3");
            encodedUrl = encodedMatcher.replaceFirst("$1$2" + signature);
        }
        return encodedUrl;
    }

    private String selectQuotes(String fullMatchResult) {
        // Checked in the order double quote, single quote, &quot;; an empty result means the URL
        // had no leading quote and none is written back.
        final String[] quotes = { "\"", "'", "&quot;" };
        for (String quote : quotes) {
            if (StringUtils.isNotBlank(fullMatchResult) && fullMatchResult.startsWith(quote)) {
                return quote;
            }
        }
        return "";
    }

    private String generateS3LinkGeneratorForAssignment(EndpointTaskAssignment assignment, String s3Url,
            String downloadUrl, String workerId) throws MalformedURLException, URISyntaxException {
        Map<String, String> documentsUrl = assignment.getDocumentsUrl();
        // A fresh UUID per call means each request adds a new document entry instead of
        // overwriting an earlier one.
        String documentUUID = UUID.randomUUID().toString();
        String resultURL = null;
        resultURL = addParametersToURL(downloadUrl, assignment.getAssignmentId(), documentUUID);
        documentsUrl.put(documentUUID, s3Url);
        // remember which worker the document link was generated for
        if (StringUtils.isNotBlank(workerId)) {
            documentsUrl.put(getWorkerKey(documentUUID), workerId);
        }
        assignment.setDocumentsUrl(documentsUrl);
        // Persisting the assignment is what lets extractContentUrl find the UUID later.
        endpointTaskAssignmentService.updateTaskAssignment(assignment);
        return resultURL;
    }

    private String getWorkerKey(String documentUUID) {
        // The key lives in the same map as the document entry, so abc becomes abc_WORKER.
        return documentUUID + "_WORKER";
    }

    private String quoteReplacement(String replacement, String quote) {
        return quote + Matcher.quoteReplacement(replacement) + quote;
    }

    private String addParametersToURL(String hostAndPath, String assignmentId, String fieldUUID)
            throws MalformedURLException, URISyntaxException {
        try {
            // The first %s receives the assignment id and the second the UUID.
            // IllegalFormatException covers bad conversions and too few arguments (e.g. a third
            // %s), and is turned into MalformedURLException so the caller can fall back.
            return String.format(hostAndPath, assignmentId, fieldUUID);
        } catch (IllegalFormatException e) {
            throw new MalformedURLException("Invalid download URL template: " + e.getMessage());
        }
    }

    private String extractBucketPathFromUrl(String url) {
        // Removes only a leading scheme, host and slash; a URL on any other host is returned
        // whole.
        Matcher replaceMatcher = urlReplacePattern.matcher(url);
        return replaceMatcher.replaceFirst("");
    }

    private String extractBucketNameFromPath(String path) {
        // Takes the text before the first slash after an optional leading slash, so docs/a.pdf
        // gives docs, while docs alone gives null.
        int startSubstringPoint = 0;
        if (path.startsWith(SLASH)) {
            startSubstringPoint = 1;
        }

        int slashIndex = path.indexOf(SLASH, startSubstringPoint);

        if (slashIndex == -1) {
            return null;
        }

        return path.substring(startSubstringPoint, slashIndex);
    }

    private String extractKeyNameFromPath(String path) {
        // Takes what follows the first slash, so docs/a/b.pdf gives a/b.pdf.
        int startSubstringShift = 1;
        if (path.startsWith(SLASH)) {
            startSubstringShift = 2;
        }
        return path.substring(path.indexOf(SLASH, startSubstringShift) + startSubstringShift);
    }

    private boolean isDocumentAvailable(EndpointTaskAssignment assignment) {
        // Available only while the endpoint task's hit is SUBMITTED and no hit assignment record
        // exists with the same assignment id; a null endpoint assignment counts as unavailable.
        if (assignment != null) {
            AwsHitAssignment hitAssignment = taskAssignmentService.getByAssignmentId(assignment.getAssignmentId());
            EndpointTask et = assignment.getTask();
            AwsHit hit = et.getAwsHit();
            if (hitAssignment == null && AwsHitProcessingStatusEnum.SUBMITTED == hit.getProcessingStatus()) {
                return true;
            } else {
                logger.debug("Document is currently not available for hit assignment {}. Hit processing status: {}",
                        assignment.getAssignmentId(), hit.getProcessingStatus());
            }
        } else {
            logger.debug("Unable to load document to expired or unavailable assignment. EndpointTaskAssignment is null");
        }
        return false;
    }

    private String buildUrlFindRegexp(Map<String, CredentialsDTO> keys) {
        // Bucket names are regex-quoted so dots in them match literally; with no buckets, the
        // empty result leaves s3UrlFindPattern null.
        Collection<String> buckets = Collections2.transform(keys.keySet(), Pattern::quote);
        String[] urls = getS3Urls();
        String[] bucketNames = buckets.toArray(new String[buckets.size()]);
        if (CollectionUtils.isNotEmpty(buckets)) {
            String joinedUrl = StringUtils.join(urls, "|");
            String joinedBuckets = StringUtils.join(bucketNames, "|");
            return String.format(FULL_S3_URL_REPLACE_REGEXP, joinedUrl, joinedBuckets);
        }
        return "";
    }

    private String buildUrlReplaceRegexp() {
        return getUrl(URL_CHECK_REGEXP);
    }

    private String buildSignatureReplaceRegexp() {
        return getUrl(S3_SIGNATURE_URL_PATTERN);
    }

    private String getUrl(String urlCheckRegexp) {
        String[] urls = getS3Urls();
        return String.format(urlCheckRegexp, StringUtils.join(urls, "|"));
    }

    private String clearEndpointUrl(String s3EndpointUrl) {
        if (StringUtils.isNotBlank(s3EndpointUrl)) {
            if (s3EndpointUrl.startsWith("http://") || s3EndpointUrl.startsWith("https://")) {
                s3EndpointUrl = s3EndpointUrl.replaceFirst("http(?:s?):\\/\\/", "");
            } 
            
            if (s3EndpointUrl.endsWith("/")) {
                s3EndpointUrl = s3EndpointUrl.substring(0, s3EndpointUrl.length() - 1);
            }
        }
        return s3EndpointUrl;
    }
    
    private String buildUrlCheckRegexp() {
        // The added \S* lets matches() accept the rest of the URL after the host.
        return buildUrlReplaceRegexp() + "\\S*";
    }

    private String[] getS3Urls() {
        List<String> s3Urls = new ArrayList<>();
        // Each host is regex-quoted, and the hosts are joined with | by the callers.
        s3Urls.add(Pattern.quote(AMAZON_S3_URL));
        if (StringUtils.isNotBlank(s3Properties.getS3EndpointUrl())) {
            String endpointUrl = clearEndpointUrl(s3Properties.getS3EndpointUrl());
            s3Urls.add(Pattern.quote(endpointUrl));
        }
        return s3Urls.toArray(new String[s3Urls.size()]);
    }

}
