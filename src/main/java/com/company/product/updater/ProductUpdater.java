/*
 * Supplies the product-specific answers that AbstractProductUpdater asks for: which tenant is the
 * master, where the Hibernate config and changelogs live, the version read from a bundled
 * properties file, and whether multitenancy is on. After an update it records the full version in
 * the userdata version file.
 */
package com.company.product.updater;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * The back end's updater: this build's version, master tenant "0", tenants under userdata/tenants, and the
 * Hibernate and Liquibase resources shipped with the main code.
 */
public class ProductUpdater extends AbstractProductUpdater {

    /**
     * Class-path resource paths that are handed on through UpdaterInitialInfo.
     */
    public static final String DB_CONFIG_PATH = "hibernate/hibernate.cfg.xml";
    public static final String DB_INITIAL_SCHEMA_PATH = "db/changelog-initial.xml";
    public static final String DB_CHANGELOG_SCHEMA_PATH = "db/changelog-updates.xml";
    /**
     * Settings key read from userdata; a missing value, or any value other than "true" in any
     * case, parses as false and turns multitenancy off.
     */
    public static final String CONFIG_MULTITENANCY_ENABLED = "multitenancy.enabled";

    private static final String VERSION_RESOURCE = "product-version.properties";

    private final UserdataSettingsService userdataSettingsService;

    public ProductUpdater(DatabaseManagementService databaseManagementService, UserdataSettingsService userdataSettingsService) {
        super(databaseManagementService);
        this.userdataSettingsService = userdataSettingsService;
    }

    @Override
    protected void updateDatabaseConfigurationIfNeeded() {
        // the database settings are used as they are stored
    }

    @Override
    protected boolean isMasterTenant(String tenantUuid) {
        return PlatformConstants.MASTER_TENANT_UUID.equals(tenantUuid);
    }

    @Override
    protected UpdaterInitialInfo getInitialInfo() {
        Properties version = new Properties();
        // Reads the properties resource afresh on every call, and an I/O failure is rethrown as
        // UncheckedIOException so callers need not declare it.
        try (InputStream in = ProductUpdater.class.getClassLoader().getResourceAsStream(VERSION_RESOURCE)) {
            version.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // If a key is absent, getProperty returns null and that null is passed on unchanged into
        // Version.
        return new UpdaterInitialInfo(new UpdaterInitialInfo.Version(version.getProperty("version"), version.getProperty("build")),
                PlatformConstants.MASTER_TENANT_UUID, DB_CONFIG_PATH, PlatformConstants.EMPTY_CHECK_QUERY,
                DB_INITIAL_SCHEMA_PATH, DB_CHANGELOG_SCHEMA_PATH,
                Boolean.parseBoolean(userdataSettingsService.getValue(CONFIG_MULTITENANCY_ENABLED)));
    }

    @Override
    protected void setProductUpdated(boolean updated, String initialUserdataVersion) {
        // The version written is the one this build carries, not initialUserdataVersion, which
        // only appears in the log line; the updated flag does not change what is written.
        String version = getInitialInfo().getVersion().getVersion();
        logl7("updater.update.product.updated", initialUserdataVersion, version);
        try {
            FileUtils.writeStringToFile(new File(FILE_USERDATA_VERSION), version, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write failure is handed to faill7 with the exception's localized message instead
            // of propagating from this catch.
            faill7("updater.update.unknown.fail", e.getLocalizedMessage());
        }
    }
}
