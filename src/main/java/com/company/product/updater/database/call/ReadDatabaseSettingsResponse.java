/*
 * Returns the six stored connection settings read from the database configuration, with the same
 * fields and argument order as the overwrite request. Each field is final and set once by the
 * constructor, and values are kept as given, null included.
 */
package com.company.product.updater.database.call;

public class ReadDatabaseSettingsResponse {
	
	private final String driverClass;
	private final String dialect;
	private final String url;
	private final String path;
	private final String username;
	private final String password;
	
	public String getDriverClass() { return driverClass; }
	public String  getDialect() { return dialect; }
	public String getUrl() { return url; }
	public String getPath() { return path; }
	public String getUsername() { return username; }
	public String getPassword() { return password; }
	
	public ReadDatabaseSettingsResponse(String driverClass, String dialect, String url, String path, String username, String password) {
		this.driverClass = driverClass;
		this.dialect = dialect;
		this.url = url;
		this.path = path;
		this.username = username;
		this.password = password;
	}

}
