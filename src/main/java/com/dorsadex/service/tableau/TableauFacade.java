/*
 * A thin REST client for the remote reporting server's API, built on RestTemplate. It signs in and
 * out, lists a user's workbooks, lists a workbook's views and requests trusted tickets. Every call
 * goes through executeRequest, which turns any exchange failure into a TableauRequestException and
 * returns only the response body. Sign-in yields a TableauCredential: its token goes in
 * TABLEAU_TOKEN_HEADER on later calls and its site and user ids fill URL templates, so callers
 * sign in first and sign out with the same token. URLs are the host plus a configured API prefix
 * plus a configured command; the trusted-ticket URL skips the prefix.
 */
package com.dorsadex.service.tableau;

import com.dorsadex.service.properties.tableau.TableauProperties;
import com.dorsadex.service.tableau.dto.request.SignInRequest;
import com.dorsadex.service.tableau.dto.response.CredentialResponse;
import com.dorsadex.service.tableau.dto.response.TableauViewsResponse;
import com.dorsadex.service.tableau.dto.response.TableauWorkBooksResponse;
import com.dorsadex.service.tableau.exceptions.ResponseException;
import com.dorsadex.service.tableau.exceptions.TableauException;
import com.dorsadex.service.tableau.exceptions.TableauRequestException;
import com.dorsadex.service.tableau.model.TableauCredential;
import com.dorsadex.service.tableau.model.TableauUser;
import com.dorsadex.service.tableau.model.TableauWorkBook;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

@Service
public class TableauFacade {

    /**
     * Filled with the request URL, site id and workbook id when a views response lacks its views
     * wrapper.
     */
    private static final String VIEWS_NOT_FOUND_MESSAGE_TEMPLATE = "Views not found in response.\nRequest: %s\nParams [ site ID = '%s' workbook ID = '%s']";
    private static final String WORKBOOK_NOT_FOUND_MESSAGE_TEMPLATE = "Workbook not found in response.\nRequest: %s\nParams [ siteId = '%s' userId = '%s']";

    private final TableauProperties tableauProperties;
    private final RestTemplate restTemplate;

    //////////////////////////////
    //Constant with static modifier
    //////////////////////////////
    protected final static String TABLEAU_TOKEN_HEADER = "X-Tableau-Auth";

    //////////////////////////////
    //Constant variables
    //////////////////////////////
    protected final static String WORKBOOK_ID_PARAMETER = "workbookID";
    /**
     * Keys of the URI-variable maps passed to RestTemplate; each must match a placeholder name in
     * the configured command templates for that variable to be expanded.
     */
    protected final static String SITE_ID_PARAMETER = "siteID";
    protected final static String USER_ID_PARAMETER = "userID";
    protected final static String TARGET_SITE_PARAMETER = "targetSite";
    protected final static String USER_NAME_PARAMETER = "userName";

    @Autowired
    public TableauFacade(@Qualifier("tableauProperties") TableauProperties tableauProperties, RestTemplate restTemplate) {
        this.tableauProperties = tableauProperties;
        this.restTemplate = restTemplate;
    }

    /**
     * Checks credentials by signing in and at once signing out, discarding the token; a sign-in
     * failure is rethrown wrapped in a TableauException with a validation message.
     */
    public void checkValidConnection(String tableauHost, String user, String password, String siteName) throws TableauException {
        try {
            TableauCredential credential = signIn(tableauHost, user, password, siteName);
            signOut(tableauHost, credential.getToken());
        } catch (TableauException e) {
            throw new TableauException("Tableau connection validation failed.", e);
        }
    }

    public TableauCredential signIn(TableauConnectionProps connectionProps) throws TableauException {
        return signIn(connectionProps.getHost(), connectionProps.getUsername(), connectionProps.getPassword(), connectionProps.getSiteName());
    }

    /**
     * Posts a JSON SignInRequest to host + API prefix + sign-in command; host H, prefix P and
     * command C give the URL HPC. The returned credential passes validateSignInResponse before it
     * is returned.
     */
    public TableauCredential signIn(String tableauHost, String user, String password, String siteName) throws TableauException {
        String url = getRestServiceUrl(tableauHost) + tableauProperties.getTableauSignInCommand();
        HttpHeaders headers = getTableauHeaders();
        SignInRequest signInRequest = new SignInRequest(user, password, siteName);
        HttpEntity<SignInRequest> payloadEntity = new HttpEntity<>(signInRequest, headers);
        CredentialResponse response = executeRequest(url, POST, payloadEntity, CredentialResponse.class, Collections.emptyMap());
        TableauCredential credential = response.getCredentials();
        validateSignInResponse(tableauHost, siteName, credential);
        return credential;
    }

    /**
     * Ends the session by posting with only the auth header; the body is read as a String and
     * discarded.
     */
    public void signOut(String tableauHost, String token) throws TableauRequestException {
        String url = getRestServiceUrl(tableauHost) + tableauProperties.getTableauSignOutCommand();
        HttpEntity<String> entity = signHeaderEntity(token);
        executeRequest(url, POST, entity, String.class, Collections.emptyMap());
    }

