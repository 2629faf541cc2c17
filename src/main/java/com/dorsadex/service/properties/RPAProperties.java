/*
 * Reads the optional Selenium server settings and, after injection, builds a
 * SeleniumServerLocation from them. If no host is set, the location is left null.
 * getSeleniumServer returns that prebuilt object. getBaseUrl instead joins protocol, host and port
 * straight from the raw fields, without any quota prefix. init is the only place the location is
 * built, so it reflects the values as they were at injection.
 */
package com.dorsadex.service.properties;

import com.zallero.crowdcontrol.webharvest.selenium.SeleniumServerLocation;
import com.dorsadex.utils.logger.ConfigLogger;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RPAProperties {

    /**
     * 15 * 60 * 1000 = 900000 milliseconds, which is 15 minutes. This is the same number used as
     * the find.bot.timeout default below.
     */
    public static final int DEFAULT_FIND_BOT_TIMEOUT = 15 * 60 * 1000;

    /**
     * Public key names that match the host and quota placeholders below.
     */
    public static final String SERVER_HOST = "selenium.server.host";
    public static final String USER = "selenium.server.quota.user";
    public static final String HASH = "selenium.server.quota.hash";

    @Value("${selenium.server.protocol:#{null}}")
    private String seleniumServerProtocol;
    @Value("${selenium.server.quota.user:#{null}}")
    private String seleniumServerQuotaUser;
    @Value("${selenium.server.quota.hash:#{null}}")
    private String seleniumServerQuotaHash;
    @Value("${selenium.server.host:#{null}}")
    private String seleniumServerHost;
    @Value("${selenium.server.port:#{null}}")
    private int seleniumServerPort;
    @Value("${selenium.server.file:#{null}}")
    private String seleniumServerFile;
    @Value("${selenium.server.context:#{null}}")
    private String seleniumServerContext;
    @Value("${selenium.server.find.bot.timeout:900000}")
    private int findBotTimeout;

    private SeleniumServerLocation seleniumServerLocation;

    @PostConstruct
    public void init() {
        initSeleniumServerLocation();
    }

    public SeleniumServerLocation getSeleniumServer() {
        return seleniumServerLocation;
    }

    public String getBaseUrl() {
        return seleniumServerProtocol + "://" + seleniumServerHost + ":" + seleniumServerPort;
    }

    private void initSeleniumServerLocation() {
        // A null, empty or whitespace-only host means no location is created, and
        // getSeleniumServer then returns null.
        if (StringUtils.isBlank(seleniumServerHost)) {
            seleniumServerLocation = null;
            ConfigLogger.logger.info("seleniumServerHost is null. SeleniumServerLocation is not created.");
        } else {
            seleniumServerLocation = new SeleniumServerLocation();
            seleniumServerLocation.setProtocol(seleniumServerProtocol);

            // The quota prefix is added only when both the user and the hash are non-blank. With
            // user u and hash h, the stored host becomes u:h@ followed by the host.
            String quota = "";
            if (StringUtils.isNotBlank(seleniumServerQuotaUser) && StringUtils.isNotBlank(seleniumServerQuotaHash)) {
                quota = seleniumServerQuotaUser + ":" + seleniumServerQuotaHash + "@";
            }
            // The prefixed host goes into the location object, while the log statement below
            // prints the bare host.
            seleniumServerLocation.setHost(quota + seleniumServerHost);
            seleniumServerLocation.setPort(seleniumServerPort);
            seleniumServerLocation.setFile(seleniumServerFile);
            seleniumServerLocation.setContext(seleniumServerContext);
            seleniumServerLocation.setFindBotTimeout(findBotTimeout);
            // the quota hash is a credential, so only a mask is logged
            ConfigLogger.logger.info("Create SeleniumServerLocation : {}://{}{}{}{} with quota user : {}, and quota hash : {}",
                    seleniumServerLocation.getProtocol(), seleniumServerHost, seleniumServerLocation.getPortStringWithPrefix(),
                    seleniumServerLocation.getContext(), seleniumServerLocation.getFile(),
                    seleniumServerQuotaUser, StringUtils.isNotBlank(seleniumServerQuotaHash) ? "******" : seleniumServerQuotaHash);

        }
    }
}
