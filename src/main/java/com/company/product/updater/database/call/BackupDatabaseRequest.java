/*
 * Mutable request holding whether a backup is needed, a database version string and the
 * DatabaseConfiguration; each setter returns this so the request can be built in one chained
 * expression.
 */
package com.company.product.updater.database.call;

import com.company.product.updater.database.DatabaseConfiguration;

public class BackupDatabaseRequest {
	
	/**
	 * Stays false until setBackupRequired is called.
	 */
	private boolean backupRequired;
	private String dbVersion;
	private DatabaseConfiguration configuration;
	
	
	public String getDbVersion() {
		return dbVersion;
	}
	public BackupDatabaseRequest setDbVersion(String dbVersion) {
		this.dbVersion = dbVersion;
		return this;
	}

	public boolean isBackupRequired() {
		return backupRequired;
	}

	public BackupDatabaseRequest setBackupRequired(boolean backupRequired) {
		this.backupRequired = backupRequired;
		return this;
	}

	public DatabaseConfiguration getConfiguration() {
		return configuration;
	}

	public BackupDatabaseRequest setConfiguration(DatabaseConfiguration configuration) {
		this.configuration = configuration;
		return this;
	}

}
