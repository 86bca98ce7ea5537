/*
 * Manages embedded H2 database files on the local disk. It decides whether a database must be
 * created or updated by comparing the current build with a plain-text version stamp beside the
 * database file, and writes that stamp once an update finishes. Scheduled backups copy the master
 * database, then each tenant database under userdata/tenants, into date-named files, and prune
 * older ones. Upgrade backups copy a database next to itself, named by the version it is upgraded
 * from. Both backup paths share the copy-then-zip helpers and treat either a plain or a zipped
 * backup as already present.
 */
package com.company.product.updater.database.strategy;

import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.DatabaseNotEnoughFreeSpace;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.updater.database.call.UpdateCheckResponse.VERSION_FILE_STATE;
import com.company.product.utils.ConversionUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.hibernate.HibernateUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Database management strategy applicable to all H2 embedded databases (master and tenants)
 * that run on the same machine as the application.
 */
public class EmbeddedDatabaseManagementStrategy implements DatabaseManagementStrategy {
	private static final Logger log = AbstractLoggingService.getLoggerByName("Main");
	/**
	 * Version stamp file name
	 */
	private static final String VERSION_FILE_NAME = "version";
	/**
	 * Database backup token that indicates backup is automatic
	 */
	public static final String UPGRADE_BACKUP_TOKEN = "autobackup";
	/**
	 * Used by {@link EmbeddedDatabaseManagementStrategy#cleanupDatabasePeriodic(File, int)} to find periodic backup files
	 */
	public static final String PERIODIC_BACKUP_TOKEN = "scheduledbackup";
	/**
	 * Timestamp format applicable to backup file name
	 */
	private static final String PERIODIC_BACKUP_TIMESTAMP = "YYYY-MM-dd";
	/**
	 * Property that disables MVCC H2 concurrency mode.
	 */
	private static final String DISABLE_MVCC = "MVCC=FALSE";
	/**
	 * Property that enables MVCC H2 concurrency mode.
	 */
	private static final String ENABLE_MVCC = "MVCC=TRUE";

	@Override
	public void checkCreateDatabasePrerequisites(DatabaseConfiguration dc) throws DatabaseNotEnoughFreeSpace {
		// Space is measured on the parent of the database directory, which is the grandparent of
		// the database file. It must reach the byte count ConversionUtils.toBytes yields for 10,
		// and a shortfall reports both the usable space and the limit.
		File dir = getDatabaseDir(dc).getParentFile();
		long usableSpace = dir.getUsableSpace();
		long limit = ConversionUtils.toBytes(10L);
		if (usableSpace < limit) {
			throw new DatabaseNotEnoughFreeSpace(usableSpace, limit);
		}
	}

	@Override
	public File getDatabaseDir(DatabaseConfiguration configuration) {
		// Gives null when no path is configured; otherwise the directory holding the database
		// file, which is also where the version stamp is written.
		if (configuration.getDatabasePath() == null)
			return null;
		String dbFilePath = configuration.getDatabasePath();
		return new File(dbFilePath).getParentFile();
	}

	@Override
	public void finishUpdateDatabase(String currentBuild, DatabaseConfiguration configuration) {
		// The stamp written here is what doesRequireUpdate reads next time, so the same build then
		// reports NORMAL.
		log.info(LangPlatformComponents.get("service.db.update.db.version", currentBuild));
		createUpdateVersionFile(currentBuild, configuration);
	}

	@Override
	public UpdateCheckResponse doesRequireUpdate(String currentBuild, DatabaseConfiguration configuration) throws DatabaseManagementServiceException {
		// Any failure, including a null database path or an unreadable stamp, is rethrown wrapped
		// in DatabaseManagementServiceException.
		try {
			String dbFilePath = configuration.getDatabasePath();

			// The stamp is looked up in the database file's parent directory, the same directory
			// getDatabaseDir returns and createUpdateVersionFile writes to.
			File dir = new File(dbFilePath).getParentFile();
			File targetFile = new File(dir, VERSION_FILE_NAME);

			String versionStr;

			VERSION_FILE_STATE state;
			if (targetFile.exists()) {
				versionStr = FileUtils.readFileToString(targetFile, StandardCharsets.UTF_8);

				if (versionStr != null) {
					versionStr = versionStr.trim();

					// A blank or whitespace-only stamp becomes null, so it cannot equal the build
					// and yields UPDATE_REQUIRED rather than NORMAL.
					if (versionStr.isEmpty()) {
						versionStr = null;
					}
				}

				log.info(LangPlatformComponents.get("service.db.update.versions", configuration.getDatabasePath(), String.valueOf(versionStr), currentBuild));

				// Example: build 123 with a stamp of 123 followed by a newline trims to 123 and
				// gives NORMAL. A stamp of 122 gives UPDATE_REQUIRED, and 122 is returned as the
				// old version.
				if (currentBuild.equals(versionStr)) {
					state = VERSION_FILE_STATE.NORMAL;
				} else {
					state = VERSION_FILE_STATE.UPDATE_REQUIRED;
				}
			} else {
				// A missing stamp is taken to mean the database has never been created, with a
				// null old version.
				log.info(LangPlatformComponents.get("service.db.update.create", configuration.getDatabasePath(), currentBuild));
				versionStr = null;
				state = VERSION_FILE_STATE.CREATE_REQUIRED;
			}

			return new UpdateCheckResponse(state, versionStr);
		} catch (Throwable t) {
			throw new DatabaseManagementServiceException(t);
		}
	}

