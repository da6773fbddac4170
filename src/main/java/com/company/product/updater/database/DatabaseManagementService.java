/*
 * Manages a product database's lifecycle: it creates schemas, runs Liquibase migrations, probes
 * connectivity, liveness and compatibility, saves product configuration rows, and reads or writes
 * the connection settings held by the user settings service. Connection settings flow from the
 * settings service through getConfigurationFor into a DatabaseConfiguration, and isEmbedded on
 * that configuration picks an embedded or remote strategy for the strategy-specific work. Each
 * database operation builds its own Hibernate SessionFactory from a classpath config resource,
 * runs its JDBC work inside session.doWork, and closes both factory and session in a finally
 * block. The thread-local CHANGESET_CONTEXT exists only while runLiquibaseScripts runs on the
 * calling thread.
 */
package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.ProductUpdateState;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.ReadDatabaseSettingsResponse;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.updater.database.call.RunScriptsResponse;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.updater.database.strategy.DatabaseManagementStrategy;
import com.company.product.updater.database.strategy.EmbeddedDatabaseManagementStrategy;
import com.company.product.updater.database.strategy.RemoteDatabaseManagementStrategy;
import com.company.product.utils.Utils;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;
import com.company.product.utils.hibernate.HibernateUtils;
import com.ibm.icu.text.MessageFormat;

