/*
 * Fluent holder whose setters return the request so calls can be chained; it only carries the
 * flag, the database configuration and the version for the backup.
 */
package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

/**
 * Backup of one database before an upgrade; nothing is written unless backupRequired is set.
 */
public class BackupDatabaseRequest {
	
	private boolean backupRequired;
	private DatabaseConfiguration configuration;
	/**
	 * The database version the backup belongs to; the remote strategy uses it to name the backup
	 * file.
	 */
	private String dbVersion;
	
	public boolean isBackupRequired() { return backupRequired; }
	public DatabaseConfiguration getConfiguration() { return configuration; }
	public String getDbVersion() { return dbVersion; }
	
	public BackupDatabaseRequest setBackupRequired(boolean backupRequired) { this.backupRequired = backupRequired; return this; }
	public BackupDatabaseRequest setConfiguration(DatabaseConfiguration configuration) { this.configuration = configuration; return this; }
	public BackupDatabaseRequest setDbVersion(String dbVersion) { this.dbVersion = dbVersion; return this; }

}
