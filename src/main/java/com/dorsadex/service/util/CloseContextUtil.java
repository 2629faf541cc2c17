/*
 * Static helper that closes the given Spring web context and then ends the JVM with exit status 0.
 */
package com.dorsadex.service.util;

import org.springframework.web.context.ConfigurableWebApplicationContext;

public class CloseContextUtil {

    private CloseContextUtil() {
    }

    public static void closeSpringContextAndExitApplication(ConfigurableWebApplicationContext appContext) {
        appContext.close();
        System.exit(0);
    }
}
