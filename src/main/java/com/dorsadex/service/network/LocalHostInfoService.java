/*
 * Finds the host name and IP address of the running node. The name comes from the configured
 * application host URL and the address from the JVM's local host lookup. Both methods log a
 * failure and return null instead of throwing.
 */
package com.dorsadex.service.network;

import com.dorsadex.service.properties.ApplicationPropertiesBean;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalHostInfoService {
    private static final Logger logger = LoggerFactory.getLogger(LocalHostInfoService.class);

    @Autowired
    private ApplicationPropertiesBean applicationProperties;

    /**
     * Returns a local host name based on the application host property.
     * @return host name
     */
    public String getLocalHostName() {
        String res = null;
        try {
            URI uri = (new URL(applicationProperties.getApplicationHost())).toURI();
            return uri.getHost();
        } catch (Exception e) {
            // Catches every exception, including a null or malformed property and a URI syntax
            // error, so callers must handle a null result.
            logger.error("Failed to detect local host name", e);
        }

        return res;
    }

    /**
     * Returns a localhost address.
     * @return IP address
     */
    public String getLocalHostAddress() {
        String res = null;
        try {
            // Resolves the machine's own name to an address, so the result depends on the
            // operating system's name resolution.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logger.error("Failed to detect local host address", e);
        }

        return res;
    }
}
