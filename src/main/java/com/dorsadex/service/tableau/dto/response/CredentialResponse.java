/*
 * Mutable holder for one TableauCredential, returned unchanged by the getter; the field stays null
 * until setCredentials is called.
 */
package com.dorsadex.service.tableau.dto.response;

import com.dorsadex.service.tableau.model.TableauCredential;

public class CredentialResponse {

    private TableauCredential credentials;

    public TableauCredential getCredentials() {
        return credentials;
    }

    public void setCredentials(final TableauCredential credentials) {
        this.credentials = credentials;
    }

}