import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class DatabaseManagementService {

    /**
     * Instance built with a null settings service; every settings read or write on it goes through
     * that null field.
     */
    public static final DatabaseManagementService EMPTY = new DatabaseManagementService(null);
    /**
     * Per-thread flag telling code running during a migration whether the target is the master
     * tenant; set at the start of runLiquibaseScripts and reset to null in its finally block.
     */
    public static final ThreadLocal<DatabaseChangeContext> CHANGESET_CONTEXT = new ThreadLocal<>();

    private final UserdataSettingsService userdataSettingsService;

    /**
     * The two strategy instances are static, so every service instance, EMPTY included, shares
     * them.
     */
    private final static EmbeddedDatabaseManagementStrategy embeddedDatabaseManagementStrategy = new EmbeddedDatabaseManagementStrategy();
    private final static RemoteDatabaseManagementStrategy remoteDatabaseManagementStrategy = new RemoteDatabaseManagementStrategy();

    private final static Logger log = AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_MAIN);
    /**
     * Liquibase context passed to both the initial and the changelog runs, so only changesets
     * matching this context are applied.
     */
    private final static String CONTEXT_NAME = "production";
    /**
     * Pause in milliseconds between attempts in the retrying checkDatabaseBeingUsed.
     */
    private final static long WAIT_FOR_DELAY = 2000L;
    /**
     * Maximum number of probe attempts; with the delay above, an attempt series that never returns
     * true takes 6 queries and about 12 seconds of sleep, because the sleep also follows the last
     * attempt.
     */
    private final static int CHECK_DATABASE_BEING_USED_RETRIES = 6;

    public void createDatabase(final CreateDatabaseRequest request) throws DatabaseManagementServiceException, DatabaseNotEnoughFreeSpace {

        // The connection settings come from the stored user settings, not from the request; only
        // the tenant id and master flag are taken from the request.
        final DatabaseConfiguration dc = getConfigurationFor(request.getTid(), request.getIsMaster());
        final DatabaseManagementStrategy strategy = this.getStrategy(dc);

        // Strategy checks run before any Liquibase work, so a failing prerequisite (such as the
        // free-space exception this method declares) leaves the database untouched.
        strategy.checkCreateDatabasePrerequisites(dc);

        final RunScriptsRequest runRequest = new RunScriptsRequest()
                .setDc(dc)
                .setTrackUpdateChangesets(false)

                .setConfigPath(request.getDbConfigPath())
                .setEmptyCheckQuery(request.getDbEmptyCheckQuery())
                .setCurrentBuild(request.getCurrentBuild())
                .setInitialDbSchemaPath(request.getDbInitialSchemaPath())
                .setChangelogDbSchemaPath(request.getDbChangelogSchemaPath());

        // The returned changeset count is discarded; a new database goes through the same
        // empty-check path, so the initial schema is applied when the empty-check query finds no
        // row.
        this.runLiquibaseScripts(runRequest);
    }

    /**
     * Builds a configuration from whatever is currently stored in user settings; fields absent
     * there reach DatabaseConfiguration.create as the settings service returns them.
     */
    public DatabaseConfiguration getConfigurationFor(final String tid, final boolean isMaster) {
        final ReadDatabaseSettingsResponse response = readDatabaseSettings();
        return DatabaseConfiguration.create(tid, isMaster, response.getUrl(), response.getPath(), response.getDriverClass(), response.getDialect(), response.getUsername(), response.getPassword());
    }

    public DatabaseConfiguration getConfigurationFor(final String tid, final boolean isMaster, final String url, final String path, final String driverClass, final String dialect, final String username, final String password) {
        return DatabaseConfiguration.create(tid, isMaster, url, path, driverClass, dialect, username, password);
    }

    /**
     * Applies the initial schema changelog and then the incremental changelog on one JDBC
     * connection, and returns how many pending changesets would fail the run on error. Any
     * failure, including a missing config resource, ends as DatabaseManagementServiceException.
     */
    public RunScriptsResponse runLiquibaseScripts(final RunScriptsRequest request) throws DatabaseManagementServiceException {

        SessionFactory sf = null;
        Session session = null;

        try {

            final DateTime startTime = new DateTime();

            final DatabaseConfiguration dc = request.getDc();
            final DatabaseManagementStrategy strategy = this.getStrategy(dc);

            log.info(LangPlatform.get("service.db.update.about.to.run", String.valueOf(dc)));
            // Must be set before the session factory and Liquibase run so that listeners and
            // changesets executing on this thread can read it.
            CHANGESET_CONTEXT.set(new DatabaseChangeContext(PlatformConstants.MASTER_TENANT_UUID.equals(dc.getTid())));

            // Resolved through the thread context class loader; a missing resource gives a null
            // URL, which is handed to the strategy as is.
            final java.net.URL url = Thread.currentThread().getContextClassLoader().getResource(request.getConfigPath());
            sf = strategy.createSessionFactoryOnUpdateDb(url, dc);
            session = sf.openSession();

            //Exposed array with one element because I couldn't get a value from lambda without non-final variable
            final Integer[] appliedChangesetCount = new Integer[1];

            session.doWork(connection -> {
                try {
                    //1. Check if database is empty for initial schema
                    boolean isEmptyDb = false;

                    try (Statement s1 = connection.createStatement()) {
                        final String sql = request.getEmptyCheckQuery();
                        s1.execute(sql);
                        final ResultSet rs = s1.getResultSet();
                        // No result set (an update statement) or no row both count as empty,
                        // matching checkDatabaseEmpty.
                        if (rs == null || !rs.next()) {
                            isEmptyDb = true;
                        }
                    }

                    log.info(LangPlatform.get("service.db.update.db.empty", isEmptyDb));

                    //2. Run initial schema
                    final Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
                    final Liquibase liquibaseInitial = new Liquibase(request.getInitialDbSchemaPath(), new ClassLoaderResourceAccessor(), database);
                    final Contexts contexts = new Contexts(CONTEXT_NAME);

                    // Empty database: the initial changelog is executed. Otherwise its changesets
                    // are only recorded as run by changeLogSync, so an existing schema is adopted
                    // without re-running creation scripts.
                    if (isEmptyDb) {
                        liquibaseInitial.update(contexts);
                    } else {
                        // Clears any Liquibase lock left by an interrupted earlier run so the sync
                        // below does not block on it.
                        liquibaseInitial.forceReleaseLocks();
                        liquibaseInitial.changeLogSync(contexts, new LabelExpression());
                    }

                    //3. Run update scripts schema
                    final Liquibase liquibase = new Liquibase(request.getChangelogDbSchemaPath(), new ClassLoaderResourceAccessor(), database);
                    // Computed before update so the count and planned-progress figure reflect the
                    // pending work, not what remains afterwards.
                    final List<ChangeSet> list = liquibase.listUnrunChangeSets(contexts, new LabelExpression());

                    // Counts changesets whose failOnError is unset or true; for example 5 pending
                    // changesets of which 2 declare failOnError false give 3.
                    appliedChangesetCount[0] = (int) list.stream().filter(p -> p.getFailOnError() == null || p.getFailOnError()).count();

                    // Adds the full pending count, including changesets that do not fail on error,
                    // to the shared update-progress state.
                    ProductUpdateState.addPlannedUpdateCount(list.size());

                    // Listener is attached after listing and before update, so it observes only
                    // the changesets actually executed.
                    liquibase.setChangeExecListener(new ChangeExecListenerImpl());

                    liquibase.update(contexts);

                    // Strategy-specific completion step, given the build being installed; it runs
                    // only after every changeset succeeded.
                    strategy.finishUpdateDatabase(request.getCurrentBuild(), dc);

                    final DateTime endTime = new DateTime();
                    log.info(LangPlatform.get("service.db.update.db.done", endTime.getMillis() - startTime.getMillis(), String.valueOf(dc)));
                }
                catch (Exception e) {
                    try {
                        // Rollback is only meaningful when the connection is in manual-commit
                        // mode; a rollback failure is printed and the original error still
                        // propagates.
                        if (!connection.getAutoCommit()) {
                            connection.rollback();
                        }
                    }
                    catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                    // Work.execute may only throw SQLException, so any Liquibase or strategy
                    // exception is wrapped to leave the lambda; the outer catch wraps it again.
                    throw new SQLException(e);
                }
            });

            return new RunScriptsResponse()
                    .setUpdateChangesetRunCount(appliedChangesetCount[0]);
        }
        catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
        finally {
            // Cleared even on failure so a pooled thread does not carry the master-tenant flag
            // into later work.
            CHANGESET_CONTEXT.set(null);
            HibernateUtils.closeResources(sf, session);
        }
    }

    @Deprecated
    public void runCustomUpdate(final DatabaseConfiguration dc, final String title, final String configPath, final Work work) throws DatabaseManagementServiceException {

        SessionFactory sf = null;
        Session session = null;

        try {

            // Don't write summary into log if title == null.
            if (title != null) {
                log.info(LangPlatform.get("service.db.update.custom.about.to.run", title, String.valueOf(dc)));
            }

            final java.net.URL url = Thread.currentThread().getContextClassLoader().getResource(configPath);
            sf = this.getStrategy(dc).createSessionFactoryOnUpdateDb(url, dc);
            session = sf.openSession();

            // The caller's Work runs without a transaction begun here and without
            // CHANGESET_CONTEXT being set.
            session.doWork(work);
        }
        catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
        finally {
            HibernateUtils.closeResources(sf, session);
        }
    }

    /**
     * Delegates to the strategy chosen by the configuration's embedded flag; the comparison
     * against currentBuild happens there.
     */
    public UpdateCheckResponse doesRequireUpdate(final String currentBuild, final DatabaseConfiguration dc) throws DatabaseManagementServiceException {
        final DatabaseManagementStrategy strategy = this.getStrategy(dc);
        return strategy.doesRequireUpdate(currentBuild, dc);
    }

    public void runDatabaseBackupOnSchedule(final RunPeriodicDatabaseBackupRequest request) throws DatabaseManagementServiceException {

        final String masterTenantUuid = request.getMasterTenantUuid();
        // The scheduled backup always targets the master tenant with connection settings read from
        // user settings.
        final DatabaseConfiguration dc = this.getConfigurationFor(masterTenantUuid, true);
        final DatabaseManagementStrategy strategy = this.getStrategy(dc);

        // Passes this service so the strategy can call back into it during the backup.
        strategy.runDatabaseBackupOnSchedule(request, this);
    }

    public void runDatabaseBackupOnUpgrade(final BackupDatabaseRequest request) throws DatabaseManagementServiceException {
        // Unlike the scheduled backup, the configuration comes from the request rather than stored
        // settings.
        final DatabaseManagementStrategy strategy = this.getStrategy(request.getConfiguration());
        strategy.runDatabaseBackupOnUpgrade(request);
    }

    private DatabaseManagementStrategy getStrategy(final DatabaseConfiguration configuration) {
        // Embedded configurations use the embedded strategy; everything else, including any
        // non-embedded variant, uses the remote one.
        return configuration.isEmbedded() ? embeddedDatabaseManagementStrategy : remoteDatabaseManagementStrategy;
    }

    // ************************************************** HERE INDEPENDENT OF STRATEGY SPECIFIC METHODS ************************************************** //

    public boolean checkDatabaseConnection(final DatabaseConfiguration dc, final String dbConfigPath, final int timeout) {

        SessionFactory sf = null;
        Session session = null;

        try {

            final java.net.URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
            // Builds the factory directly through HibernateUtils instead of through a strategy, so
            // embedded and remote databases are probed the same way.
            sf = HibernateUtils.create(url, dc);
            session = sf.openSession();

            final Boolean[] result = new Boolean[1];
            result[0] = false;

            session.doWork(connection -> {
                // JDBC isValid takes its timeout in seconds; zero means no timeout and a negative
                // value makes the driver throw, which ends in false here.
                result[0] = connection.isValid(timeout);
            });

            return result[0];
        }
        catch (Exception e) {
            // Every failure, from a missing config to an unreachable server, is logged and turned
            // into a false result instead of an exception.
            log.error(Utils.getStacktrace(e));
        }
        finally {
            HibernateUtils.closeResources(sf, session);
        }

        return false;
    }

    /**
     * Repeatedly runs the single-connection check below on one session and returns true as soon as
     * any attempt returns true, or false after all attempts.
     */
    public boolean checkDatabaseBeingUsed(final DatabaseConfiguration dc, final String dbConfigPath, final String productAliveQuery, final String dbEmptyCheckQuery, final Integer aliveInSeconds) throws DatabaseManagementServiceException {

        SessionFactory sf = null;
        Session session = null;

        try {

            log.info(LangPlatform.get("service.db.about.to.check.being.used", String.valueOf(dc)));

            final java.net.URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
            sf = HibernateUtils.create(url, dc);
            session = sf.openSession();

            final Boolean[] result = new Boolean[1];
            result[0] = false;

            int retries = CHECK_DATABASE_BEING_USED_RETRIES;
            // Post-decrement runs the body exactly CHECK_DATABASE_BEING_USED_RETRIES times (6,
            // then 5 ... 1) before the test fails at 0.
            while (retries-- > 0) {
                session.doWork(connection -> {
                    result[0] = checkDatabaseBeingUsed(connection, productAliveQuery, dbEmptyCheckQuery, aliveInSeconds);
                });
                if (result[0]) {
                    break;
                }
                // An interrupt during the sleep raises InterruptedException, which is wrapped like
                // any other failure.
                Thread.sleep(WAIT_FOR_DELAY);
            }

            return result[0];
        }
        catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
        finally {
            HibernateUtils.closeResources(sf, session);
        }
    }

    /**
     * Returns true when the query yields no result set or an empty one; any row at all means the
     * database holds data.
     */
    public boolean checkDatabaseEmpty(final Connection connection, final String dbEmptyCheckQuery) throws SQLException {
        try (Statement s1 = connection.createStatement()) {
            s1.execute(dbEmptyCheckQuery);

            final ResultSet rs = s1.getResultSet();
            return rs == null || !rs.next();
        }
    }

    /**
     * Returns true when the database is empty, when the liveness query returns no row, or when the
     * stored timestamp plus aliveInSeconds is before the database's current time; otherwise false.
     */
    public boolean checkDatabaseBeingUsed(final Connection connection, final String productAliveQuery, final String dbEmptyCheckQuery, final Integer aliveInSeconds) throws SQLException {

        final boolean isEmpty = checkDatabaseEmpty(connection, dbEmptyCheckQuery);
        if (isEmpty) {
            return true;
        }

        try (Statement s1 = connection.createStatement()) {
            // The query must return the database's current time in column 1 and the stored
            // liveness timestamp in column 2, both readable as longs in the same unit as
            // aliveInSeconds.
            s1.execute(productAliveQuery);
            final ResultSet rs = s1.getResultSet();

            if (rs == null || !rs.next()) {
                return true;
            }

            final long dbNow = rs.getLong(1);
            final long productAliveTimestamp = rs.getLong(2);

            // Example: dbNow 1000, stored timestamp 900, aliveInSeconds 60 gives 960 < 1000, so
            // true; a timestamp of 950 gives 1010, so false. A null aliveInSeconds throws on
            // unboxing.
            return productAliveTimestamp + aliveInSeconds < dbNow;
        }
    }

    /**
     * Opens a session for the given configuration and reduces the detailed compatibility response
     * to its isCompatible flag.
     */
    public boolean checkCompatibleDatabase(final DatabaseConfiguration dc, final String dbConfigPath, final String productVersion, final boolean multitenancyModeEnabled, final String productVersionQuery,
                                           final String multitenancyModeQuery, final String dbEmptyCheckQuery, final String dbEncryptionKey, final String dbEncryptionQuery) throws DatabaseManagementServiceException {

        SessionFactory sf = null;
        Session session = null;

        try {

            log.info(LangPlatform.get("service.db.about.to.check.compatibility", String.valueOf(dc)));

            final java.net.URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
            sf = HibernateUtils.create(url, dc);
            session = sf.openSession();

            final Boolean[] result = new Boolean[1];
            result[0] = false;

            session.doWork(connection -> {
                result[0] =
                        checkCompatibleDatabase(
                                connection,
                                productVersion,
                                multitenancyModeEnabled,
                                productVersionQuery,
                                multitenancyModeQuery,
                                dbEmptyCheckQuery,
                                dbEncryptionKey,
                                dbEncryptionQuery
                        ).isCompatible()
                ;
            });

            return result[0];
        }
        catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
        finally {
            HibernateUtils.closeResources(sf, session);
        }
    }

    /**
     * Runs four checks in order and stops at the first decisive one: empty database, stored
     * version not newer than productVersion, matching multitenancy mode, and the encryption key
     * decrypting the stored test value.
     */
    public CheckCompatibleDatabaseResponse checkCompatibleDatabase(final Connection connection, final String productVersion, final boolean multitenancyModeEnabled, final String productVersionQuery,
                                                                   final String multitenancyModeQuery, final String dbEmptyCheckQuery, final String dbEncryptionKey, final String dbEncryptionQuery) throws SQLException {

        // 1. Check that database is empty
        final boolean isEmpty = checkDatabaseEmpty(connection, dbEmptyCheckQuery);
        if (isEmpty) {
            // An empty database is compatible with any release since nothing has been written to
            // it yet.
            return new CheckCompatibleDatabaseResponse(true, false, "");
        }

        // 2. Check that version of database is less or equal than installed release
        try (Statement s1 = connection.createStatement()) {
            s1.execute(productVersionQuery);
            final ResultSet rs = s1.getResultSet();

            // A non-empty database with no version row cannot be judged and is reported
            // incompatible with no version string.
            if (rs == null || !rs.next()) {
                return new CheckCompatibleDatabaseResponse(false, false, "");
            }

            final String dbProductVersion = rs.getString(1);
            // A positive comparison means the database was written by a newer release than
            // productVersion; equal or older versions continue to the next check.
            final int update = VersionComparator.compare(dbProductVersion, productVersion);

            if (update > 0) {
                // The database's version is returned only in this case, so callers can report
                // which newer release created the data.
                return new CheckCompatibleDatabaseResponse(false, false, dbProductVersion);
            }
        }

        // 3. Check that database mode is equal to installed release
        try (Statement s1 = connection.createStatement()) {
            s1.execute(multitenancyModeQuery);
            final ResultSet rs = s1.getResultSet();

            if (rs == null || !rs.next()) {
                return new CheckCompatibleDatabaseResponse(false, false, "");
            }

            // Boolean.valueOf is true only for the text "true" in any letter case; "1", "yes" or a
            // null column all read as false.
            final Boolean dbMultitenancyModeEnabled = Boolean.valueOf(rs.getString(1));
            // Each mismatch direction gets its own type; equal modes fall through to the
            // encryption check.
            if (!multitenancyModeEnabled && dbMultitenancyModeEnabled) {
                return new CheckCompatibleDatabaseResponse(false, false, "", CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI);
            }
            else if (multitenancyModeEnabled && !dbMultitenancyModeEnabled) {
                return new CheckCompatibleDatabaseResponse(false, false, "", CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE);
            }
        }

        // 4. Check that encryption key is valid birthmark for database
        try (final Statement s1 = connection.createStatement()) {
            // The query must return the stored encrypted test value as Base64 in its first column.
            s1.execute(dbEncryptionQuery);
            final ResultSet rs = s1.getResultSet();

            if (rs == null || !rs.next()) {
                return new CheckCompatibleDatabaseResponse(false, false, "");
            }

            final String dbEncryptedValue = rs.getString(1);

            try {
                // The configured key is stored as Base64; its decoded bytes read as UTF-8 form the
                // password passed to the decryption.
                final String databaseEncryptionPassword = new String(Base64.decodeBase64(dbEncryptionKey), StandardCharsets.UTF_8);
                // Decryption uses the platform salt and cipher constants, so a key is accepted
                // only if it matches the data under those fixed parameters.
                final byte[] decrypted = EncryptionUtils.decrypt(
                        Base64.decodeBase64(dbEncryptedValue),
                        PlatformConstants.DATABASE_ENCRYPTION_SALT,
                        PlatformConstants.DATABASE_ENCRYPTION_CIPHER,
                        databaseEncryptionPassword
                );
                final String decryptedStr = new String(decrypted, StandardCharsets.UTF_8);

                if (!decryptedStr.equals(PlatformConstants.DATABASE_ENCRYPTION_TEST_VALUE)) {
                    //Decrypted value didn't match pattern, but no exception was thrown => invalid password which decrypted something else
                    return new CheckCompatibleDatabaseResponse(false, true, "");
                }
                else {
                    //Successfully decoded value with valid key
                    return new CheckCompatibleDatabaseResponse(true, false, "");
                }
            }
            catch (EncryptionException ex) {
                //Decryption with given key raised an error: invalid key for current data
                return new CheckCompatibleDatabaseResponse(false, true, "");
            }
        }
    }

    /**
     * Writes each property through the SQL template in one transaction, committed after all
     * entries; an exception before commit skips the commit, and an empty map commits nothing.
     */
    public void saveProductConfiguration(final DatabaseConfiguration dc, final String dbConfigPath, final String productConfigSaveSql, final Map<String, String> properties) throws DatabaseManagementServiceException {

        SessionFactory sf = null;
        Session session = null;

        try {

            log.info(LangPlatform.get("service.db.about.to.save.product.configuration", String.valueOf(dc)));

            final java.net.URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
            sf = HibernateUtils.create(url, dc);
            session = sf.openSession();

            final Transaction tx = session.beginTransaction();

            session.doWork(
                    connection -> {
                        for (final Map.Entry<String, String> entry : properties.entrySet()) {
                            // The template is filled by ICU MessageFormat with the quoted key as
                            // argument 0 and the quoted value as argument 1.
                            try (final CallableStatement call = connection.prepareCall(MessageFormat.format(productConfigSaveSql, this.wrapValue(entry.getKey()), this.wrapValue(entry.getValue())))) {
                                call.executeUpdate();
                            }
                        }
                    }
            );

            tx.commit();
        }
        catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
        finally {
            HibernateUtils.closeResources(sf, session);
        }
    }

    /**
     * Overwrite whole database configuration into user configuration file
     */
    public void overwriteDatabaseSettings(final OverwriteDatabaseSettingsRequest request) throws DatabaseManagementServiceException {
        try {
            // Writes run in the listed order and stop at the first one that throws; the Throwable
            // is wrapped.
            userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_DRIVER_CLASS, request.getDriverClass());
            userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_DIALECT, request.getDialect());
            userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_URL, request.getUrl());
            // A null path is stored as an empty string; the other fields are passed through as
            // given.
            userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_PATH, (request.getPath() != null) ? request.getPath() : "");
            userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_DRIVER_USER, request.getUsername());
            userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_DRIVER_PASSWORD, request.getPassword());
        }
        catch (Throwable t) {
            throw new DatabaseManagementServiceException(t);
        }
    }

    /**
     * Overwrite database's url parameter in user configuration file
     */
    public void overwriteDatabaseUrl(final String url) throws DatabaseManagementServiceException {
        try {
            userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_URL, url);
        }
        catch (Throwable t) {
            throw new DatabaseManagementServiceException(t);
        }
    }

    /**
     * Overwrite database's dialect parameter in user configuration file
     */
    public void overwriteDatabaseDialect(final String dialect) throws DatabaseManagementServiceException {
        try {
            userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_DIALECT, dialect);
        }
        catch (Throwable t) {
            throw new DatabaseManagementServiceException(t);
        }
    }

    /**
     * Arguments follow the response constructor's order: driver class, dialect, URL, path, user,
     * password.
     */
    public ReadDatabaseSettingsResponse readDatabaseSettings() {
        return new ReadDatabaseSettingsResponse(
                userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_DRIVER_CLASS),
                userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_DIALECT),
                userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_URL),
                userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_PATH),
                userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_DRIVER_USER),
                userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_DRIVER_PASSWORD)
        );
    }

    /**
     * Returns the key as stored in settings; checkCompatibleDatabase expects it Base64-encoded.
     */
    public String getDatabaseEncryptionKey() {
        return userdataSettingsService.getValue(PlatformConstants.CONFIG_DATABASE_ENCRYPTION_KEY);
    }

    public String getDatabaseUrl() {
        return userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_URL);
    }

    public String getDatabaseDialect() {
        return userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_DIALECT);
    }

    public String getDatabasePath() {
        return userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_PATH);
    }

    // Quotes the value as an SQL string literal, doubling embedded single quotes
    private String wrapValue(final String value) {
        // Example: a'b becomes 'a''b'; a null value becomes the literal 'null' because
        // String.valueOf turns null into that text.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    public DatabaseManagementService(final UserdataSettingsService userdataSettingsService) {
        this.userdataSettingsService = userdataSettingsService;
    }
}
