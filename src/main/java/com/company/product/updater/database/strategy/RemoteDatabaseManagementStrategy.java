/*
 * Handles databases reached over the network, where no local files are managed. Prerequisite
 * checks, stamp writing and both backup methods do nothing, getDatabaseDir gives null, and session
 * creation uses the interface default.
 */
package com.company.product.updater.database.strategy;

import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.updater.database.call.UpdateCheckResponse.VERSION_FILE_STATE;

import java.io.File;

/**
 * Database management strategy that is applicable to remote network and cloud databases.
 * This strategy performs no prerequisite checks, version stamping or backups.
 */
public class RemoteDatabaseManagementStrategy implements DatabaseManagementStrategy {
	@Override
	public void checkCreateDatabasePrerequisites(DatabaseConfiguration configuration) {
	}

	@Override
	public File getDatabaseDir(DatabaseConfiguration configuration) {
		return null;
	}

	@Override
	public void finishUpdateDatabase(String currentBuild, DatabaseConfiguration configuration) {
	}

	/**
	 * Always returns UPDATE_REQUIRED
	 */
	@Override
	public UpdateCheckResponse doesRequireUpdate(String currentBuild, DatabaseConfiguration configuration) throws DatabaseManagementServiceException {
		// With no stamp to compare against, every check reports UPDATE_REQUIRED with a null old
		// version, so the update step runs each time.
		return new UpdateCheckResponse(VERSION_FILE_STATE.UPDATE_REQUIRED, null);
	}

	@Override
	public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService databaseManagementService) throws DatabaseManagementServiceException {
	}

	@Override
	public void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) throws DatabaseManagementServiceException {
	}
}
