/*
 * Fluent holder of what creating one database needs; each setter returns this so a request can be
 * built in one chained expression, and nothing is validated.
 */
package com.company.product.updater.database.call;

/**
 * Creation of the master or a tenant database, with the resources its first Liquibase run needs.
 */
public class CreateDatabaseRequest {
	
	/**
	 * The tenant id; nothing here ties it to isMaster.
	 */
	private String tid;
	/**
	 * Defaults to false, so a request that never sets it describes a tenant database.
	 */
	private boolean isMaster;
	private String dbConfigPath;
	private String dbEmptyCheckQuery;
	/**
	 * The build number to record for the new database.
	 */
	private String currentBuild;
	/**
	 * The initial-schema and update changelog paths are kept in separate fields, as in
	 * UpdaterInitialInfo.
	 */
	private String dbInitialSchemaPath;
	private String dbChangelogSchemaPath;
	
	public String getTid() { return tid; }
	public boolean getIsMaster() { return isMaster; }
	public String getDbConfigPath() { return dbConfigPath; }
	public String getDbEmptyCheckQuery() { return dbEmptyCheckQuery; }
	public String getCurrentBuild() { return currentBuild; }
	public String getDbInitialSchemaPath() { return dbInitialSchemaPath; }
	public String getDbChangelogSchemaPath() { return dbChangelogSchemaPath; }
	
	public CreateDatabaseRequest setTid(String tid) { this.tid = tid; return this; }
	public CreateDatabaseRequest setIsMaster(boolean isMaster) { this.isMaster = isMaster; return this; }
	public CreateDatabaseRequest setDbConfigPath(String dbConfigPath) { this.dbConfigPath = dbConfigPath; return this; }
	public CreateDatabaseRequest setDbEmptyCheckQuery(String dbEmptyCheckQuery) { this.dbEmptyCheckQuery = dbEmptyCheckQuery; return this; }
	public CreateDatabaseRequest setCurrentBuild(String currentBuild) { this.currentBuild = currentBuild; return this; }
	public CreateDatabaseRequest setDbInitialSchemaPath(String dbInitialSchemaPath) { this.dbInitialSchemaPath = dbInitialSchemaPath; return this; }
	public CreateDatabaseRequest setDbChangelogSchemaPath(String dbChangelogSchemaPath) { this.dbChangelogSchemaPath = dbChangelogSchemaPath; return this; }

}
