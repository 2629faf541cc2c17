/*
 * Holds LDAP settings that Spring injects when the bean is created, and exposes them only through
 * getters. Placeholder defaults cover the on/off switches, the user and group filters and the
 * search options. Keys with no default here, such as ldap.user.base or ldap.search.page.size, have
 * no fallback in this class. The server URL and the bind credentials use SecureProperty instead of
 * Value.
 */
package com.dorsadex.service.properties;

import com.dorsadex.secretmanagement.integration.SecureProperty;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("ldapProperties")
public class LDAPProperties {

    @Value("${ldap.enabled:false}")
    private boolean enable;
    @Value("${ldap.internal.authorization.enabled:false}")
    private boolean internalAuthorizationEnabled;
    @SecureProperty("ldap.server.url")
    private String serverUrl;
    @SecureProperty("ldap.bind.dn")
    private String bindDN;
    @SecureProperty("ldap.bind.password")
    private String bindPassword;
    @Value("${ldap.user.base}")
    private String userBase;
    /**
     * The {0} in this default and in the group filter default is kept as literal text. Any
     * substitution is left to whatever code uses the filter.
     */
    @Value("${ldap.user.filter:(uid={0})}")
    private String userFilter;
    @Value("${ldap.group.base}")
    private String groupBase;
    @Value("${ldap.group.filter:(member={0})}")
    private String groupFilter;
    @Value("${ldap.search.subtree:true}")
    private boolean searchSubtree;
    @Value("${ldap.search.timelimit:0}")
    private int searchTimeLimit;
    @Value("${ldap.search.dereflink:false}")
    private boolean searchDereferenceLink;
    @Value("${ldap.search.page.size}")
    private int searchPageSize;
    @Value("${ldap.search.all.groups.filter}")
    private String searchAllGroupsFilter;
    @Value("${ldap.search.groups.name.attribute}")
    private String searchGroupsNameAttribute;
    @Value("${ldap.search.groups.result.cache.expiration}")
    private int searchGroupsResultExpirationTime;

    /**
     * Internal authorization counts as enabled only when LDAP itself is on. With
     * ldap.enabled=false this returns false even if ldap.internal.authorization.enabled=true.
     */
    public boolean isInternalAuthorizationEnabled() {
        return enable && internalAuthorizationEnabled;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUserBase() {
        return userBase;
    }

    public String getGroupBase() {
        return groupBase;
    }

    public String getGroupFilter() {
        return groupFilter;
    }

    public String getBindDn() {
        return bindDN;
    }

    public String getBindPassword() {
        return bindPassword;
    }

    /**
     * Reports only the ldap.enabled flag. It does not check that a server URL, bind credentials or
     * bases are actually set.
     */
    public boolean isConfigured() {
        return enable;
    }

    public String getUserFilter() {
        return userFilter;
    }

    public boolean isSearchSubtree() {
        return searchSubtree;
    }

    public int getSearchTimeLimit() {
        return searchTimeLimit;
    }

    public boolean isSearchDereferenceLink() {
        return searchDereferenceLink;
    }

    public int getSearchPageSize() {
        return searchPageSize;
    }

    public String getSearchAllGroupsFilter() {
        return searchAllGroupsFilter;
    }

    public String getSearchGroupsNameAttribute() {
        return searchGroupsNameAttribute;
    }

    public int getSearchGroupsResultExpirationTime() {
        return searchGroupsResultExpirationTime;
    }

}
