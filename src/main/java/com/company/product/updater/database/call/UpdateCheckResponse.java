package com.company.product.updater.database.call;

/**
 * Immutable result holding the version file state and the current version.
 */
public class UpdateCheckResponse {
	
	public enum VERSION_FILE_STATE {  NORMAL, CREATE_REQUIRED, UPDATE_REQUIRED };
	
	private VERSION_FILE_STATE state;
	private String currentVersion;
	
	/**
	 * @param state The version file state
	 * @param currentVersion The current version
	 */
	public UpdateCheckResponse(VERSION_FILE_STATE state, String currentVersion) {
		this.state = state;
		this.currentVersion = currentVersion;
	}
	
	/**
	 * Getter of the version file state
	 * @return The version file state
	 */
	public VERSION_FILE_STATE getState() {
		return state;
	}
	
	/**
	 * Getter of the product version
	 * @return The product version
	 */
	public String getCurrentVersion() {
		return currentVersion;
	}

}
