/*
 * Holds four submit-form URLs, sandbox and production, each in a plain and a secure variant, read
 * from properties that have no defaults.
 */
package com.dorsadex.service.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HtmlRenderUrlProperties {

    /**
     * The property keys are the bare field names, with no dotted prefix.
     */
    @Value("${sandboxMturkSubmitFormUrl}")
    private String sandboxMturkSubmitFormUrl;

    @Value("${productionMturkSubmitFormUrl}")
    private String productionMturkSubmitFormUrl;

    @Value("${secureSandboxMturkSubmitFormUrl}")
    private String secureSandboxMturkSubmitFormUrl;

    @Value("${secureProductionMturkSubmitFormUrl}")
    private String secureProductionMturkSubmitFormUrl;

    public String getSandboxMturkSubmitFormUrl() {
        return sandboxMturkSubmitFormUrl;
    }

    public String getProductionMturkSubmitFormUrl() {
        return productionMturkSubmitFormUrl;
    }

    public String getSecureSandboxMturkSubmitFormUrl() {
        return secureSandboxMturkSubmitFormUrl;
    }

    public String getSecureProductionMturkSubmitFormUrl() {
        return secureProductionMturkSubmitFormUrl;
    }

}
