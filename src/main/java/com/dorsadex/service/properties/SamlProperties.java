/*
 * Holds SAML single sign-on settings: an enable flag, IdP metadata as inline text or through a
 * file property, SP metadata, the username attribute, an entity base URL and a response skew.
 * Plain values arrive through Spring placeholders and the rest through @SecureProperty; nothing is
 * derived or checked here.
 */
package com.dorsadex.service.properties;

import com.dorsadex.secretmanagement.integration.SecureProperty;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("samlProperties")
public class SamlProperties {
    public static final String PROPERTY_SAML_ENABLE = "wf.sso.saml.enable";
    public static final String PROPERTY_SP_METADATA = "wf.sso.saml.sp.metadata";
    public static final String PROPERTY_USERNAME_ATTRIBUTE = "wf.sso.saml.username.attribute";
    public static final String PROPERTY_IDP_METADATA = "wf.sso.saml.idp.file.metadata";

    /**
     * SSO is off when the property is unset.
     */
    @Value("${" + PROPERTY_SAML_ENABLE + ":false}")
    private boolean ssoAuthenticationEnabled;

    @SecureProperty("wf.sso.saml.idp.metadata")
    private String metadata;

    @SecureProperty(PROPERTY_IDP_METADATA)
    private String fileMetadata;

    @SecureProperty(value = PROPERTY_USERNAME_ATTRIBUTE, defaultValue = "none")
    private String usernameAttribute;

    @SecureProperty(value = PROPERTY_SP_METADATA, defaultValue = "none")
    private String metadataSP;

    /**
     * Defaults to the literal text none, not null, when unset.
     */
    @Value("${wf.sso.saml.entity.base.url:none}")
    private String baseUrl;

    /**
     * Has no default and is kept as raw text; no numeric parsing happens in this class.
     */
    @Value("${wf.sso.saml.response.skew}")
    private String responseSkew;

    public boolean isSsoAuthenticationEnabled() {
        return ssoAuthenticationEnabled;
    }

    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getFileMetadata() {
        return fileMetadata;
    }

    public String getMetadataSP() {
        return metadataSP;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getResponseSkew() {
        return responseSkew;
    }
}
