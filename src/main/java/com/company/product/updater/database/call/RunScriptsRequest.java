/*
 * Mutable, chainable parameters for running database scripts: the DatabaseConfiguration, whether
 * update changesets are tracked, an empty-check query, a configuration path, the current build and
 * paths to the initial and changelog schemas. Apart from the tracking flag, which starts false,
 * every field is null until its setter runs, and the setters do no checks.
 */
package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

public class RunScriptsRequest {
	
	private DatabaseConfiguration dc;
	/**
	 * Tracking is only on after setTrackUpdateChangesets(true) is called.
	 */
	private boolean trackUpdateChangesets = false;
	private String emptyCheckQuery;
	private String configPath;
    private String currentBuild;
	private String initialDbSchemaPath;
	private String changelogDbSchemaPath;
	
	// Getter and Setter
	public String getInitialDbSchemaPath() {
		return initialDbSchemaPath;
	}
	public RunScriptsRequest setInitialDbSchemaPath(String initialDbSchemaPath) {
		this.initialDbSchemaPath = initialDbSchemaPath;
		return this;
	}
	public String getChangelogDbSchemaPath() {
		return changelogDbSchemaPath;
	}
	public RunScriptsRequest setChangelogDbSchemaPath(String changelogDbSchemaPath) {
		this.changelogDbSchemaPath = changelogDbSchemaPath;
		return this;
	}
	public String getCurrentBuild() {
		return currentBuild;
	}
	public RunScriptsRequest setCurrentBuild(String currentBuild) {
		this.currentBuild = currentBuild;
		return this;
	}
	public String getConfigPath() {
		return configPath;
	}
	public RunScriptsRequest setConfigPath(String configPath) {
		this.configPath = configPath;
		return this;
	}
	public String getEmptyCheckQuery() {
		return emptyCheckQuery;
	}
	public RunScriptsRequest setEmptyCheckQuery(String emptyCheckQuery) {
		this.emptyCheckQuery = emptyCheckQuery;
		return this;
	}
	public DatabaseConfiguration getDc() {
		return dc;
	}
	public RunScriptsRequest setDc(DatabaseConfiguration dc) {
		this.dc = dc;
		return this;
	}
	public boolean isTrackUpdateChangesets() {
		return trackUpdateChangesets;
	}
	public RunScriptsRequest setTrackUpdateChangesets(boolean trackUpdateChangesets) {
		this.trackUpdateChangesets = trackUpdateChangesets;
		return this;
	}
	

}
