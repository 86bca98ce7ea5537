/*
 * Mutable, chainable request describing a database to create: a tenant id, whether it is the
 * master, a query string for checking emptiness, paths to the configuration, initial schema and
 * changelog schema, and the current build. Strings start null and the flag false, and the setters
 * do no checks, so a caller must fill every value the consumer reads.
 */
package com.company.product.updater.database.call;

public class CreateDatabaseRequest {
	
	private String tid;
	private boolean isMaster;
	private String dbEmptyCheckQuery;
	private String dbConfigPath;
	private String dbInitialSchemaPath;
	private String dbChangelogSchemaPath;
	private String currentBuild;
	
	// Getter and Setter
	public String getTid() {
		return tid;
	}
	public CreateDatabaseRequest setTid(String tid) {
		this.tid = tid;
		return this;
	}
	/**
	 * Returns false when setIsMaster was never called.
	 */
	public boolean getIsMaster() {
		return isMaster;
	}
	public CreateDatabaseRequest setIsMaster(boolean isMaster) {
		this.isMaster = isMaster;
		return this;
	}
	public String getDbEmptyCheckQuery() {
		return dbEmptyCheckQuery;
	}
	public CreateDatabaseRequest setDbEmptyCheckQuery(String dbEmptyCheckQuery) {
		this.dbEmptyCheckQuery = dbEmptyCheckQuery;
		return this;
	}
	public String getDbConfigPath() {
		return dbConfigPath;
	}
	public CreateDatabaseRequest setDbConfigPath(String dbConfigPath) {
		this.dbConfigPath = dbConfigPath;
		return this;
	}
	public String getDbInitialSchemaPath() {
		return dbInitialSchemaPath;
	}
	public CreateDatabaseRequest setDbInitialSchemaPath(String dbInitialSchemaPath) {
		this.dbInitialSchemaPath = dbInitialSchemaPath;
		return this;
	}
	public String getDbChangelogSchemaPath() {
		return dbChangelogSchemaPath;
	}
	public CreateDatabaseRequest setDbChangelogSchemaPath(String dbChangelogSchemaPath) {
		this.dbChangelogSchemaPath = dbChangelogSchemaPath;
		return this;
	}
	public String getCurrentBuild() {
		return currentBuild;
	}
	public CreateDatabaseRequest setCurrentBuild(String currentBuild) {
		this.currentBuild = currentBuild;
		return this;
	}
	

}
