/*
 * Holds the result of a database compatibility check: a compatible flag, an invalid-key flag, a
 * version string and a COMPATIBLE_TYPE state that starts as NONE unless the four-argument
 * constructor sets it. Only the state can change after construction, through setState, which
 * returns the same object so a caller can set it and pass the response on in one expression.
 */
package com.company.product.updater.database.call;

public class CheckCompatibleDatabaseResponse {
	
	public enum COMPATIBLE_TYPE {
		NONE,
		SINGLE_TO_MULTI,
		MULTI_TO_SINGLE,
		NEWER,
		INVALID
	}
	
	private final boolean compatible;
	private final boolean invalidKey;
	private final String version;
	private COMPATIBLE_TYPE state = COMPATIBLE_TYPE.NONE;
	
	public CheckCompatibleDatabaseResponse(boolean compatible, boolean invalidKey, String version) {
		this.compatible = compatible;
		this.invalidKey = invalidKey;
		this.version = version;
	}
	
	public CheckCompatibleDatabaseResponse(boolean compatible, boolean invalidKey, String version, COMPATIBLE_TYPE state) {
		this.compatible = compatible;
		this.invalidKey = invalidKey;
		this.version = version;
		this.state = state;
	}
	
	public boolean isCompatible() { return compatible; }
	public boolean isInvalidKey() { return invalidKey; }
	public String getVersion() { return version; }
	public COMPATIBLE_TYPE getState() { return state; }
	
	public CheckCompatibleDatabaseResponse setState(COMPATIBLE_TYPE state) {
		this.state = state;
		return this;
	}
	

}
