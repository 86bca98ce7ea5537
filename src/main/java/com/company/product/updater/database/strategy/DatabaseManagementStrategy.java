package com.company.product.updater.database.strategy;

import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.DatabaseNotEnoughFreeSpace;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.utils.hibernate.HibernateUtils;

import java.io.File;
import java.net.URL;

import org.hibernate.SessionFactory;

/**
 * A strategy for managing database creation and upgrade.
 * Implementations differ between embedded H2 databases and remote databases.
 */
public interface DatabaseManagementStrategy {
	/**
	 * Checks whether database can be created by running all prerequisite checks required for this database creation strategy
	 *
	 * @param configuration Database configuration
	 * @throws DatabaseNotEnoughFreeSpace if strategy requires specific space and there is not enough available
	 */
	void checkCreateDatabasePrerequisites(DatabaseConfiguration configuration) throws DatabaseNotEnoughFreeSpace;

	/**
	 * Returns a directory that contains a database
	 *
	 * @param configuration Database configuration
	 *
	 * @return A directory with a database or null if there is no such directory in this strategy
	 */
	File getDatabaseDir(DatabaseConfiguration configuration);

	/**
	 * Finishes updating the database by finalizing all required actions (such as creating a stamp file)
	 *
	 * @param currentBuild  A current updater build version
	 * @param configuration Database configuration that was updated
	 */
	void finishUpdateDatabase(String currentBuild, DatabaseConfiguration configuration);

	/**
	 * Checks whether database requires update
	 *
	 * @param currentBuild  A current updater build version
	 * @param configuration Database configuration
	 *
	 * @return Response object
	 */
	UpdateCheckResponse doesRequireUpdate(String currentBuild, DatabaseConfiguration configuration) throws DatabaseManagementServiceException;

	/**
	 * Runs periodic backup of all databases (master and tenants)
	 *
	 * @param request                   Request object
	 * @param databaseManagementService Database management service
	 */
	void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService databaseManagementService) throws DatabaseManagementServiceException;

	/**
	 * Runs backup of a specific database (only one database)
	 *
	 * @param request Request object with database file location and parameters
	 */
	void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) throws DatabaseManagementServiceException;

	/**
	 * Creates new factory with URL to update the database
	 *
	 * @param url A URL that point to database update script
	 * @param dc  Database configuration
	 *
	 * @return Session factory
	 */
	default SessionFactory createSessionFactoryOnUpdateDb(URL url, DatabaseConfiguration dc) {
		// The default hands the whole configuration to the helper unchanged, so remote databases
		// are opened with exactly the configured URL; the embedded strategy overrides this to
		// alter the URL first.
		return HibernateUtils.create(url, dc);
	}
}
