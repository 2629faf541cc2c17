/*
 * Builds dotted property paths starting from User. For example, userGroups().roles().permissions()
 * gives "userGroups.roles.permissions", and roles().toString() gives "roles". The private
 * constructor leaves only the static entry points.
 */
package com.zallero.account.model;

/**
 * Property paths of {@link User}, for naming associations to fetch.
 */
public final class UserMeta {

    private UserMeta() {
    }

    public static RolePath roles() {
        return new RolePath("roles");
    }

    public static UserGroupPath userGroups() {
        return new UserGroupPath("userGroups");
    }

    public static class RolePath {

        private final String path;

        /**
         * Package-private, so code outside this package starts paths only through UserMeta's
         * static methods.
         */
        RolePath(String path) {
            this.path = path;
        }

        public String permissions() {
            return path + ".permissions";
        }

        @Override
        public String toString() {
            return path;
        }
    }

    public static class UserGroupPath {

        private final String path;

        UserGroupPath(String path) {
            this.path = path;
        }

        public RolePath roles() {
            return new RolePath(path + ".roles");
        }

        @Override
        public String toString() {
            return path;
        }
    }
}
