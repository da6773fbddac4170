/*
 * Brings product userdata and databases up to the running build. checkAndUpdate reads the userdata
 * version file and compares it with the version from getInitialInfo. It then runs the database
 * checks and Liquibase scripts for the master tenant and, in multitenancy mode, for each tenant
 * directory. Finally it either applies annotated update steps in version order or just rewrites
 * the version file. Subclasses supply tenant identity, initial info, the database configuration
 * refresh and the final updated flag, while fail and faill7 log a message and throw, so a failed
 * check stops the whole sequence.
 */
package com.company.product.updater;

import com.company.product.PlatformConstants;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.updater.database.call.RunScriptsResponse;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.utils.Utils;
import com.company.product.utils.clazz.ClassFilter;
import com.company.product.utils.clazz.ClassUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * The concrete subclass's package is the root of the update-step scan, so step classes must live
 * in or below that package.
 */
public abstract class AbstractProductUpdater {

    protected final DatabaseManagementService databaseManagementService;
    /**
     * Relative path, resolved against the working directory; it holds a short version, optionally
     * followed by a build segment.
     */
    protected static final String FILE_USERDATA_VERSION = "userdata/version";

    protected static final Logger log =
            AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_MAIN);

    protected AbstractProductUpdater(DatabaseManagementService databaseManagementService) {
        this.databaseManagementService = databaseManagementService;
    }

    //TODO: add audit events for possible success and fail info
    public void checkAndUpdate() {
        // Order matters: the version file is read before getInitialInfo, the database checks and
        // scripts run before the file-level steps, and the version file is written last.
        UpdaterInitialInfo info = null;
        String userdataVersion = getUserdataVersion();
        // Kept because userdataVersion advances as steps run, while setProductUpdated needs the
        // starting value.
        String initialUserdataVersion = userdataVersion;

        try {
            info = getInitialInfo();
        } catch (Exception e) {
            e.printStackTrace();
            // fail throws, so execution only continues past this block with info set.
            fail(e.getLocalizedMessage());
            return;
        }

        boolean userdataNeedsUpdate = false;
        boolean versionChanged = false;

        // Equal short versions, e.g. file 2.4.1 and product 2.4.1, skip the steps; the version
        // file is still rewritten with the full version at the end.
        if (info.getVersion().getShortVersion().equals(userdataVersion)) {
            logl7("updater.update.no.need", info.getVersion().getShortVersion(), info.getVersion().getVersion());
        } else if (VersionComparator.compare(userdataVersion, info.getVersion().getShortVersion()) > 0) {
            // A userdata version newer than the product, e.g. 2.5.0 against 2.4.1, aborts here
            // because faill7 throws.
            faill7("updater.update.impossible", userdataVersion,
                    info.getVersion().getShortVersion(), info.getVersion().getVersion());
            versionChanged = true;
        } else {
            //here once version difference on short or full version means we need update
            userdataNeedsUpdate = true;
            versionChanged = true;
            logl7("updater.update.needed", info.getVersion().getShortVersion(), userdataVersion, info.getVersion().getVersion());
        }

        try {
            // Each check below throws through faill7 when it returns false, but the default
            // implementations return true, so only subclass overrides can make them fail.
            updateDatabaseConfigurationIfNeeded();

            if (!isDatabaseConnectionValid()) {
                faill7("updater.update.db.failed.connection");
            }

            if (!checkCompatibleDatabase()) {
                faill7("updater.update.db.not.compatible");
            }

            if (!checkDatabaseBeingUsed()) {
                faill7("updater.update.db.being.used");
            }
        } catch (DatabaseManagementServiceException e) {
            throw new RuntimeException(e);
        }

        try {
            // Runs before the update steps, so the steps see a database already migrated by the
            // current build's scripts.
            doDatabaseUpdate(versionChanged, userdataVersion, info);
        } catch (DatabaseManagementServiceException e) {
            throw new RuntimeException(e);
        }

        if (userdataNeedsUpdate) {

            ProductUpdateState.startUpdateStep();

            String targetPackage = getClass().getPackage().getName();

            //find all update classes
            Set<Class<?>> classes;
            try {
                // The scan is recursive and keeps only classes that both carry
                // UpdateStepDefinition and implement UpdateStep.
                classes = ClassUtils.getClasses(targetPackage, true, new ClassFilter[]{new ClassFilter() {
                    @Override
                    public Boolean isValidClass(Class clazz) {
                        return clazz.getAnnotation(UpdateStepDefinition.class) != null
                                && UpdateStep.class.isAssignableFrom(clazz);
                    }
                }});
            } catch (Exception e) {
                e.printStackTrace();
                faill7("updater.update.unknown.fail", Utils.getDescription(e));
                return;
            }

            logl7("updater.update.found.updates", classes.size());

            // Copied into a list because the set has no order; sorting by the from version lets
            // chained steps run in a single pass.
            List<Class> updates = new ArrayList<>(classes);

            //order update steps by their source version
            updates.sort((o1, o2) -> {
                UpdateStepDefinition def1 = (UpdateStepDefinition) o1.getAnnotation(UpdateStepDefinition.class);
                UpdateStepDefinition def2 = (UpdateStepDefinition) o2.getAnnotation(UpdateStepDefinition.class);

                return VersionComparator.compare(def1.from(), def2.from());
            });

            for (Class c : updates) {
                try {
                    UpdateStepDefinition def = (UpdateStepDefinition) c.getAnnotation(UpdateStepDefinition.class);

                    // Only a step whose from equals the current version runs, and the current
                    // version then moves to its to value; e.g. starting at 2.3, steps 2.3 to 2.4
                    // and 2.4 to 2.5 both run, while a step from 2.2 is skipped.
                    if (VersionComparator.compare(userdataVersion, def.from()) == 0) {
                        doUpdate(userdataVersion, info.getVersion().getBuild(), c, def);
                        userdataVersion = def.to();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    // faill7 throws here, so the first failing step ends the loop and the version
                    // file keeps the last completed step's version.
                    faill7("updater.update.unknown.fail", Utils.getDescription(t));
                }
            }

            logl7("updater.update.done", userdataVersion);

            setProductUpdated(true, initialUserdataVersion);

            ProductUpdateState.finishUpdateStep();
        } else {
            // Reached only when no step-based update was needed.
            writeCurrentVersionToUserdata(info);
        }
    }

    protected abstract void updateDatabaseConfigurationIfNeeded();

    private void doUpdate(String userdataVersion, String currentBuild, Class c, UpdateStepDefinition def) throws
            IOException, IllegalAccessException, InstantiationException {
        logl7("updater.update.about.to.run", def.from(), def.to(), def.description());
        // newInstance requires an accessible no-argument constructor on each step class.
        UpdateStep step = (UpdateStep) c.newInstance();
        step.doUpdate(databaseManagementService);
        FileUtils.writeStringToFile(new File(FILE_USERDATA_VERSION),
                def.to() + "." + currentBuild, StandardCharsets.UTF_8);
    }

    private void writeCurrentVersionToUserdata(UpdaterInitialInfo updaterInitialInfo) {
        try {
            FileUtils.writeStringToFile(new File(FILE_USERDATA_VERSION),
                    updaterInitialInfo.getVersion().getVersion(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void doDatabaseUpdate(boolean userdataVersionChanged, String userdataVersion,
                                  UpdaterInitialInfo info) throws DatabaseManagementServiceException {
        // The master tenant is loaded with true as the second argument, while tenants are loaded
        // with false.
        DatabaseConfiguration dc =
                databaseManagementService.getConfigurationFor(info.getMasterTenantUuid(), true);

        UpdateCheckResponse checkResponse = databaseManagementService.doesRequireUpdate(info.getVersion().getBuild(), dc);

        // Falls back to the userdata version when the database reports none, so the backup always
        // gets a version label.
        String currentDbVersion = checkResponse.getCurrentVersion() == null ? userdataVersion
                : checkResponse.getCurrentVersion();

        // A backup is flagged when the userdata version changed or the database itself needs
        // scripts.
        boolean backupRequired = userdataVersionChanged
                || checkResponse.getState() == UpdateCheckResponse.VERSION_FILE_STATE.UPDATE_REQUIRED;

        if (checkResponse.getState() == UpdateCheckResponse.VERSION_FILE_STATE.UPDATE_REQUIRED) {
            ProductUpdateState.startUpdateStep();
        }

        backupDatabaseIfNeeded(backupRequired, currentDbVersion, dc);

        //master tenant
        RunScriptsRequest request = new RunScriptsRequest()
                .setDc(dc)
                .setTrackUpdateChangesets(true)
                .setConfigPath(info.getDbConfigPath())
                .setEmptyCheckQuery(info.getDbEmptyCheckQuery())
                .setCurrentBuild(info.getVersion().getBuild())
                .setInitialDbSchemaPath(info.getDbInitialSchemaPath())
                .setChangelogDbSchemaPath(info.getDbChangelogSchemaPath());

        // Master scripts run on every start, with changeset tracking on so the response can tell
        // whether tenants must follow.
        RunScriptsResponse response = databaseManagementService.runLiquibaseScripts(request);

        saveProductConfiguration();

        if (info.isMultitenancyModeEnabled()) {
            File tenantsDir = new File("userdata/tenants");

            // With no tenants directory nothing is left to do, but the update step is still closed
            // before returning.
            if (!tenantsDir.exists()) {
                ProductUpdateState.finishUpdateStep();
                return;
            }

            if (response.hasUpdatedChangesets()) {
                logl7("updater.update.db.changeset");
            }

            try (DirectoryStream<Path> dirs = Files.newDirectoryStream(tenantsDir.toPath())) {
                for (Path dir : dirs) {
                    String tenantUuid = dir.getFileName().toString();
                    if (!isMasterTenant(tenantUuid)) {

                        //TODO: add some update statuses and errors aggregation
                        try {
                            DatabaseConfiguration tenantDc =
                                    databaseManagementService.getConfigurationFor(tenantUuid, false);

                            UpdateCheckResponse tenantCheckResponse = databaseManagementService
                                    .doesRequireUpdate(info.getVersion().getBuild(), tenantDc);

                            // A tenant is migrated when the master run applied changesets or when
                            // the tenant's own check asks for it.
                            boolean updateRequired = response.hasUpdatedChangesets()
                                    || tenantCheckResponse.getState() == UpdateCheckResponse.VERSION_FILE_STATE.UPDATE_REQUIRED;

                            String currentTenantDbVersion = tenantCheckResponse.getCurrentVersion() == null ? userdataVersion
                                    : tenantCheckResponse.getCurrentVersion();

                            if (updateRequired) {
                                ProductUpdateState.startUpdateStep();
                            }

                            backupDatabaseIfNeeded(updateRequired, currentTenantDbVersion, tenantDc);

                            if (updateRequired) {
                                RunScriptsRequest tenantRequest = new RunScriptsRequest()
                                        .setDc(tenantDc)
                                        .setTrackUpdateChangesets(false)
                                        .setConfigPath(info.getDbConfigPath())
                                        .setEmptyCheckQuery(info.getDbEmptyCheckQuery())
                                        .setCurrentBuild(info.getVersion().getBuild())
                                        .setInitialDbSchemaPath(info.getDbInitialSchemaPath())
                                        .setChangelogDbSchemaPath(info.getDbChangelogSchemaPath());

                                databaseManagementService
                                        .runLiquibaseScripts(tenantRequest);
                            }
                        } catch (Exception e) {
                            // An error for one tenant is printed and the loop moves on to the next
                            // tenant.
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // A failure to list the directory is printed and does not undo or stop the master
                // update.
                e.printStackTrace();
            }
        }

        ProductUpdateState.finishUpdateStep();
    }

    protected void backupDatabaseIfNeeded(boolean backupRequired,
                                          String dbVersion, DatabaseConfiguration dc)
            throws DatabaseManagementServiceException {

        BackupDatabaseRequest request = new BackupDatabaseRequest()
                .setBackupRequired(backupRequired)
                .setConfiguration(dc)
                .setDbVersion(dbVersion);

        // The call is made even when no backup is required; the request carries the flag.
        databaseManagementService.runDatabaseBackupOnUpgrade(request);
    }

    protected String getUserdataVersion() {
        File f = new File(FILE_USERDATA_VERSION);
        if (!f.exists()) {
            // faill7 throws, so a missing file aborts before any read.
            faill7("updater.update.version.fail", f.getAbsolutePath());
        }
        try {
            //reading version file
            byte[] result = Utils.readFile(new FileInputStream(f));
            // Decoded with the platform default charset and trimmed of surrounding whitespace and
            // newlines.
            String versionString = new String(result).trim();

            // maybe version file contain build version, that's why we must cut it
            int dotCount = versionString.length() - versionString.replace(".", "").length();
            if (dotCount == 3) {
                versionString = versionString.substring(0, versionString.lastIndexOf("."));
            }

            return versionString;
        } catch (Exception e) {
            e.printStackTrace();
            faill7("updater.update.unknown.fail", Utils.getDescription(e));
            return null;
        }
    }

    protected void logl7(String s, Object... params) {
        // s is a message key resolved with params through LangPlatform.
        log.info(LangPlatform.get(s, params));
    }

    protected void fail(String s) {
        log.error(s);

        throw new RuntimeException(s);
    }

    /**
     * Same as fail, but localizes the key first; callers rely on it throwing.
     */
    protected void faill7(String s, Object... params) {
        String errorMessage = LangPlatform.get(s, params);
        log.error(errorMessage);
        throw new RuntimeException(errorMessage);
    }

    //TODO: connection validation required
    protected boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException {
        // Accepts any connection by default; a subclass override is what lets the connection check
        // in checkAndUpdate fail.
        return true;
    }

    //TODO: database used check required
    protected boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException {
        return true;
    }

    //TODO: compatibility check required
    protected boolean checkCompatibleDatabase() throws DatabaseManagementServiceException {
        return true;
    }

    /**
     * No-op hook, called after the master scripts and before tenants are processed.
     */
    protected void saveProductConfiguration() throws DatabaseManagementServiceException {

    }

    /**
     * Used to skip the master tenant's directory while walking userdata/tenants.
     */
    protected abstract boolean isMasterTenant(String tenantUuid);

    /**
     * Supplies the product version, master tenant id, schema paths and multitenancy flag that the
     * whole update reads.
     */
    protected abstract UpdaterInitialInfo getInitialInfo();

    /**
     * Called only after step-based updates, with the version read before they ran.
     */
    protected abstract void setProductUpdated(boolean updated, String initialUserdataVersion);
}
