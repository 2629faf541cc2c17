package com.dorsadex.service.tableau.dto.request;

/**
 * The credentials part of a Tableau sign-in request: {@code {"name", "password", "site":
 * {"contentUrl"}}}.
 */
public class CredentialDataRequest {

    private final String name;

    private final String password;

    private final Site site;

    /**
     * The site name becomes the content URL of the nested site object.
     */
    public CredentialDataRequest(final String name, final String password, final String siteName) {
        this.name = name;
        this.password = password;
        // A Site is always built, so the request has a site object even when siteName is null.
        this.site = new Site(siteName);
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public Site getSite() {
        return site;
    }

    /**
     * The site to sign in to, named by its content URL.
     */
    public static class Site {

        private final String contentUrl;

        public Site(final String contentUrl) {
            this.contentUrl = contentUrl;
        }

        public String getContentUrl() {
            return contentUrl;
        }
    }
}
