package com.zallero.dorsadex.utils;

import java.io.File;

import javax.servlet.ServletContext;

public class WebFileUtils
{
    public final static String JAVAX_SERVLET_CONTEXT_TEMPDIR = "javax.servlet.context.tempdir";

    /**
     * Obtain the servlet container temp dir from the servlet context
     *
     * @param servletContext servlet context
     * @return servlet context tempdir (or null if servletContext is null)
     */
    public static File getTempDir(ServletContext servletContext)
    {
        File result = null;

        if (servletContext != null)
        {
            //javax.servlet.context.tempdir is defined in servlet container context
            result = (File) servletContext.getAttribute(JAVAX_SERVLET_CONTEXT_TEMPDIR);
        }

        return result;
    }
}
