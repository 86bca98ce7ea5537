/*
 * Mutable, chainable parameters for a periodic backup run: the master tenant UUID, a Joda DateTime
 * timestamp, a target directory, a maximum backup count and a no-overwrite flag. Nothing is
 * validated here, and each setter returns this.
 */
package com.company.product.updater.database.call;

import org.joda.time.DateTime;

public class RunPeriodicDatabaseBackupRequest {

	private String masterTenantUuid;
	private DateTime timestamp;
	private String targetDir;
	/**
	 * Zero until set; the setter accepts any int, including zero or negatives.
	 */
	private int maxBackupCount;
	/**
	 * False until setNoOverwrite(true) is called.
	 */
	private boolean noOverwrite;
	
	public String getMasterTenantUuid() {
		return masterTenantUuid;
	}
	
	public RunPeriodicDatabaseBackupRequest setMasterTenantUuid(String masterTenantUuid) {
		this.masterTenantUuid = masterTenantUuid;
		return this;
	}
	public DateTime getTimestamp() {
		return timestamp;
	}
	public RunPeriodicDatabaseBackupRequest setTimestamp(DateTime timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	public String getTargetDir() {
		return targetDir;
	}
	public RunPeriodicDatabaseBackupRequest setTargetDir(String targetDir) {
		this.targetDir = targetDir;
		return this;
	}
	public int getMaxBackupCount() {
		return maxBackupCount;
	}
	public RunPeriodicDatabaseBackupRequest setMaxBackupCount(int maxBackupCount) {
		this.maxBackupCount = maxBackupCount;
		return this;
	}
	public boolean isNoOverwrite() {
		return noOverwrite;
	}
	public RunPeriodicDatabaseBackupRequest setNoOverwrite(boolean noOverwrite) {
		this.noOverwrite = noOverwrite;
		return this;
	}

}
