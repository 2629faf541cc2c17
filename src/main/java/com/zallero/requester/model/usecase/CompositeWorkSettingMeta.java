/*
 * Builds dotted property path strings for criteria on CompositeWorkSetting. Each path object
 * appends a suffix to its root: category().deleted() gives "category.deleted", and
 * version().lastInChain() gives "version.lastInChain".
 */
package com.zallero.requester.model.usecase;

/**
 * Property paths of {@link CompositeWorkSetting} for criteria.
 */
public final class CompositeWorkSettingMeta {

    /**
     * No instances; only the static factories are meant to be used.
     */
    private CompositeWorkSettingMeta() {
    }

    public static CategoryPath category() {
        return new CategoryPath("category");
    }

    public static VersionPath version() {
        return new VersionPath("version");
    }

    public static final class CategoryPath {
        private final String path;

        /**
         * Package-private, so outside code gets paths only through the static factories.
         */
        CategoryPath(String path) {
            this.path = path;
        }

        public String deleted() {
            return path + ".deleted";
        }

        public String enabled() {
            return path + ".enabled";
        }

        public String automation() {
            return path + ".automation";
        }

        @Override
        public String toString() {
            return path;
        }
    }

    public static final class VersionPath {
        private final String path;

        VersionPath(String path) {
            this.path = path;
        }

        public String lastInChain() {
            return path + ".lastInChain";
        }

        @Override
        public String toString() {
            return path;
        }
    }
}
