/*
 * Works on a PostgreSQL database from outside it. Existence and size come from pg_database over a
 * connection to the server's maintenance database, a missing database is created with CREATE
 * DATABASE, and backups are written by running the external pg_dump program. The build number
 * lives in a plain version file in the database's local folder: finishUpdateDatabase writes it,
 * and doesRequireUpdate reads it back to choose NORMAL, UPDATE_REQUIRED or CREATE_REQUIRED.
 * Upgrade backups are named by database version and never redone, while scheduled backups are
 * named by day and pruned to the newest maxBackupCount.
 */
package com.company.product.updater.database.strategy;

import com.company.product.PlatformConstants;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.DatabaseNotEnoughFreeSpace;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.updater.database.call.UpdateCheckResponse.VERSION_FILE_STATE;
import com.company.product.utils.ConversionUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.hibernate.HibernateUtils;
import com.ibm.icu.text.MessageFormat;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Manages a database on a PostgreSQL server. Each database has a local folder,
 * userdata/externaldbdump/&lt;database name&gt;, that holds its version file and its backups, which
 * are pg_dump files in custom format (restore them with pg_restore).
 */
public class RemoteDatabaseManagementStrategy implements DatabaseManagementStrategy {

	private static final Logger log = AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_MAIN);

	private static final String VERSION_FILE_NAME = "version";
	/**
	 * The two tokens tell upgrade dumps and scheduled dumps apart by name; pruning looks only for
	 * names that contain the scheduled token.
	 */
	private static final String UPGRADE_BACKUP_TOKEN = "autobackup";
	private static final String PERIODIC_BACKUP_TOKEN = "scheduledbackup";
	private static final String PERIODIC_BACKUP_TIMESTAMP = "YYYY-MM-dd";
	private static final String DUMP_EXTENSION = ".dump";
	/**
	 * Connecting here instead of to the target lets the existence check and CREATE DATABASE run
	 * before the target exists.
	 */
	private static final String MAINTENANCE_DATABASE = "postgres";
	private static final Pattern JDBC_URL_PATTERN = Pattern.compile(PlatformConstants.DATABASE_JDBC_URL_REGEX);

	/** Checks the local free space for the database's folder, then creates the database on the server when it is missing. */
	@Override
	public void checkCreateDatabasePrerequisites(DatabaseConfiguration dc) throws DatabaseManagementServiceException, DatabaseNotEnoughFreeSpace {
		try {
			// The folder is created first because usable space can only be measured on a path that
			// exists.
			File dir = databaseDir(dc);
			if (!dir.exists() && !dir.mkdirs()) {
				throw new IOException("cannot create directory: " + dir.getAbsolutePath());
			}
			long usableSpace = dir.getUsableSpace();
			// The minimum is configured in megabytes and converted to bytes so it can be compared
			// with getUsableSpace.
			long limit = ConversionUtils.toBytes(PlatformConstants.DB_MINIMUM_LOCAL_DISK_FREE_SPACE_MB);
			if (usableSpace < limit) {
				throw new DatabaseNotEnoughFreeSpace(usableSpace, limit);
			}
			// A null size means the server has no database of that name, so creation happens once
			// and later calls find the database and skip it.
			if (getDatabaseSize(dc) == null) {
				log.info(LangPlatform.get("service.db.create.remote", dc.getDatabaseName(), dc.getServerName() + ":" + dc.getPort()));
				try (Connection connection = openMaintenanceConnection(dc); Statement s = connection.createStatement()) {
					// CREATE DATABASE takes no bound parameters, so the name is quoted as an identifier.
					s.execute("create database " + quoteIdentifier(dc.getDatabaseName()));
				}
			}
		} catch (IOException | SQLException | ClassNotFoundException e) {
			// Low disk space is not caught here and escapes as DatabaseNotEnoughFreeSpace; every
			// other failure comes out wrapped.
			throw new DatabaseManagementServiceException(e);
		}
	}


	@Override
	public File getDatabaseDir(DatabaseConfiguration configuration) {
		String databaseName = configuration.getDatabaseName();
		// A null name yields null here rather than an exception; the private databaseDir turns
		// that null into an IOException for internal callers.
		return databaseName == null ? null : FileUtils.getFile(PlatformConstants.PATH_USERDATA, PlatformConstants.PATH_EXTERNAL_DB_DUMP, databaseName);
	}


	@Override
	public void finishUpdateDatabase(String currentBuild, DatabaseConfiguration configuration) {
		log.info(LangPlatform.get("service.db.update.db.version", currentBuild));
		try {
			// A null or blank build leaves the version file untouched; both that case and any
			// write failure end up printed to standard error, not passed to the caller.
			if (currentBuild != null && !currentBuild.trim().isEmpty()) {
				FileUtils.writeStringToFile(new File(databaseDir(configuration), VERSION_FILE_NAME), currentBuild, StandardCharsets.UTF_8);
			} else {
				throw new Exception("empty current build #, won't write");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public UpdateCheckResponse doesRequireUpdate(String currentBuild, DatabaseConfiguration configuration)
			throws DatabaseManagementServiceException {
		try {
			File targetFile = new File(databaseDir(configuration), VERSION_FILE_NAME);
			String versionStr; VERSION_FILE_STATE state;
			if (targetFile.exists()) {
				// The content is trimmed, so a trailing newline does not matter: "1234\n" against
				// build "1234" gives NORMAL, while an empty file becomes null, always differs, and
				// gives UPDATE_REQUIRED.
				versionStr = FileUtils.readFileToString(targetFile, StandardCharsets.UTF_8).trim();
				if (versionStr.isEmpty()) versionStr = null;
				log.info(LangPlatform.get("service.db.update.versions", describe(configuration), String.valueOf(versionStr), currentBuild));
				state = currentBuild.equals(versionStr) ? VERSION_FILE_STATE.NORMAL : VERSION_FILE_STATE.UPDATE_REQUIRED;
			} else {
				// A missing version file gives CREATE_REQUIRED whether or not the database exists
				// on the server.
				log.info(LangPlatform.get("service.db.update.create", describe(configuration), currentBuild));
				versionStr = null;
				state = VERSION_FILE_STATE.CREATE_REQUIRED;
			}
			return new UpdateCheckResponse(state, versionStr);
		} catch (Throwable t) {
			// Every failure comes out as DatabaseManagementServiceException, including a null
			// currentBuild reaching equals.
			throw new DatabaseManagementServiceException(t);
		}
	}


	/** Dumps the master database and every tenant database found on the server into their local folders. */
	@Override
	public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService databaseManagementService)
			throws DatabaseManagementServiceException {
		try {
			DateTime backupTimestamp = request.getTimestamp();
			boolean noOverwrite = request.isNoOverwrite();

			String masterTenantUuid = request.getMasterTenantUuid();
			// A backup of the master is always attempted; only tenants are checked for existence
			// first.
			DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(masterTenantUuid, true);
			// Pruning runs only after a new dump was written, so a same-day run that skipped
			// leaves the folder as it is.
			if (backupDatabasePeriodic(dc, backupTimestamp, noOverwrite)) {
				cleanupDatabasePeriodic(databaseDir(dc), request.getMaxBackupCount());
			}

			File tenantsDir = FileUtils.getFile(PlatformConstants.PATH_USERDATA, PlatformConstants.PATH_TENANTS);
			if (tenantsDir.exists()) {
				// Tenant ids are the folder names under userdata/tenants; a folder named after the
				// master tenant is skipped because the master was handled above.
				try (DirectoryStream<Path> dirs = Files.newDirectoryStream(tenantsDir.toPath())) {
					for (Path dir : dirs) {
						String tid = dir.getFileName().toString();
						if (tid.equals(masterTenantUuid)) {
							continue;
						}
						DatabaseConfiguration tenantDc = databaseManagementService.getConfigurationFor(tid, false);
						// A tenant folder whose database does not exist on the server is logged
						// and passed over.
						if (getDatabaseSize(tenantDc) == null) {
							log.info(LangPlatform.get("service.db.backup.no.database", describe(tenantDc)));
						} else if (backupDatabasePeriodic(tenantDc, backupTimestamp, noOverwrite)) {
							cleanupDatabasePeriodic(databaseDir(tenantDc), request.getMaxBackupCount());
						}
					}
				}
			}
		} catch (Throwable t) {
			// An exception from any database ends the whole pass, so databases after it get no
			// backup this time.
			throw new DatabaseManagementServiceException(t);
		}
	}


	@Override
	public void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request)
			throws DatabaseManagementServiceException {
		try {
			boolean backupRequired = request.isBackupRequired();
			DatabaseConfiguration configuration = request.getConfiguration();
			// A null size marks a missing database: nothing is dumped whatever backupRequired
			// says, and the log shows size 0.
			Long size = getDatabaseSize(configuration);
			boolean exists = size != null;
			log.info(LangPlatform.get(	exists && backupRequired ? "updater.update.db.about.to.run" : "updater.update.db.about.to.skip",
										describe(configuration), exists ? RenderingUtils.prettyBytes(size) : 0));
			if (exists && backupRequired) {
				backupDatabaseOnUpgrade(configuration, size, request.getDbVersion());
			}
		} catch (Throwable t) {
			throw new DatabaseManagementServiceException(t);
		}
	}


	@Override
	public SessionFactory createSessionFactoryOnUpdateDb(URL url, DatabaseConfiguration dc) {
		return HibernateUtils.create(url, dc);
	}


	private boolean backupDatabasePeriodic(DatabaseConfiguration dc, DateTime now, boolean noOverwrite)
			throws IOException, SQLException, ClassNotFoundException, InterruptedException {
		String cleanTimestamp = RenderingUtils.renderFilename(RenderingUtils.prettyDate(now, PERIODIC_BACKUP_TIMESTAMP), "_");
		File targetDir = databaseDir(dc);
		// One backup per database and day; with noOverwrite a second run on the same day writes nothing.
		File targetFile = new File(	targetDir,
									LangPlatform.get("service.db.backup.periodic.name", dc.getDatabaseName(), PERIODIC_BACKUP_TOKEN, cleanTimestamp) + DUMP_EXTENSION);
		// Without noOverwrite the day's file is dumped again, and the move in dump replaces the
		// old one.
		if (targetFile.exists() && noOverwrite) {
			return false;
		}
		if (!targetDir.exists() && !targetDir.mkdirs()) {
			throw new IOException("cannot create target directory: " + targetDir.getAbsolutePath());
		}
		Long size = getDatabaseSize(dc);
		long length = size == null ? 0 : size;
		assertEnoughSpace(targetDir, length, PlatformConstants.DB_PERIODIC_BACKUP_MIN_ADDITIONAL_FREE_SPACE_MB);
		log.info(LangPlatform.get("service.db.backup.periodic", describe(dc), targetFile.getAbsolutePath(), RenderingUtils.prettyBytes(length)));
		dump(dc, targetFile);
		return true;
	}


	private void cleanupDatabasePeriodic(File sourceDir, int maxBackupCount) {
		// Candidates are all files in the folder whose name contains the scheduled token;
		// listFiles returns null when the folder cannot be listed, and then nothing is pruned.
		File[] candidates = sourceDir.listFiles((dir, name) -> name.contains(PERIODIC_BACKUP_TOKEN));
		if (candidates != null && candidates.length > maxBackupCount) {
			// The dated names sort oldest first.
			Arrays.sort(candidates, Comparator.comparing(File::getName));
			// Example: with 9 candidates and maxBackupCount 7, the first 2 after sorting are
			// deleted and the 7 newest are kept; with 7 or fewer, nothing is deleted.
			for (int i = 0; i < candidates.length - maxBackupCount; i++) {
				log.info(LangPlatform.get("service.db.backup.periodic.deleting", candidates[i].getAbsolutePath()));
				FileUtils.deleteQuietly(candidates[i]);
			}
		}
	}


	private void backupDatabaseOnUpgrade(DatabaseConfiguration dc, long size, String dbVersion)
			throws IOException, InterruptedException {
		File targetDir = databaseDir(dc);
		if (!targetDir.exists() && !targetDir.mkdirs()) {
			throw new IOException("cannot create target directory: " + targetDir.getAbsolutePath());
		}
		// The name is keyed by dbVersion, so there is one upgrade backup per database and version.
		File targetFile = new File(	targetDir,
									LangPlatform.get("service.db.backup.name", dc.getDatabaseName(), UPGRADE_BACKUP_TOKEN, dbVersion) + DUMP_EXTENSION);
		assertEnoughSpace(targetDir, size, PlatformConstants.DB_BACKUP_MIN_ADDITIONAL_FREE_SPACE_MB);
		// An existing backup for this version is kept as it is, so rerunning the same upgrade does
		// not dump again.
		boolean targetExists = targetFile.exists();
		log.info(LangPlatform.get(	targetExists ? "service.db.backup.skip" : "service.db.backup",
									dc.getDatabaseName(), targetFile.getName()));
		if (!targetExists) {
			dump(dc, targetFile);
		}
	}


	private static void assertEnoughSpace(File targetDir, long length, long marginMb) throws IOException {
		long freeSpace = targetDir.getFreeSpace();
		// Example: a length of 1000 plus a margin converting to 500 bytes gives 1500; with 1400
		// bytes free this throws with a shortfall of 100, and equal values also throw because the
		// test is >=.
		long projectedOccupiedSpace = length + ConversionUtils.toBytes(marginMb);
		if (projectedOccupiedSpace >= freeSpace) {
			throw new IOException(LangPlatform.get("service.db.backup.fail1", projectedOccupiedSpace - freeSpace));
		}
	}


	/** Runs pg_dump into a partial file that becomes the target only when the dump succeeded. */
	private static void dump(DatabaseConfiguration dc, File targetFile) throws IOException, InterruptedException {
		// Writing to the .part file means a failed dump never leaves a file under the target name,
		// which the exists checks would take for a finished backup.
		File partFile = new File(targetFile.getPath() + ".part");
		ProcessBuilder pb = new ProcessBuilder("pg_dump", "--host=" + dc.getServerName(), "--port=" + dc.getPort(),
				"--username=" + dc.getUser(), "--no-password", "--format=custom", "--file=" + partFile.getAbsolutePath(),
				"--dbname=" + dc.getDatabaseName());
		// --no-password stops pg_dump from prompting; when there is a password, it is handed over
		// through PGPASSWORD in the child process's environment.
		if (dc.getPassword() != null) {
			pb.environment().put("PGPASSWORD", dc.getPassword());
		}
		// Merging stderr into stdout and reading all of it before waitFor keeps the child from
		// blocking on a full pipe, and supplies the error text for the exception.
		pb.redirectErrorStream(true);
		Process process = pb.start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		int exitCode = process.waitFor();
		// A zero exit code without the output file is also treated as a failure.
		if (exitCode != 0 || !partFile.exists()) {
			FileUtils.deleteQuietly(partFile);
			throw new IOException(LangPlatform.get("service.db.backup.pgdump.fail", dc.getDatabaseName(), exitCode, output.trim()));
		}
		// REPLACE_EXISTING lets a scheduled dump overwrite that day's earlier file when
		// noOverwrite is off.
		Files.move(partFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}


	/** The database's size in bytes, or null when the server has no database of that name. */
	private static Long getDatabaseSize(DatabaseConfiguration dc) throws SQLException, ClassNotFoundException {
		// The name is bound as a parameter, and the size comes from the same row, so one query
		// answers both whether the database exists and how big it is.
		try (Connection connection = openMaintenanceConnection(dc);
			 PreparedStatement ps = connection.prepareStatement("select pg_database_size(datname) from pg_database where datname = ?")) {
			ps.setString(1, dc.getDatabaseName());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}


	/** Connects with the same credentials to the server's maintenance database, which always exists. */
	private static Connection openMaintenanceConnection(DatabaseConfiguration dc) throws SQLException, ClassNotFoundException {
		// Groups 1, 2, 3 and 5 of the target URL are reused in the template, with the maintenance
		// database name in the fourth slot in place of group 4; an absent group 5 becomes an empty
		// string.
		Matcher m = JDBC_URL_PATTERN.matcher(dc.getUrl());
		if (!m.find()) {
			throw new SQLException(LangPlatform.get("service.db.remote.url.invalid", dc.getUrl()));
		}
		// Loads the configured driver class so DriverManager can find it.
		Class.forName(dc.getDriverClass());
		String url = MessageFormat.format(PlatformConstants.DATABASE_JDBC_URL_TEMPLATE, m.group(1), m.group(2), m.group(3), MAINTENANCE_DATABASE, m.group(5) == null ? "" : m.group(5));
		return DriverManager.getConnection(url, dc.getUser(), dc.getPassword());
	}


	/** The database's local folder; fails when the URL names no database (it must name the port too). */
	private File databaseDir(DatabaseConfiguration dc) throws IOException {
		File dir = getDatabaseDir(dc);
		if (dir == null) {
			throw new IOException(LangPlatform.get("service.db.remote.url.invalid", dc.getUrl()));
		}
		return dir;
	}


	private static String quoteIdentifier(String name) {
		// Example: my"db becomes "my""db", since doubling the embedded quotes keeps the whole name
		// a single identifier; null, empty names and names containing a NUL character are refused.
		if (name == null || name.isEmpty() || name.indexOf('\0') >= 0) {
			throw new IllegalArgumentException("invalid database name: " + name);
		}
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}


	private static String describe(DatabaseConfiguration dc) {
		return dc.getServerName() + ":" + dc.getPort() + "/" + dc.getDatabaseName();
	}
}