    /**
     * Needs a credential from signIn: its site id fills the siteID placeholder and its token the
     * auth header, while the workbook id fills workbookID.
     */
    public TableauViewsResponse getWorkbookViews(TableauWorkBook workBook, TableauConnectionProps connectionProps, TableauCredential credential) throws TableauException {
        String siteID = credential.getSite().getId();
        String url = getRestServiceUrl(connectionProps.getHost()) + tableauProperties.getTableauGetViewsForWorkbookCommandTemplate();
        Map<String, String> urlParams = new HashMap<>(2);
        urlParams.put(SITE_ID_PARAMETER, siteID);
        urlParams.put(WORKBOOK_ID_PARAMETER, workBook.getId());
        TableauViewsResponse response = executeRequest(url, GET, signHeaderEntity(credential.getToken()), TableauViewsResponse.class, urlParams);
        // Only a null body or a missing views wrapper fails here; a wrapper holding an empty list
        // is returned for the caller to handle.
        if (response == null || response.getTableauViews() == null)
            throw new ResponseException(String.format(VIEWS_NOT_FOUND_MESSAGE_TEMPLATE, url, siteID, workBook.getId()));
        return response;
    }

    /**
     * Unlike the other calls, the URL is the host plus the ticket template with no API prefix, and
     * no session token is sent; the raw body is returned as the ticket string.
     */
    public String getTrustedTicket(String tableauHost, String siteName, String user) throws TableauException {
        String url = tableauHost + tableauProperties.getTableauGetTrustedTicketTemplate();
        HttpHeaders headers = getTableauHeaders();
        Map<String, String> urlParams = new HashMap<>(2);
        urlParams.put(USER_NAME_PARAMETER, user);
        urlParams.put(TARGET_SITE_PARAMETER, siteName);
        return executeRequest(url, POST, new HttpEntity<>(headers), String.class, urlParams);
    }


    /**
     * Lists the signed-in user's workbooks, taking the site id and user id from the credential for
     * the siteID and userID placeholders.
     */
    public TableauWorkBooksResponse getWorkbooks(TableauConnectionProps props, TableauCredential credentials) throws TableauException {
        String url = getRestServiceUrl(props.getHost()) + tableauProperties.getTableauGetWorkbookForUserCommandTemplate();
        HttpEntity<String> signInHeaderEntity = signHeaderEntity(credentials.getToken());
        String siteID = credentials.getSite().getId();
        TableauUser user = credentials.getUser();
        Map<String, String> urlParams = new HashMap<>(2);
        urlParams.put(SITE_ID_PARAMETER, siteID);
        urlParams.put(USER_ID_PARAMETER, user.getId());
        TableauWorkBooksResponse userTableauWorkBooksResponse = executeRequest(url, GET, signInHeaderEntity, TableauWorkBooksResponse.class, urlParams);
        if (userTableauWorkBooksResponse == null || userTableauWorkBooksResponse.getTableauWorkBooks() == null)
            throw new ResponseException(String.format(WORKBOOK_NOT_FOUND_MESSAGE_TEMPLATE, url, siteID, user.getId()));
        return userTableauWorkBooksResponse;
    }

    private String getRestServiceUrl(String host) {
        return host + tableauProperties.getTableauApiPrefix();
    }

    /**
     * Every request declares JSON for both Accept and Content-Type.
     */
    private HttpHeaders getTableauHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    /**
     * A body-less entity carrying the JSON headers plus the session token.
     */
    private HttpEntity<String> signHeaderEntity(String token) {
        HttpHeaders headers = getTableauHeaders();
        headers.add(TABLEAU_TOKEN_HEADER, token);
        return new HttpEntity<>(headers);
    }

    private void validateSignInResponse(String tableauHost, String siteName, TableauCredential credential) throws TableauException {
        // Sign-in is accepted only if token, site and user are all non-null and the site also has
        // an id, since later calls read the site id and user id from the credential.
        if (credential == null || !ObjectUtils.allNotNull(credential, credential.getToken(), credential.getSite(), credential.getUser())) {
            throw new TableauException("Tableau credential response has null value for one from required fields: [site, user, token]");
        }
        if (credential.getSite().getId() == null) {
            throw new TableauException(String.format("Tableau siteID is null. tableauHost: %s, siteName: %s", tableauHost, siteName));
        }
    }

    /**
     * The raw HttpEntity parameter lets one helper take both the SignInRequest entity and
     * body-less header entities. Any exception from exchange, including those RestTemplate raises
     * for error statuses, becomes a TableauRequestException; a successful exchange may still
     * return a null body.
     */
    private <T> T executeRequest(String url, HttpMethod method, HttpEntity httpEntity, Class<T> clazz, Map<String, String> urlParams) throws TableauRequestException {
        HttpEntity<T> response;
        try {
            response = restTemplate.exchange(url, method, httpEntity, clazz, urlParams);
        } catch (Exception e) {
            throw new TableauRequestException("Error occurred while Tableau request evaluation", e);
        }
        if (response == null) {
            throw new TableauRequestException("Request for Tableau is failed. Response is NULL");
        }
        return response.getBody();
    }

}
