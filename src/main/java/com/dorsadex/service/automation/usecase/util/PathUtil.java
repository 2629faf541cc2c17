/*
 * Static helpers that turn an external folder, a use-case folder and a relative path into a Path,
 * an open InputStream or the file's text. Each helper joins the three strings by plain
 * concatenation, so separators must already be in the values. A null external folder means the
 * joined name is looked up as a classpath resource through this class's class loader; otherwise it
 * is opened from the file system. createContent builds on getInputStream, while createPath
 * resolves the name on its own.
 */
package com.dorsadex.service.automation.usecase.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathUtil {

    private static final Logger logger = LoggerFactory.getLogger(PathUtil.class);

    private PathUtil() {
    }

    /**
     * In classpath mode this returns null when the resource is missing or its URL is not a valid
     * URI. Paths.get on a URI also needs a file system for its scheme: a file: URL works, but a
     * resource inside a jar needs its file system to exist already.
     */
    static Path createPath(String externalAutomationFolder, String automationFolder, String path) {
        if (externalAutomationFolder == null) {
            URL resource = null;
            try {
                resource = PathUtil.class.getClassLoader().getResource(automationFolder + path);
                return resource != null ? Paths.get(resource.toURI()) : null;
            } catch (URISyntaxException e) {
                logger.error(e.getMessage(),e);
                return null;
            }
        }
        // External mode builds the path without checking that it exists.
        return Paths.get(externalAutomationFolder + automationFolder + path);
    }

    /**
     * The caller owns the returned stream and must close it; null means nothing was found.
     */
    static InputStream createInputStream(String externalAutomationFolder, String automationFolder, String path) {
        return getInputStream(externalAutomationFolder, automationFolder, path);
    }

    static String createContent(String externalAutomationFolder, String automationFolder, String path) {
        final InputStream resourceAsStream = getInputStream(externalAutomationFolder, automationFolder, path);
        if (resourceAsStream != null) {
            final StringBuilder content = new StringBuilder();
            // Lines are joined again with the platform separator, so CRLF input read on Linux
            // comes out with LF only. A separator also follows the last line, e.g. lines "a" and
            // "b" give "a\nb\n".
            final String lineSeparator = System.getProperty("line.separator");
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8))) {
                String line;
                while((line = reader.readLine()) != null) {
                    content.append(line);
                    content.append(lineSeparator);
                }
            } catch(final IOException e) {
                // A read error is only logged. The text read so far is still returned, so callers
                // cannot tell partial text from complete text.
                logger.error(e.getMessage(),e);
            } finally {
                try{
                    resourceAsStream.close();
                }catch(IOException e){
                    logger.error(e.getMessage(),e);
                }
            }
            return content.toString();
        }
        // Null, rather than an empty string, signals that no file or resource was found.
        return null;
    }

    private static InputStream getInputStream(String externalAutomationFolder, String automationFolder, String path) {
        InputStream resourceAsStream = null;
        if (externalAutomationFolder == null) {
            logger.debug("Reading content for " + automationFolder + path);
            resourceAsStream = PathUtil.class.getClassLoader().getResourceAsStream(automationFolder + path);
        } else {
            logger.debug("Reading content for " + externalAutomationFolder + automationFolder + path);
            try {
                resourceAsStream = new FileInputStream(externalAutomationFolder + automationFolder + path);
            } catch (FileNotFoundException e) {
                // A missing external file is logged at debug level only and yields null, which
                // matches the classpath case, where getResourceAsStream returns null.
                logger.debug("Content for " + externalAutomationFolder + automationFolder + path + " not found");
            }
        }
        return resourceAsStream;
    }
}
