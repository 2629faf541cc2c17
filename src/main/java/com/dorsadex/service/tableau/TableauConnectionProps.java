/*
 * Connection settings needed to sign in to the remote server and choose the project whose
 * workbooks are used.
 */
package com.dorsadex.service.tableau;

public interface TableauConnectionProps {
    String getHost();

    String getSiteName();

    String getUsername();

    String getPassword();

    String getProjectName();
}
