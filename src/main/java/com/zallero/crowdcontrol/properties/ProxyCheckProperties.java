/*
 * Exposes two configuration values, the DNS IP and connection timeout for proxy checks, both kept
 * as raw strings that callers must parse.
 */
package com.zallero.crowdcontrol.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ProxyCheckProperties {

    @Value("${proxy.check.google.dns.ip}")
    private String proxyCheckDnsIp;

    @Value("${proxy.check.connection.timeout}")
    private String connectionTimeout;

    public String getProxyCheckDnsIp() {
        return proxyCheckDnsIp;
    }

    public String getConnectionTimeout() {
        return connectionTimeout;
    }
}
