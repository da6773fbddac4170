/*
 * Fluent holder of the settings for one scheduled backup pass; setters return this for chaining,
 * and nothing is checked.
 */
package com.company.product.updater.database.call;

import java.io.File;

import org.joda.time.DateTime;

/**
 * Scheduled backup of the master and tenant databases: one dated backup per database and day of
 * the timestamp, at most maxBackupCount kept.
 */
public class RunPeriodicDatabaseBackupRequest {
	
	private String masterTenantUuid;
	/**
	 * In the remote strategy only the day part of the timestamp reaches the backup file name, so
	 * all runs on the same day share one name.
	 */
	private DateTime timestamp;
	/**
	 * When true, an existing backup for that day is left alone instead of being written again.
	 */
	private boolean noOverwrite;
	private File targetDir;
	private int maxBackupCount;
	
	public String getMasterTenantUuid() { return masterTenantUuid; }
	public DateTime getTimestamp() { return timestamp; }
	public boolean isNoOverwrite() { return noOverwrite; }
	public File getTargetDir() { return targetDir; }
	public int getMaxBackupCount() { return maxBackupCount; }
	
	public RunPeriodicDatabaseBackupRequest setMasterTenantUuid(String masterTenantUuid) { this.masterTenantUuid = masterTenantUuid; return this; }
	public RunPeriodicDatabaseBackupRequest setTimestamp(DateTime timestamp) { this.timestamp = timestamp; return this; }
	public RunPeriodicDatabaseBackupRequest setNoOverwrite(boolean noOverwrite) { this.noOverwrite = noOverwrite; return this; }
	public RunPeriodicDatabaseBackupRequest setTargetDir(File targetDir) { this.targetDir = targetDir; return this; }
	public RunPeriodicDatabaseBackupRequest setMaxBackupCount(int maxBackupCount) { this.maxBackupCount = maxBackupCount; return this; }

}
