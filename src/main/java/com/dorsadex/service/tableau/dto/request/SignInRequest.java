/*
 * Wraps one credentials object built from username, password and site name; it is created once in
 * the constructor and never replaced.
 */
package com.dorsadex.service.tableau.dto.request;

public class SignInRequest {

    private final CredentialDataRequest credentials;

    public SignInRequest(final String username, final String password, final String siteName) {
        credentials = new CredentialDataRequest(username, password, siteName);
    }

    public CredentialDataRequest getCredentials() {
        return credentials;
    }

}
