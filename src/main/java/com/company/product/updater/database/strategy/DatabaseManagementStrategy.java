/*
 * Separates the work that depends on the kind of database from DatabaseManagementService: creation
 * checks, the recorded build number that doesRequireUpdate compares and finishUpdateDatabase
 * writes, backups before an upgrade and on a schedule, and the session factory used while
 * updating. Every operation takes the DatabaseConfiguration of the database concerned.
 */
package com.company.product.updater.database.strategy;

import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.DatabaseNotEnoughFreeSpace;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.UpdateCheckResponse;

import java.io.File;
import java.net.URL;

import org.hibernate.SessionFactory;

/**
 * The database-kind specific part of {@link DatabaseManagementService}: where the build number is
 * kept, how backups are written and how a database is prepared.
 */
public interface DatabaseManagementStrategy {

	/**
	 * Throws DatabaseNotEnoughFreeSpace separately from other failures, so callers can tell low
	 * disk space apart from everything else.
	 */
	void checkCreateDatabasePrerequisites(DatabaseConfiguration dc) throws DatabaseManagementServiceException, DatabaseNotEnoughFreeSpace;

	/** The local folder that holds the database's version file. */
	File getDatabaseDir(DatabaseConfiguration configuration);

	/** Records currentBuild as the database's build number. */
	void finishUpdateDatabase(String currentBuild, DatabaseConfiguration configuration);

	UpdateCheckResponse doesRequireUpdate(String currentBuild, DatabaseConfiguration configuration) throws DatabaseManagementServiceException;

	/**
	 * Takes the service as an argument so it can look up each tenant's configuration.
	 */
	void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService databaseManagementService) throws DatabaseManagementServiceException;

	void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) throws DatabaseManagementServiceException;

	SessionFactory createSessionFactoryOnUpdateDb(URL url, DatabaseConfiguration dc);
}
