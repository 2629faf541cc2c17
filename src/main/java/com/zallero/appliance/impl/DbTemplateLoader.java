/*
 * Lets FreeMarker load templates through an external service, treating each template name as a
 * UUID. The source object returned by the lookup is the service's Template. The reader and
 * last-modified calls read its content and its version timestamp. Each call runs inside
 * AccessController.doPrivileged.
 */
package com.zallero.appliance.impl;

import com.zallero.appliance.IExternalService;
import com.zallero.requester.model.Template;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Load templates from DB
 * 
 */
public class DbTemplateLoader implements TemplateLoader {
    @Autowired
    private IExternalService externalService;

    /**
     * Any checked exception from the service lookup is replaced by an IOException with a fixed
     * message.
     */
    @Override
    public Object findTemplateSource(final String uuid) throws IOException {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws Exception {
                    return externalService.getTemplateByUUID(uuid);
                }
            });
        } catch (PrivilegedActionException e) {
            throw new IOException("Template cannot be found");
        }
    }

    /**
     * FreeMarker compares this value to decide whether a cached template is stale. It is the
     * millisecond time of the template version's last modification, and any source that is not a
     * Template fails the cast.
     */
    @Override
    public long getLastModified(final Object templateSource) {
        return (Long) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Long run() {
                return ((Template) templateSource).getVersion().getLastModified().getTime();
            }
        });
    }

    @Override
    public Reader getReader(final Object templateSource, final String encoding) throws IOException {
        try {
            return (Reader) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws IOException {
                    // IllegalArgumentException is unchecked, so doPrivileged passes it straight
                    // through rather than wrapping it in PrivilegedActionException.
                    if (!(templateSource instanceof Template)) {
                        throw new IllegalArgumentException(
                                "templateSource is a: " + templateSource.getClass().getName());
                    }
                    return new StringReader(((Template) templateSource).getContent());
                }
            });
        } catch (PrivilegedActionException e) {
            throw (IOException) e.getException();
        }
    }

    /**
     * The source holds no open resource, since its content is already in memory.
     */
    @Override
    public void closeTemplateSource(final Object templateSource) throws IOException {
        // No action needed
    }
}
