/*
 * Immutable pair of the state and the build number read from the database's version file.
 */
package com.company.product.updater.database.call;

/**
 * Outcome of comparing a database's recorded build number with the product's build.
 */
public class UpdateCheckResponse {
	
	public enum VERSION_FILE_STATE {
		NORMAL,
		UPDATE_REQUIRED,
		CREATE_REQUIRED
	}
	
	private final VERSION_FILE_STATE state;
	/**
	 * In the remote strategy this is null when the version file is missing or empty.
	 */
	private final String currentVersion;
	
	public UpdateCheckResponse(VERSION_FILE_STATE state, String currentVersion) {
		this.state = state;
		this.currentVersion = currentVersion;
	}
	
	public VERSION_FILE_STATE getState() { return state; }
	public String getCurrentVersion() { return currentVersion; }

}
