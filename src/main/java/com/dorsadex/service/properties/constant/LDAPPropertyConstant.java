/*
 * Holds the property key names for LDAP settings: server URL, bind credentials, user and group
 * search bases and filters, and switches for LDAP itself and for internal authorisation. It
 * defines only string constants, never the values behind them.
 */
package com.dorsadex.service.properties.constant;

public class LDAPPropertyConstant {
    public static final String USER_BASE = "ldap.user.base";
    public static final String GROUP_BASE = "ldap.group.base";
    public static final String BIND_DN = "ldap.bind.dn";
    public static final String BIND_PASSWORD = "ldap.bind.password";
    public static final String GROUP_FILTER = "ldap.group.filter";
    public static final String USER_FILTER = "ldap.user.filter";
    public static final String ENABLE = "ldap.enabled";

    public static final String INTERNAL_AUTHORISATION_ENABLE = "ldap.internal.authorization.enabled";
    public static final String SERVER_URL = "ldap.server.url";

    private LDAPPropertyConstant() {
        //prevent this class from instantiation and subclassing
    }
}
