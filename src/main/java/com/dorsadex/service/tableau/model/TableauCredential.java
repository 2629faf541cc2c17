package com.dorsadex.service.tableau.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What a Tableau sign-in returns: the session token to send with later calls, the site and the
 * signed-in user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableauCredential {

    /**
     * Sent with the later calls of the session. The response fields not named here are dropped by
     * the class annotation.
     */
    private String token;

    private TableauSite site;

    private TableauUser user;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public TableauSite getSite() {
        return site;
    }

    public void setSite(TableauSite site) {
        this.site = site;
    }

    public TableauUser getUser() {
        return user;
    }

    public void setUser(TableauUser user) {
        this.user = user;
    }
}
