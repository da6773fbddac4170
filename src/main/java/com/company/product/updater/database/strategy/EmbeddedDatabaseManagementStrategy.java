/*
 * Manages an embedded H2 database kept as files on local disk. It checks free space before
 * creation and records the schema build in a "version" file beside the database: doesRequireUpdate
 * reads that file and finishUpdateDatabase rewrites it, so a finished update reads as current on
 * the next check. Backups are taken before an upgrade and on a schedule. Each backup copies the
 * database file, then zips the copy when space allows, and an existing plain or zipped backup with
 * the same name counts as present. The update check and both backup entry points wrap any failure
 * in DatabaseManagementServiceException.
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
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.slf4j.Logger;

public class EmbeddedDatabaseManagementStrategy implements DatabaseManagementStrategy {
			
	private static final Logger log = AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_MAIN);
	
	/**
	 * Name of the file, placed in the folder that holds the database file, that stores the build
	 * last written by finishUpdateDatabase.
	 */
	private static final String VERSION_FILE_NAME = "version";
	/**
	 * Both tokens go into the localized backup file names; cleanupDatabasePeriodic selects files
	 * by the periodic token only, so upgrade backups are not matched by that filter.
	 */
	private static final String UPGRADE_BACKUP_TOKEN = "autobackup";
	private static final String PERIODIC_BACKUP_TOKEN = "scheduledbackup";
	private static final String PERIODIC_BACKUP_TIMESTAMP = "YYYY-MM-dd";
	
	/**
	 * Swapped in the JDBC URL by createSessionFactoryOnUpdateDb.
	 */
	private static final String DISABLE_MVCC = "MVCC=FALSE";
	private static final String ENABLE_MVCC = "MVCC=TRUE";
	
	@Override
	public void checkCreateDatabasePrerequisites(DatabaseConfiguration dc) throws DatabaseNotEnoughFreeSpace {
		// Space is measured on the parent of getDatabaseDir, one level above the folder holding
		// the database file. For example, with a database at db/data/main.mv.db the folder checked
		// is db. The check fails when usable space is below the configured minimum converted to
		// bytes.
		File dir = getDatabaseDir(dc).getParentFile();
		long usableSpace = dir.getUsableSpace();
		long limit = ConversionUtils.toBytes(PlatformConstants.DB_MINIMUM_LOCAL_DISK_FREE_SPACE_MB);
		if (usableSpace < limit) {			
			throw new DatabaseNotEnoughFreeSpace(usableSpace, limit);
		}
	}


	@Override
	public File getDatabaseDir(DatabaseConfiguration configuration) {
		// Returns the folder that contains the database file, or null when no path is configured;
		// a bare file name with no parent folder also gives null.
		if (configuration.getDatabasePath() == null) {
			return null;
		}
		String dbFilePath = configuration.getDatabasePath();
		return new File(dbFilePath).getParentFile();
	}
		
	
	@Override
	public void finishUpdateDatabase(String currentBuild, DatabaseConfiguration configuration) {
		// Logs, then records currentBuild in the version file. A failed write is only printed, so
		// this method does not throw, and the next check still sees the old contents or no file.
		log.info(LangPlatform.get("service.db.update.db.version", currentBuild));
		createUpdateVersionFile(currentBuild, configuration);
	}

	
	@Override
	public UpdateCheckResponse doesRequireUpdate(String currentBuild, DatabaseConfiguration configuration) 
			throws DatabaseManagementServiceException {
		// A missing version file gives CREATE_REQUIRED with no version. Otherwise the contents are
		// trimmed, blank becomes null, and only an exact match with currentBuild gives NORMAL. For
		// example, a file holding "512\n" is NORMAL for build "512" and UPDATE_REQUIRED for "513".
		// The response carries the stored version, not currentBuild.
		try {
			String dbFilePath = configuration.getDatabasePath();
			File dir = new File(dbFilePath).getParentFile();
			File targetFile = new File(dir, VERSION_FILE_NAME);
			String versionStr; VERSION_FILE_STATE state;
			if (targetFile.exists()) {
				versionStr = FileUtils.readFileToString(targetFile, StandardCharsets.UTF_8);
				if (versionStr != null) {
					versionStr = versionStr.trim();
					if (versionStr.isEmpty()) versionStr = null;
				}
				log.info(LangPlatform.get("service.db.update.versions", configuration.getDatabasePath(), String.valueOf(versionStr), currentBuild));
				if (currentBuild.equals(versionStr)) {	
					state = VERSION_FILE_STATE.NORMAL;									
				} else {
					state = VERSION_FILE_STATE.UPDATE_REQUIRED;					
				}
			} else {
				log.info(LangPlatform.get("service.db.update.create", configuration.getDatabasePath(), currentBuild));
				versionStr = null;
				state = VERSION_FILE_STATE.CREATE_REQUIRED;
			}
			
			return new UpdateCheckResponse(state, versionStr);
		} catch (Throwable t) {
			// Any failure, such as a null database path or a read error, reaches the caller
			// wrapped in the service exception.
			throw new DatabaseManagementServiceException(t);
		}
	}
	
	
	/** Backup the master tenant database and all other available tenant databases */
	@Override
	public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService databaseManagementService) 
			throws DatabaseManagementServiceException {
		try {
			// One timestamp is used for every database in the run, so all backups from it share
			// the same date in their names.
			DateTime backupTimestamp = request.getTimestamp();
			boolean noOverwrite = request.isNoOverwrite();
			
			String masterTenantUuid = request.getMasterTenantUuid();
			DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(masterTenantUuid, true);
			File masterDb = dc.getH2DatabaseFile();
			// Master backups go to <targetDir>/db and tenant backups to
			// <targetDir>/tenants/<tenant>/db, so each database keeps its own set for pruning.
			File masterTargetDir = FileUtils.getFile(request.getTargetDir(), "db");
			// Pruning runs only after a new backup was written; when noOverwrite finds a backup
			// for the date already there, the folder is left as it is.
			if (backupDatabasePeriodic(masterDb, masterTargetDir, backupTimestamp, noOverwrite)) {
				cleanupDatabasePeriodic(masterTargetDir, request.getMaxBackupCount());
			}
			
			// Relative path, resolved against the process working directory; each entry's name is
			// taken as a tenant id.
			File tenantsDir = new File("userdata/tenants");
			if (tenantsDir.exists()) {
				try (DirectoryStream<Path> dirs = Files.newDirectoryStream(tenantsDir.toPath())) {
					for (Path dir : dirs) {
						String tid = dir.getFileName().toString();
						// Skipped because the master database was backed up above.
						if (tid.equals(masterTenantUuid)) {
							continue;
						}
						DatabaseConfiguration tenantDc = databaseManagementService.getConfigurationFor(tid, false);
						File tenantDb = tenantDc.getH2DatabaseFile();
						File tenantTargetDir = FileUtils.getFile(request.getTargetDir(), "tenants", tid, "db");
						// A tenant without a database file is logged and skipped, and the loop
						// moves on to the next tenant.
						if (!tenantDb.exists()) {
							log.info(LangPlatform.get("service.db.backup.no.file", tenantDb.getAbsolutePath()));
						} else {
							if (backupDatabasePeriodic(tenantDb, tenantTargetDir, backupTimestamp, noOverwrite)) {
								cleanupDatabasePeriodic(tenantTargetDir, request.getMaxBackupCount());
							}
						}						
					}
				} catch (IOException e) {
					e.printStackTrace();
					// a failed tenant backup fails the run, as a failed master backup does
					throw e;
				}
			}			
		} catch (Throwable t) {
			throw new DatabaseManagementServiceException(t);
		}
	}
		
	
	@Override
	public void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) 
			throws DatabaseManagementServiceException {
		try {
			// A backup is taken only when the request asks for one and the file exists; the log
			// line shows the file size, or 0 when the file is missing.
			boolean backupRequired = request.isBackupRequired();
			DatabaseConfiguration configuration = request.getConfiguration();
			File databaseFile = configuration.getH2DatabaseFile();	
			boolean exists = databaseFile.exists();
			log.info(LangPlatform.get(	exists && backupRequired ? "updater.update.db.about.to.run" : "updater.update.db.about.to.skip",
										databaseFile.getAbsolutePath(), exists ? RenderingUtils.prettyBytes(databaseFile.length()) : 0));
			if (exists && backupRequired) { 
				backupDatabaseOnUpgrade(databaseFile, request.getDbVersion());
			}
		} catch (Throwable t){
			throw new DatabaseManagementServiceException(t);
		}
	}


	/**
	 * Returns true after writing one dated backup, or false without writing when noOverwrite is
	 * set and a plain or zipped backup with that name exists; otherwise the backup is made again.
	 * The date is formatted with PERIODIC_BACKUP_TIMESTAMP and made filename-safe with "_", so
	 * runs on the same day map to the same name.
	 */
	private boolean backupDatabasePeriodic(File sourceFile, File targetDir, DateTime now, boolean noOverwrite) 
			throws IOException {
		String timestamp = RenderingUtils.prettyDate(now, PERIODIC_BACKUP_TIMESTAMP);
		String cleanTimestamp = RenderingUtils.renderFilename(timestamp, "_");
		String fileName = sourceFile.getName();
		File targetFile = new File(	targetDir, 
									LangPlatform.get("service.db.backup.periodic.name", fileName, PERIODIC_BACKUP_TOKEN, cleanTimestamp));
		if (checkBackupFileExists(targetFile) && noOverwrite) {
			return false;
		}
		// The target folder is created on first use; if mkdirs fails and the folder is still
		// absent, an IOException is raised.
		if (!targetDir.exists() && !targetDir.mkdirs()) {
			throw new IOException("cannot create target directory: " + targetDir.getAbsolutePath());
		}
		// A disk that is short of space fails here, before any bytes are copied.
		assertEnoughSpace(targetDir, sourceFile.length());
		log.info(LangPlatform.get("service.db.backup.periodic", sourceFile.getAbsolutePath(), targetFile.getAbsolutePath(), RenderingUtils.prettyBytes(sourceFile.length())));
		backupDatabaseFile(sourceFile, targetFile);
		return true;
	}
	
	/**
	 * Throws when the file length plus the configured margin is at least the free space, reporting
	 * the shortfall. For example, an 800 MB file with a 200 MB margin and 900 MB free needs 1000
	 * MB, so the shortfall is 100 MB, given in bytes.
	 */
	private void assertEnoughSpace(File targetDir, long fileLength) 
			throws IOException {
		long freeSpace = targetDir.getFreeSpace();
		// require a safety margin on top of the file length
		long projectedOccupiedSpace = fileLength + ConversionUtils.toBytes(PlatformConstants.DB_PERIODIC_BACKUP_MIN_ADDITIONAL_FREE_SPACE_MB);
		if (projectedOccupiedSpace >= freeSpace) {			
			throw new IOException(LangPlatform.get("service.db.backup.fail1", projectedOccupiedSpace - freeSpace));
		}
	}
	
	private static void backupDatabaseFile(File sourceFile, File targetFile) 
			throws IOException {
		// The copy comes first, then the zip attempt; when zipping is skipped or fails, the plain
		// copy is the backup.
		createDatabaseFileCopy(sourceFile, targetFile);
		packDatabaseFile(targetFile);
	}
	
	private  static void createDatabaseFileCopy(File sourceFile, File targetFile)
			throws IOException{
		com.company.product.utils.FileUtils.copyFileWithNioAndOldIo(sourceFile, targetFile);
		// A non-empty source must give a target that exists and is non-empty, else the backup
		// fails; a missing or empty source skips this check.
		if (sourceFile.exists() && sourceFile.length() > 0) {
			if (!targetFile.exists()) {
				throw new IOException(LangPlatform.get("service.db.backup.fail2"));
			} else if (targetFile.length() <= 0) {
				throw new IOException(LangPlatform.get("service.db.backup.fail3"));
			}
		}
	}


	private static void packDatabaseFile(File targetFile) {
		// The copy is zipped only when its volume has more free space than half its length plus
		// toBytes(200). For example, a 1 GB copy needs more than 512 MB plus that margin. The zip
		// is named <copy>.zip, sits beside the copy, and holds it under its own name.
		long projectedOccupiedSpace = targetFile.length() / 2 + ConversionUtils.toBytes(200L);
		if (projectedOccupiedSpace > targetFile.getFreeSpace()) {
			log.info(LangPlatform.get("service.db.backup.periodic.skip.zip", targetFile.getAbsolutePath(), RenderingUtils.prettyBytes(targetFile.length()), targetFile.getFreeSpace()));
		} else {
			File targetZipFile = createBackupZipFile(targetFile);			
			try (ZipOutputStream zos = ZipUtils.create(targetZipFile)) {
				ZipUtils.addFileToZip(zos, targetFile, "/", targetFile.getName(), null, false);
				zos.finish();
			} catch (Throwable t) {
				// On any zip error the partial zip is removed and the plain copy kept, and the
				// error goes no further than the printed trace.
				t.printStackTrace();
				FileUtils.deleteQuietly(targetZipFile);
				return;
			}
			// The plain copy is deleted only after the zip is closed, so one complete backup
			// always remains.
			FileUtils.deleteQuietly(targetFile);
		}
	}


	private static File createBackupZipFile(File targetFile) {
		return new File(targetFile.getParentFile(), targetFile.getName() + ".zip");
	}


	private static boolean checkBackupFileExists(File targetFile) {
		// A backup counts as present when either the plain copy or its .zip exists.
		File zipFile = createBackupZipFile(targetFile);
		return targetFile.exists() || zipFile.exists();
	}


	private void cleanupDatabasePeriodic(File sourceDir, int maxBackupCount)
			throws IOException {
		if (!sourceDir.exists()) return;
		// Matches plain and zipped backups alike, by the periodic token in the name.
		File[] candidates = sourceDir.listFiles((dir, name) -> name.contains(PERIODIC_BACKUP_TOKEN));
		if (candidates != null && candidates.length > maxBackupCount) {
			// Names are sorted ascending and the lowest ones deleted until maxBackupCount remain.
			// For example, 9 matches with a limit of 7 remove the 2 lowest names. A limit of 0
			// removes every match, and failed deletions are ignored.
			Arrays.sort(candidates, Comparator.comparing(File::getName));
			for (int i = 0; i < candidates.length - maxBackupCount; i++) {
				log.info(LangPlatform.get("service.db.backup.periodic.deleting", candidates[i].getAbsolutePath()));
				FileUtils.deleteQuietly(candidates[i]);
			}
		}
	}
	

	private static void backupDatabaseOnUpgrade(File sourceDatabase, String dbVersion)
			throws IOException {
		// The upgrade backup is written next to the database and named with dbVersion, so each
		// version is backed up once; if a plain or zipped backup of that name exists, no copy is
		// made.
		File targetFile = new File(	sourceDatabase.getParentFile(), 
									LangPlatform.get("service.db.backup.name", sourceDatabase.getName(), UPGRADE_BACKUP_TOKEN, dbVersion));
		// The space check comes before the existence test and measures the database file's own
		// volume, where the backup is also written.
		long freeSpace = sourceDatabase.getFreeSpace();
		long projectedOccupiedSpace = sourceDatabase.length() + ConversionUtils.toBytes(PlatformConstants.DB_BACKUP_MIN_ADDITIONAL_FREE_SPACE_MB);
		if (projectedOccupiedSpace >= freeSpace) {			
			throw new IOException(LangPlatform.get("service.db.backup.fail1", projectedOccupiedSpace - freeSpace));
		}
		boolean targetExists = checkBackupFileExists(targetFile);
		log.info(LangPlatform.get(	targetExists ? "service.db.backup.skip" : "service.db.backup", 
									sourceDatabase.getName(), targetFile.getName()));
		if (!targetExists) {
			backupDatabaseFile(sourceDatabase, targetFile);
		}
	}


	private void createUpdateVersionFile(String currentBuild, DatabaseConfiguration dc) {
		try {
			// A null or blank build is turned into an exception so it meets the same catch as a
			// write failure: printed and not rethrown.
			if (currentBuild != null && !currentBuild.trim().isEmpty()) {
				File targetFile = new File(getDatabaseDir(dc), VERSION_FILE_NAME);
				FileUtils.writeStringToFile(targetFile, currentBuild, StandardCharsets.UTF_8);
			} else {
				throw new Exception("empty current build #, won't write");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public SessionFactory createSessionFactoryOnUpdateDb(URL url, DatabaseConfiguration dc) {
		// Replaces MVCC=TRUE with MVCC=FALSE in the URL used for this session factory only; the
		// configuration keeps its own URL. For example, "jdbc:h2:file:data;MVCC=TRUE" becomes
		// "jdbc:h2:file:data;MVCC=FALSE". The match is case-sensitive, and a URL without that text
		// is used unchanged.
		String dbUrl = dc.getUrl().replace(ENABLE_MVCC, DISABLE_MVCC);
		return HibernateUtils.create(url, dc.getDialect(), dbUrl, dc.getUser(), dc.getPassword(), dc.getDriverClass());
	}
	
	
}
