/*
 * Fluent holder for one Liquibase run; each setter returns this so callers can chain them, and no
 * field is checked or given a default beyond Java's null and false.
 */
package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

/**
 * What a Liquibase run needs: the database, the Hibernate config and schema resources, and the
 * build number to record afterwards.
 */
public class RunScriptsRequest {
	
	private DatabaseConfiguration dc;
	/**
	 * Whether update changesets are to be counted; RunScriptsResponse carries such a count back.
	 */
	private boolean trackUpdateChangesets;
	/**
	 * Class-path location of the Hibernate configuration, such as ProductUpdater.DB_CONFIG_PATH.
	 */
	private String configPath;
	/**
	 * The query used to tell whether the database is still empty.
	 */
	private String emptyCheckQuery;
	private String currentBuild;
	/**
	 * The initial and update changelog paths are separate fields, matching dbInitialSchemaPath and
	 * dbChangelogSchemaPath in UpdaterInitialInfo.
	 */
	private String initialDbSchemaPath;
	private String changelogDbSchemaPath;
	
	public DatabaseConfiguration getDc() { return dc; }
	public boolean isTrackUpdateChangesets() { return trackUpdateChangesets; }
	public String getConfigPath() { return configPath; }
	public String getEmptyCheckQuery() { return emptyCheckQuery; }
	public String getCurrentBuild() { return currentBuild; }
	public String getInitialDbSchemaPath() { return initialDbSchemaPath; }
	public String getChangelogDbSchemaPath() { return changelogDbSchemaPath; }
	
	public RunScriptsRequest setDc(DatabaseConfiguration dc) { this.dc = dc; return this; }
	public RunScriptsRequest setTrackUpdateChangesets(boolean trackUpdateChangesets) { this.trackUpdateChangesets = trackUpdateChangesets; return this; }
	public RunScriptsRequest setConfigPath(String configPath) { this.configPath = configPath; return this; }
	public RunScriptsRequest setEmptyCheckQuery(String emptyCheckQuery) { this.emptyCheckQuery = emptyCheckQuery; return this; }
	public RunScriptsRequest setCurrentBuild(String currentBuild) { this.currentBuild = currentBuild; return this; }
	public RunScriptsRequest setInitialDbSchemaPath(String initialDbSchemaPath) { this.initialDbSchemaPath = initialDbSchemaPath; return this; }
	public RunScriptsRequest setChangelogDbSchemaPath(String changelogDbSchemaPath) { this.changelogDbSchemaPath = changelogDbSchemaPath; return this; }

}