	@Override
	public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request, DatabaseManagementService databaseManagementService) throws DatabaseManagementServiceException {
		try {
			DateTime backupTimestamp = request.getTimestamp();
			boolean noOverwrite = request.isNoOverwrite();

			String masterTenantUuid = request.getMasterTenantUuid();
			// The master database is fetched with flag true and backed up first, into
			// targetDir/db; tenants are fetched with false.
			DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(masterTenantUuid, true);
			File masterDb = dc.getH2DatabaseFile();
			File masterTargetDir = FileUtils.getFile(request.getTargetDir(), "db");

			// Pruning runs only when a new backup was written, so a skipped run leaves existing
			// backups untouched.
			if (backupDatabasePeriodic(masterDb, masterTargetDir, backupTimestamp, noOverwrite)) {
				cleanupDatabasePeriodic(masterTargetDir, request.getMaxBackupCount());
			}

			// The relative path resolves against the process working directory, and each
			// subdirectory name is used as a tenant id.
			File tenantsDir = new File("userdata/tenants");

			if (tenantsDir.exists()) {
				try (DirectoryStream<Path> dirs = Files.newDirectoryStream(tenantsDir.toPath())) {
					for (Path dir : dirs) {
						String tid = dir.getFileName().toString();

						// The master tenant's directory is skipped here because it was already
						// backed up above.
						if (tid.equals(masterTenantUuid)) {
							continue;
						}

						DatabaseConfiguration tenantDc = databaseManagementService.getConfigurationFor(tid, false);
						File tenantDb = tenantDc.getH2DatabaseFile();
						File tenantTargetDir = FileUtils.getFile(request.getTargetDir(), "tenants", tid, "db");

						// A tenant directory without a database file is logged and skipped instead
						// of failing the run.
						if (!tenantDb.exists()) {
							log.info(LangPlatformComponents.get("service.db.backup.no.file", tenantDb.getAbsolutePath()));
							continue;
						}

						if (backupDatabasePeriodic(tenantDb, tenantTargetDir, backupTimestamp, noOverwrite)) {
							cleanupDatabasePeriodic(tenantTargetDir, request.getMaxBackupCount());
						}
					}
				}
			}

		} catch (Throwable t) {
			// The first failure, such as too little space for one tenant, ends the run for all
			// remaining tenants.
			throw new DatabaseManagementServiceException(t);
		}
	}

	@Override
	public void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) throws DatabaseManagementServiceException {
		try {
			boolean backupRequired = request.isBackupRequired();
			DatabaseConfiguration configuration = request.getConfiguration();
			File databaseFile = configuration.getH2DatabaseFile();

			boolean exists = databaseFile.exists();
			// Size is logged only when the file exists. A backup happens only if the file exists
			// and the request asks for one.
			log.info(LangPlatformComponents.get(exists && backupRequired ? "updater.update.db.about.to.run" : "updater.update.db.about.to.skip", databaseFile.getAbsolutePath(),
					exists ? RenderingUtils.prettyBytes(databaseFile.length()) : 0));

			if (exists && backupRequired) {
				backupDatabaseOnUpgrade(databaseFile, request.getDbVersion());
			}
		} catch (Throwable t) {
			throw new DatabaseManagementServiceException(t);
		}
	}

	/**
	 * Backs up a database file into a backup named after the date of the given timestamp
	 *
	 * @param sourceFile  Database file that will be backed up
	 * @param targetDir   Directory where the database backup will be stored
	 * @param now         Date and time -- only date is used
	 * @param noOverwrite If true, will skip backup if this backup already exists
	 *
	 * @return true if a backup was made
	 */
	private boolean backupDatabasePeriodic(File sourceFile, File targetDir, DateTime now, boolean noOverwrite) throws IOException {
		// Only the date part is rendered, so every run on the same day maps to the same target
		// name. noOverwrite then decides whether a later run that day is skipped or copies over
		// it.
		String timestamp = RenderingUtils.prettyDate(now, PERIODIC_BACKUP_TIMESTAMP);

		String cleanTimestamp = RenderingUtils.renderFilename(timestamp, "_");
		String fileName = sourceFile.getName();
		File targetFile = new File(targetDir, LangPlatformComponents.get("service.db.backup.periodic.name", fileName, PERIODIC_BACKUP_TOKEN, cleanTimestamp));

		// Either the plain copy or its .zip counts as existing, so a backup packed earlier the
		// same day also blocks a new one when noOverwrite is set.
		if (checkBackupFileExists(targetFile) && noOverwrite) {
			return false;
		}

		if (!targetDir.exists() && !targetDir.mkdirs()) {
			throw new IOException("cannot create target directory: " + targetDir.getAbsolutePath());
		}

		// Checked against the full uncompressed size because the plain copy is written before it
		// is zipped.
		assertEnoughSpace(targetDir, sourceFile.length());

		log.info(LangPlatformComponents.get("service.db.backup.periodic", sourceFile.getAbsolutePath(), targetFile.getAbsolutePath(), RenderingUtils.prettyBytes(sourceFile.length())));

		backupDatabaseFile(sourceFile, targetFile);

		return true;
	}

	/**
	 * Checks space availability before backup
	 */
	private void assertEnoughSpace(File targetDir, long fileLength) throws IOException {
		long freeSpace = targetDir.getFreeSpace();
		// Free space must be strictly greater than the file length plus the margin from
		// ConversionUtils.toBytes(200L). The message reports the shortfall, which is the projected
		// size minus the free space.
		long projectedOccupiedSpace = fileLength + ConversionUtils.toBytes(200L); //safety margin

		if (projectedOccupiedSpace >= freeSpace) {
			throw new IOException(LangPlatformComponents.get("service.db.backup.fail1", projectedOccupiedSpace - freeSpace));
		}
	}

	/**
	 * The plain copy must fit on disk first. If packing is skipped or fails, the plain copy stays
	 * as the backup.
	 */
	private static void backupDatabaseFile(File sourceFile, File targetFile) throws IOException {
		createDatabaseFileCopy(sourceFile, targetFile);
		packDatabaseFile(targetFile);
	}


	/**
	 * Creates database copy, checking validity of produced file
	 */
	private static void createDatabaseFileCopy(File sourceFile, File targetFile) throws IOException {
		com.company.product.utils.FileUtils.copyFileWithNioAndOldIo(sourceFile, targetFile);

		// Validation applies only to a non-empty source, which must yield an existing, non-empty
		// target. For an empty or missing source, whatever the copy produced is accepted.
		if (sourceFile.exists() && sourceFile.length() > 0) {
			if (!targetFile.exists()) {
				throw new IOException(LangPlatformComponents.get("service.db.backup.fail2"));
			}
			if (targetFile.length() <= 0) {
				throw new IOException(LangPlatformComponents.get("service.db.backup.fail3"));
			}
		}
	}

	/**
	 * Compactly packs database file
	 * <p>
	 * Since we have pretty weird situation with required space (copying and then packing as opposed to directly from source to zip)
	 * we first check how much space we have (zipped files are assumed to be half the size of unzipped files)
	 */
	private static void packDatabaseFile(File targetFile) {
		// The zip is assumed to be about half the copy's size. Example: a 1000-byte copy needs 500
		// bytes plus the margin free. If that much is not free, only a log line is written and the
		// plain copy is kept.
		long projectedOccupiedSpace = targetFile.length() / 2 + ConversionUtils.toBytes(200L); //safety margin (but for zipped file)
		if (projectedOccupiedSpace > targetFile.getFreeSpace()) {
			log.info(LangPlatformComponents.get("service.db.backup.periodic.skip.zip", targetFile.getAbsolutePath(), RenderingUtils.prettyBytes(targetFile.length()), targetFile.getFreeSpace()));
		} else {
			File targetZipFile = createBackupZipFile(targetFile);
			// The plain copy is deleted only after finish() succeeds. On failure the partial zip
			// is removed, the plain copy remains, and the error is printed, not rethrown.
			try (ZipOutputStream zos = ZipUtils.create(targetZipFile)) {
				ZipUtils.addFileToZip(zos, targetFile, "/", targetFile.getName(), null, false);
				zos.finish();
				FileUtils.deleteQuietly(targetFile);
			} catch (Throwable t) {
				t.printStackTrace();
				FileUtils.deleteQuietly(targetZipFile);
			}
		}
	}

	private static File createBackupZipFile(File targetFile) {
		// The zip sits beside the copy, with .zip appended to its name; checkBackupFileExists
		// relies on the same naming.
		return new File(targetFile.getParentFile(), targetFile.getName() + ".zip");
	}

	/**
	 * Checks for existence of both non-zipped and zipped file
	 */
	private static boolean checkBackupFileExists(File targetFile) {
		File zipFile = createBackupZipFile(targetFile);
		return targetFile.exists() || zipFile.exists();
	}

	/**
	 * For a given directory deletes old periodic backup files thus leaving only most recent ones
	 */
	private void cleanupDatabasePeriodic(File sourceDir, int maxBackupCount) throws IOException {
		if (!sourceDir.exists())
			return;

		// Only names containing the periodic token count toward the limit; other files in the
		// directory are left alone.
		File[] candidates = sourceDir.listFiles((dir, name) -> name.contains(PERIODIC_BACKUP_TOKEN));

		if (candidates != null && candidates.length > maxBackupCount) {
			// Name order is taken as age order, and the entries that sort first are deleted.
			// Example: 7 candidates with a maximum of 5 delete the first 2. A plain copy and a zip
			// each count as one candidate.
			Arrays.sort(candidates, Comparator.comparing(File::getName));

			for (int i = 0; i < candidates.length - maxBackupCount; i++) {
				log.info(LangPlatformComponents.get("service.db.backup.periodic.deleting", candidates[i].getAbsolutePath()));
				FileUtils.deleteQuietly(candidates[i]);
			}
		}
	}

	/**
	 * Backs up database file locally while upgrading
	 *
	 * @param dbVersion Database version
	 */
	private static void backupDatabaseOnUpgrade(File sourceDatabase, String dbVersion) throws IOException {
		// The backup sits beside the database and is named by the version upgraded from, so a
		// second upgrade from the same version finds it and skips copying.
		File targetFile = new File(sourceDatabase.getParentFile(), LangPlatformComponents.get("service.db.backup.name", sourceDatabase.getName(), UPGRADE_BACKUP_TOKEN, dbVersion));

		long freeSpace = sourceDatabase.getFreeSpace();
		// Space is measured on the database's own partition because the copy lands beside it, with
		// a margin from ConversionUtils.toBytes(10L).
		long projectedOccupiedSpace = sourceDatabase.length() + ConversionUtils.toBytes(10L); //safety margin

		if (projectedOccupiedSpace >= freeSpace) {
			throw new IOException(LangPlatformComponents.get("service.db.backup.fail1", projectedOccupiedSpace - freeSpace));
		}

		// If a plain or zipped backup for this version exists, nothing is copied; only the skip is
		// logged.
		boolean targetExists = checkBackupFileExists(targetFile);

		log.info(LangPlatformComponents.get(targetExists ? "service.db.backup.skip" : "service.db.backup", sourceDatabase.getName(), targetFile.getName()));

		if (!targetExists) {
			backupDatabaseFile(sourceDatabase, targetFile);
		}
	}

	/**
	 * Creates build version file
	 *
	 * @param currentBuild Updater version
	 * @param dc           Database configuration
	 */
	private void createUpdateVersionFile(String currentBuild, DatabaseConfiguration dc) {
		try {
			// A null or blank build is refused, so no empty stamp is written. This error and any
			// write error are printed and not rethrown, so finishUpdateDatabase returns normally
			// either way.
			if (currentBuild == null || currentBuild.trim().isEmpty()) {
				throw new Exception("empty current build #, won't write");
			}
			File targetFile = new File(getDatabaseDir(dc), VERSION_FILE_NAME);
			FileUtils.writeStringToFile(targetFile, currentBuild, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public SessionFactory createSessionFactoryOnUpdateDb(URL url, DatabaseConfiguration dc) {
		// MVCC is switched off by text replacement in the JDBC URL, so a URL without the enabling
		// property is used unchanged. All other settings come from the configuration.
		String dbUrl = dc.getUrl().replace(ENABLE_MVCC, DISABLE_MVCC);
		return HibernateUtils.create(url, dc.getDialect(), dbUrl, dc.getUser(), dc.getPassword(), dc.getDriverClass());
	}
}
