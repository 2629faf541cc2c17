/*
 * Gathers S3 settings injected by Spring and, once injection is done, turns two of them into
 * lookup maps. init runs after construction: initS3KeyMap parses the JSON text in s3ContextKeyMap
 * into a map from key to S3ContextKeyDTO, and initSecurityProviderMap copies each binding of the
 * optional naming Context into securityProviderMap under its binding name. The getters return the
 * stored values and the map fields themselves.
 */
package com.dorsadex.service.properties;

import com.zallero.crowdcontrol.webharvest.plugin.security.provider.ISecureEntryProvider;
import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.secretmanagement.integration.SecureProperty;
import com.dorsadex.utils.client.S3ContextKeyDTO;
import com.dorsadex.utils.logger.ConfigLogger;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class S3Properties {

    public static final String S3_ACCESS_KEY = "s3.access-key";
    public static final String S3_SECRET_KEY = "s3.secret-key";

    /**
     * #{null} as the placeholder default leaves the field null, not empty text, when
     * s3.endpoint.url is unset; securityProvider uses the same default.
     */
    @Value("${s3.endpoint.url:#{null}}")
    private String s3EndpointUrl;

    @SecureProperty(S3_ACCESS_KEY)
    private String s3AccessKey;

    @SecureProperty(S3_SECRET_KEY)
    private String s3SecretKey;

    /**
     * When unset, the signer type is the literal text S3SignerType.
     */
    @Value("${s3.signer.type:S3SignerType}")
    private String s3SignerType;

    @SecureProperty("s3.context.key.map")
    private String s3ContextKeyMap;

    @Value("${s3.security.provider:#{null}}")
    private Context securityProvider;

    @Value("${s3.recorder.images.bucket:recorder-images}")
    private String recorderImagesBucket;

    /**
     * Stays null until init runs initS3KeyMap.
     */
    private Map<String, S3ContextKeyDTO> s3KeyMap;

    /**
     * Created up front, so it is empty rather than null when no provider Context is set or the
     * listing fails.
     */
    private Map<String, ISecureEntryProvider> securityProviderMap = new HashMap<>();

    @PostConstruct
    public void init() {
        initS3KeyMap();
        initSecurityProviderMap();
    }

    public String getS3EndpointUrl() {
        return s3EndpointUrl;
    }

    public String getS3AccessKey() {
        return s3AccessKey;
    }

    public String getS3SecretKey() {
        return s3SecretKey;
    }

    public String getS3SignerType() {
        return s3SignerType;
    }

    public String getRecorderImagesBucket() {
        return recorderImagesBucket;
    }

    public Map<String, S3ContextKeyDTO> getS3KeyMap() {
        return s3KeyMap;
    }

    public Map<String, ISecureEntryProvider> getSecurityProviderMap() {
        return securityProviderMap;
    }

    private void initS3KeyMap() {
        // isEmpty covers both null and empty text, so an unset property gives an empty map instead
        // of a parse.
        if (StringUtils.isEmpty(s3ContextKeyMap)) {
            ConfigLogger.logger.debug("s3 key map empty.");
            s3KeyMap = new HashMap<>();
        } else {
            s3KeyMap = GsonUtils.GSON.fromJson(s3ContextKeyMap, new TypeToken<Map<String, S3ContextKeyDTO>>(){}.getType());
        }
    }

    private void initSecurityProviderMap() {
        if (securityProvider != null) {
            try {
                // Listing the empty name walks this context's own bindings. A NamingException
                // part-way through is only logged, and entries already added stay in the map; an
                // object that is not an ISecureEntryProvider raises ClassCastException, which this
                // catch does not handle.
                NamingEnumeration<Binding> list = securityProvider.listBindings("");
                while (list.hasMoreElements()) {
                    Binding binding = list.nextElement();
                    String name = binding.getName();
                    securityProviderMap.put(name, (ISecureEntryProvider) binding.getObject());
                }
            } catch (NamingException e) {
                ConfigLogger.logger.error("Failed to get s3 securityProvider", e);
            }
        }
    }
}
