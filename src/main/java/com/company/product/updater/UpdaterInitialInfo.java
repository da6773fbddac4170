/*
 * Bundles the fixed facts an updater run works from: the product version, the master tenant id,
 * the Hibernate and changelog resource paths, the query that tests for an empty database, and the
 * multitenancy flag. Every field is final and set once in the constructor.
 */
package com.company.product.updater;

/**
 * What the updater needs to know about the installed product and its database resources.
 */
public class UpdaterInitialInfo {

    private final Version version;
    private final String masterTenantUuid;
    private final String dbConfigPath;
    private final String dbEmptyCheckQuery;
    private final String dbInitialSchemaPath;
    private final String dbChangelogSchemaPath;
    private final boolean multitenancyModeEnabled;

    /**
     * No argument is checked, and nulls are stored as given.
     */
    public UpdaterInitialInfo(Version version, String masterTenantUuid, String dbConfigPath, String dbEmptyCheckQuery,
                              String dbInitialSchemaPath, String dbChangelogSchemaPath, boolean multitenancyModeEnabled) {
        this.version = version;
        this.masterTenantUuid = masterTenantUuid;
        this.dbConfigPath = dbConfigPath;
        this.dbEmptyCheckQuery = dbEmptyCheckQuery;
        this.dbInitialSchemaPath = dbInitialSchemaPath;
        this.dbChangelogSchemaPath = dbChangelogSchemaPath;
        this.multitenancyModeEnabled = multitenancyModeEnabled;
    }

    public Version getVersion() {
        return version;
    }

    public String getMasterTenantUuid() {
        return masterTenantUuid;
    }

    public String getDbConfigPath() {
        return dbConfigPath;
    }

    public String getDbEmptyCheckQuery() {
        return dbEmptyCheckQuery;
    }

    public String getDbInitialSchemaPath() {
        return dbInitialSchemaPath;
    }

    public String getDbChangelogSchemaPath() {
        return dbChangelogSchemaPath;
    }

    public boolean isMultitenancyModeEnabled() {
        return multitenancyModeEnabled;
    }

    /**
     * The product version: short "1.0.0", build "7", full "1.0.0.7".
     */
    public static class Version {

        /**
         * Both parts are stored as given, and either may be null.
         */
        private final String shortVersion;
        private final String build;

        public Version(String shortVersion, String build) {
            this.shortVersion = shortVersion;
            this.build = build;
        }

        public String getShortVersion() {
            return shortVersion;
        }

        public String getBuild() {
            return build;
        }

        /**
         * Joins the two parts with a dot; a null part shows up as the text "null", for example
         * "1.0.0.null".
         */
        public String getVersion() {
            return shortVersion + "." + build;
        }
    }
}
