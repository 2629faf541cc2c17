/*
 * Provides presigned S3 settings and a map of credentials keyed by context, parsed lazily from a
 * JSON string supplied through SecureProperty. The timeout, preview timeout and URL length keys
 * are each injected twice: once as ints with no default, and once as strings with defaults. When
 * the keys are set, the two getter families hold the same values in different types.
 */
package com.dorsadex.service.properties;

import com.zallero.appliance.model.CredentialsDTO;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.secretmanagement.integration.SecureProperty;
import com.dorsadex.utils.logger.ConfigLogger;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class S3PresignProperties {

    private static final Logger logger = ConfigLogger.logger;

    @SecureProperty("s3.context.key.map.presign")
    private String s3ContextPreSignKeyMap;

    @Value("${s3.preSignedTimeout}")
    private int preSignedTimeout;
    @Value("${s3.preSignedPreviewTimeout}")
    private int preSignedPreviewTimeout;
    @Value("${s3.maxUrlLength}")
    private int maxS3UrlLength;

    @Value("${s3.preSignedTimeout:30}")
    private String s3PreSignedTimeout;
    @Value("${s3.preSignedPreviewTimeout:2000}")
    private String s3PreSignedPreviewTimeout;
    @Value("${s3.maxUrlLength:200}")
    private String s3MaxUrlLength;

    private Map<String, CredentialsDTO> s3KeyMap;

    public String getS3ContextPreSignKeyMap() {
        return s3ContextPreSignKeyMap;
    }

    public int getPreSignedTimeout() {
        return preSignedTimeout;
    }

    public int getPreSignedPreviewTimeout() {
        return preSignedPreviewTimeout;
    }

    public int getMaxS3UrlLength() {
        return maxS3UrlLength;
    }

    public String getS3PreSignedTimeout() {
        return s3PreSignedTimeout;
    }

    public String getS3PreSignedPreviewTimeout() {
        return s3PreSignedPreviewTimeout;
    }

    public String getS3MaxUrlLength() {
        return s3MaxUrlLength;
    }

    /**
     * Builds the map on first use and keeps it in s3KeyMap. Later calls return that same cached
     * instance.
     */
    public Map<String, CredentialsDTO> getS3KeyMap() {
        if (s3KeyMap == null) {
            initS3PreSignKeyMap();
        }
        return s3KeyMap;
    }

    private void initS3PreSignKeyMap() {
        // A null or empty source gives an empty HashMap rather than null. The check is isEmpty,
        // not isBlank, so whitespace-only text is handed to the JSON parser.
        if (StringUtils.isEmpty(s3ContextPreSignKeyMap)) {
            logger.info("s3preSignKey map empty");
            s3KeyMap = new HashMap<>();
        } else {
            // The anonymous TypeToken subclass keeps the generic type Map<String, CredentialsDTO>
            // at run time, so Gson builds CredentialsDTO values instead of plain maps. For
            // example, {"ctx":{...}} maps the key ctx to one CredentialsDTO.
            Type mapType = new TypeToken<Map<String, CredentialsDTO>>() {}.getType();
            s3KeyMap = GsonUtils.GSON.fromJson(s3ContextPreSignKeyMap, mapType);
        }
    }
}
