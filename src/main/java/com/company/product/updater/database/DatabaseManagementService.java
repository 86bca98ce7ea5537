/*
 * Sets up, migrates, checks and configures the product database. Connection settings are read from
 * and written to the settings service and turned into a DatabaseConfiguration. getStrategy then
 * picks the shared embedded or remote strategy for that configuration, and the strategy builds
 * update session factories and handles prerequisites, update checks and backups.
 * runLiquibaseScripts applies an initial schema changelog, or marks it as run on a database that
 * already holds data, and then the incremental changelog, all on one Hibernate session's JDBC
 * connection. The check methods open a short-lived session factory from a classpath config and run
 * caller-supplied SQL to judge emptiness, recent product activity and compatibility with this
 * build.
 */
package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.ProductUpdateState;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.ReadDatabaseSettingsResponse;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.updater.database.call.RunScriptsResponse;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.updater.database.strategy.DatabaseManagementStrategy;
import com.company.product.updater.database.strategy.EmbeddedDatabaseManagementStrategy;
import com.company.product.updater.database.strategy.RemoteDatabaseManagementStrategy;
import com.company.product.utils.Utils;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;
import com.company.product.utils.hibernate.HibernateUtils;
import com.ibm.icu.text.MessageFormat;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.FastCheckService;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import lombok.AllArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a one-argument constructor for the settings service, the only instance field;
 * the static fields are not part of it.
 */
@Service
@AllArgsConstructor
public class DatabaseManagementService {
    /**
     * Built with no settings service, so only methods that never touch userdataSettingsService can
     * be used on it; the strategies are static and shared with it.
     */
    public static final DatabaseManagementService EMPTY = new DatabaseManagementService(null);

    /**
     * Set by runLiquibaseScripts on the calling thread for the length of one run and reset to null
     * in its finally block, so code on that thread sees a value only while scripts run.
     */
    public static final ThreadLocal<DatabaseChangeContext> CHANGESET_CONTEXT = new ThreadLocal<>();

    private final UserdataSettingsService userdataSettingsService;
    /**
     * One embedded and one remote strategy instance are shared by every instance of this service;
     * getStrategy chooses between them per call.
     */
    private static final EmbeddedDatabaseManagementStrategy embeddedDatabaseManagementStrategy = new EmbeddedDatabaseManagementStrategy();
    private static final RemoteDatabaseManagementStrategy remoteDatabaseManagementStrategy = new RemoteDatabaseManagementStrategy();
    private static final Logger log = AbstractLoggingService.getLoggerByName("Main");

    /**
     * Liquibase context passed to the initial update or sync, the unrun-changeset listing and the
     * changelog update in runLiquibaseScripts.
     */
    private static final String CONTEXT_NAME = "production";
    /**
     * Pause in milliseconds between attempts in checkDatabaseBeingUsed; with 6 attempts that all
     * fail, the loop sleeps 6 × 2000 ms, about 12 seconds in total.
     */
    private static final long WAIT_FOR_DELAY = 2000;
    private static final int CHECK_DATABASE_BEING_USED_RETRIES = 6;

    /**
     * Builds the configuration from the stored settings, runs the strategy's prerequisite check
     * first so that a failing check stops the call before any script runs, then applies both
     * changelogs.
     */
    public void createDatabase(CreateDatabaseRequest request)
            throws DatabaseManagementServiceException, DatabaseNotEnoughFreeSpace {
        DatabaseConfiguration dc = getConfigurationFor(request.getTid(), request.getIsMaster());
        DatabaseManagementStrategy strategy = getStrategy(dc);
        strategy.checkCreateDatabasePrerequisites(dc);

        // trackUpdateChangesets is false, so a fresh database adds nothing to the update progress
        // counters.
        RunScriptsRequest runRequest = new RunScriptsRequest()
                .setDc(dc)
                .setTrackUpdateChangesets(false)
                .setConfigPath(request.getDbConfigPath())
                .setEmptyCheckQuery(request.getDbEmptyCheckQuery())
                .setCurrentBuild(request.getCurrentBuild())
                .setInitialDbSchemaPath(request.getDbInitialSchemaPath())
                .setChangelogDbSchemaPath(request.getDbChangelogSchemaPath());
        runLiquibaseScripts(runRequest);
    }

    /**
     * Reads the stored settings on every call; nothing is cached, so a later
     * overwriteDatabaseSettings is seen by the next call.
     */
    public DatabaseConfiguration getConfigurationFor(String tid, boolean isMaster) {
        ReadDatabaseSettingsResponse response = readDatabaseSettings();
        return DatabaseConfiguration.create(tid, isMaster, response.getUrl(), response.getPath(), response.getDriverClass(), response.getDialect(),
                response.getUsername(), response.getPassword());
    }

    public DatabaseConfiguration getConfigurationFor(String tid, boolean isMaster, String url, String path,
           String driverClass, String dialect, String username, String password) {
        return DatabaseConfiguration.create(tid, isMaster, url, path, driverClass, dialect, username, password);
    }

    /**
     * Applies the initial and then the incremental changelog on one connection and returns how
     * many unrun changesets fail on error. Any failure, including from the strategy or the
     * session, is rethrown as DatabaseManagementServiceException.
     */
    public RunScriptsResponse runLiquibaseScripts(RunScriptsRequest request) throws DatabaseManagementServiceException {
        RunScriptsResponse response;
        try {
            DateTime startTime = new DateTime();
            final DatabaseConfiguration dc = request.getDc();
            DatabaseManagementStrategy strategy = getStrategy(dc);

            log.info(LangPlatformComponents.get("service.db.update.about.to.run", String.valueOf(dc)));

            // The flag is true only for tenant id "0"; it is cleared in the finally block below
            // even when the run fails.
            CHANGESET_CONTEXT.set(new DatabaseChangeContext("0".equals(dc.getTid())));

            // The Hibernate config is looked up on the context class loader's classpath, not the
            // file system.
            URL url = Thread.currentThread().getContextClassLoader()
                    .getResource(request.getConfigPath());
            try (SessionFactory sf = strategy.createSessionFactoryOnUpdateDb(url, dc);
                 Session session = sf.openSession()) {
                // A one-element array lets the Work lambda hand its count out, since locals it
                // captures must be effectively final.
                Integer[] appliedChangesetCount = new Integer[1];
                session.doWork(connection -> {
                    try {
                        // Same rule as checkDatabaseEmpty: no result set or no row means empty.
                        boolean isEmptyDb = false;
                        try (Statement statement = connection.createStatement()) {
                            String sql = request.getEmptyCheckQuery();
                            statement.execute(sql);
                            ResultSet rs = statement.getResultSet();
                            if (rs == null || !rs.next()) {
                                isEmptyDb = true;
                            }
                        }
                        log.info(LangPlatformComponents.get("service.db.update.db.empty", isEmptyDb));

                        Database database = DatabaseFactory.getInstance()
                                .findCorrectDatabaseImplementation(new JdbcConnection(connection));
                        Liquibase liquibaseInitial = new Liquibase(request.getInitialDbSchemaPath(),
                                new ClassLoaderResourceAccessor(), database);

                        Contexts contexts = new Contexts(CONTEXT_NAME);
                        // On an empty database the initial changelog is executed for real;
                        // otherwise its changesets are only recorded as run without executing
                        // them, after forcibly releasing any Liquibase lock held in the database.
                        if (isEmptyDb) {
                            liquibaseInitial.update(contexts);
                        } else {
                            liquibaseInitial.forceReleaseLocks();
                            liquibaseInitial.changeLogSync(contexts, new LabelExpression());
                        }

                        Liquibase changelogLiquibase = new Liquibase(request.getChangelogDbSchemaPath(),
                                new ClassLoaderResourceAccessor(), database);

                        // Both the listing and the count happen before the update, so the returned
                        // count describes what was pending, not what succeeded.
                        List<ChangeSet> list = changelogLiquibase.listUnrunChangeSets(contexts, new LabelExpression());

                        // Changesets with failOnError unset or true are counted. For example, 5
                        // unrun changesets of which 2 set failOnError=false give a count of 3,
                        // while a tracked run still adds all 5 to the planned count.
                        appliedChangesetCount[0] = (int)list.stream().filter(changeSet -> changeSet.getFailOnError() == null || changeSet.getFailOnError()).count();
                        // only a tracked run counts its changesets into the update progress
                        if (request.isTrackUpdateChangesets()) {
                            ProductUpdateState.addPlannedUpdateCount(list.size());
                            changelogLiquibase.setChangeExecListener(new ChangeExecListenerImpl());
                        }

                        // Clears the FastCheckService cache in the current Liquibase scope before
                        // the update runs.
                        Scope.getCurrentScope().getSingleton(FastCheckService.class).clearCache();
                        changelogLiquibase.update(contexts);

                        // Only the embedded database of tenant "0" loads the cache size overrides,
                        // and only after its schema is current.
                        if (dc.isEmbedded() && "0".equals(dc.getTid())) {
                            H2CacheSizeSettings.loadOverrides(connection);
                        }

                        // Runs only after both changelogs succeed, so the strategy records the
                        // current build only for a completed update.
                        strategy.finishUpdateDatabase(request.getCurrentBuild(), dc);
                        DateTime endTime = new DateTime();
                        log.info(LangPlatformComponents.get("service.db.update.db.done", endTime.getMillis() - startTime.getMillis(),
                                String.valueOf(dc)));
                    } catch (final Exception ex) {
                        // try rolling back transactions
                        try {
                            // A rollback is only meaningful when auto-commit is off; a failed
                            // rollback is printed and the original error still propagates.
                            if (!connection.getAutoCommit()) {
                                connection.rollback();
                            }
                        } catch (SQLException sqlex) {
                            sqlex.printStackTrace();
                        }

                        // The Work callback may only throw SQLException, so the cause is wrapped
                        // to leave doWork; the outer catch wraps it again.
                        throw new SQLException(ex);
                    }
                });

                // Reached only when doWork returned normally, so the count has been set.
                response = new RunScriptsResponse().setUpdateChangesetRunCount(appliedChangesetCount[0]);
            }
        } catch (Exception ex) {
            throw new DatabaseManagementServiceException(ex);
        } finally {
            CHANGESET_CONTEXT.set(null);
        }

        return response;
    }

    /**
     * Runs the caller's Work on a connection from the strategy's update session factory. No
     * transaction is begun or committed here, and a null title skips the log line.
     */
    @Deprecated
    public void runCustomUpdate(DatabaseConfiguration dc, String title, String configPath, Work work)
            throws DatabaseManagementServiceException {
        try {
            if (title != null) {
                log.info(LangPlatformComponents.get("service.db.update.custom.about.to.run", title, String.valueOf(dc)));
            }

            URL url = Thread.currentThread().getContextClassLoader()
                    .getResource(configPath);

            try (SessionFactory sf = getStrategy(dc).createSessionFactoryOnUpdateDb(url, dc);
                 Session session = sf.openSession()) {
                session.doWork(work);
            }
        } catch (Exception ex) {
            throw new DatabaseManagementServiceException(ex);
        }
    }

    public UpdateCheckResponse doesRequireUpdate(String currentBuild, DatabaseConfiguration dc)
            throws DatabaseManagementServiceException {
        DatabaseManagementStrategy strategy = getStrategy(dc);
        return strategy.doesRequireUpdate(currentBuild, dc);
    }

    /**
     * Always uses the master configuration for the given tenant and passes this service to the
     * strategy so it can call back into it.
     */
    public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request)
            throws DatabaseManagementServiceException {
        String masterTenantUuid = request.getMasterTenantUuid();
        DatabaseConfiguration dc = getConfigurationFor(masterTenantUuid, true);
        DatabaseManagementStrategy strategy = getStrategy(dc);
        strategy.runDatabaseBackupOnSchedule(request, this);
    }

    /**
     * Uses the configuration carried in the request rather than the stored settings.
     */
    public void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request)
            throws DatabaseManagementServiceException {
        DatabaseManagementStrategy strategy = getStrategy(request.getConfiguration());
        strategy.runDatabaseBackupOnUpgrade(request);
    }

    /**
     * The only switch between the two strategies: the embedded flag alone decides.
     */
    private DatabaseManagementStrategy getStrategy(DatabaseConfiguration configuration) {
        return configuration.isEmbedded() ? embeddedDatabaseManagementStrategy : remoteDatabaseManagementStrategy;
    }

    /**
     * Uses HibernateUtils directly instead of a strategy. Any exception, including a missing
     * config resource, is logged and reported as false rather than thrown.
     */
    public boolean checkDatabaseConnection(DatabaseConfiguration dc, String dbConfigPath,
            int timeout) {
        try {
            URL url = Thread.currentThread().getContextClassLoader()
                    .getResource(dbConfigPath);
            try (SessionFactory sf = HibernateUtils.create(url, dc);
                 Session session = sf.openSession()) {
                final Boolean[] result = new Boolean[1];
                result[0] = false;
                // JDBC isValid takes its timeout in seconds; the result defaults to false if the
                // Work does not run.
                session.doWork(connection -> result[0] = connection.isValid(timeout));
                return result[0];
            }
        } catch (Exception ex) {
            log.error(Utils.getStacktrace(ex));
            return false;
        }
    }

    /**
     * Returns true as soon as one check reports true; otherwise it tries 6 times on the same
     * session, sleeping 2000 ms after each false result, including the last, and then returns
     * false.
     */
    public boolean checkDatabaseBeingUsed(DatabaseConfiguration dc, String dbConfigPath,
                                          String productAliveQuery, String dbEmptyCheckQuery, Integer aliveInSeconds)
            throws DatabaseManagementServiceException {
        try {
            log.info(LangPlatformComponents.get("service.db.about.to.check.being.used", String.valueOf(dc)));
            URL url = Thread.currentThread().getContextClassLoader()
                    .getResource(dbConfigPath);

            try (SessionFactory sf = HibernateUtils.create(url, dc);
                 Session session = sf.openSession()) {
                final Boolean[] result = new Boolean[1];
                result[0] = false;
                int retries = CHECK_DATABASE_BEING_USED_RETRIES;
                // retries-- > 0 with retries starting at 6 runs the body for 6, 5, …, 1, which is
                // 6 attempts.
                while (retries-- > 0) {
                    session.doWork(connection ->
                            result[0] = checkDatabaseBeingUsed(connection, productAliveQuery, dbEmptyCheckQuery, aliveInSeconds));
                    if (result[0]) {
                        break;
                    } else {
                        Thread.sleep(WAIT_FOR_DELAY);
                    }
                }
                return result[0];
            }
        } catch (Exception ex) {
            throw new DatabaseManagementServiceException(ex);
        }
    }

    /**
     * A statement that yields an update count instead of rows, or a query with no rows, counts as
     * empty.
     */
    public boolean checkDatabaseEmpty(Connection connection, String dbEmptyCheckQuery) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(dbEmptyCheckQuery);
            ResultSet rs = statement.getResultSet();
            return rs == null || !rs.next();
        }
    }

    /**
     * Despite its name, true means the database is free: it is empty, the alive query finds no
     * row, or the alive timestamp is stale. False comes only from a recent alive timestamp.
     */
    public boolean checkDatabaseBeingUsed(Connection connection, String productAliveQuery,
                                          String dbEmptyCheckQuery, Integer aliveInSeconds) throws SQLException {
        // in case DB was wiped it is considered NOT being used!
        boolean isEmpty = checkDatabaseEmpty(connection, dbEmptyCheckQuery);
        if (isEmpty) {
            return true;
        }

        // The alive query must return the database's current time in column 1 and the product's
        // last alive time in column 2, both in the same unit as aliveInSeconds.
        try (Statement statement = connection.createStatement()) {
            statement.execute(productAliveQuery);
            ResultSet rs = statement.getResultSet();
            if (rs == null || !rs.next()) {
                return true;
            }
            long dbNow = rs.getLong(1);
            long productAliveTimestamp = rs.getLong(2);
            // With dbNow 1000 and aliveInSeconds 60, an alive time of 900 gives 960 < 1000, which
            // is true (stale); an alive time of 950 gives 1010, which is false (in use).
            return productAliveTimestamp + aliveInSeconds < dbNow;
        }
    }

    /**
     * Reduces the detailed check to its compatible flag only.
     */
    public boolean checkCompatibleDatabase(DatabaseConfiguration dc, String dbConfigPath,
                                           String productVersion, boolean multitenancyModeEnabled,
                                           String productVersionQuery, String multitenancyModeQuery,
                                           String dbEmptyCheckQuery, String dbEncryptionKey,
                                           String dbEncryptionQuery)
            throws DatabaseManagementServiceException {
        CheckCompatibleDatabaseResponse checkCompatibleDatabaseResponse = checkCompatibleDatabaseDetailed(
                dc,
                dbConfigPath,
                productVersion,
                multitenancyModeEnabled,
                productVersionQuery,
                multitenancyModeQuery,
                dbEmptyCheckQuery,
                dbEncryptionKey,
                dbEncryptionQuery
        );

        return checkCompatibleDatabaseResponse.isCompatible();
    }

    /**
     * Opens its own session factory from the classpath config and runs the connection-level check
     * in one doWork. Any failure is wrapped in DatabaseManagementServiceException.
     */
    public CheckCompatibleDatabaseResponse checkCompatibleDatabaseDetailed(DatabaseConfiguration dc, String dbConfigPath,
                                           String productVersion, boolean multitenancyModeEnabled,
                                           String productVersionQuery, String multitenancyModeQuery,
                                           String dbEmptyCheckQuery, String dbEncryptionKey,
                                           String dbEncryptionQuery)
            throws DatabaseManagementServiceException {
        try {
            log.info(LangPlatformComponents.get("service.db.about.to.check.compatibility", String.valueOf(dc)));
            URL url = Thread.currentThread().getContextClassLoader()
                    .getResource(dbConfigPath);
            try (SessionFactory sf = HibernateUtils.create(url, dc);
                 Session session = sf.openSession()) {
                final CheckCompatibleDatabaseResponse[] result = new CheckCompatibleDatabaseResponse[1];
                session.doWork(connection -> result[0] = checkCompatibleDatabase(connection,
                        productVersion, multitenancyModeEnabled, productVersionQuery,
                        multitenancyModeQuery, dbEmptyCheckQuery, dbEncryptionKey,
                        dbEncryptionQuery));
                return result[0];
            }
        } catch (Exception ex) {
            throw new DatabaseManagementServiceException(ex);
        }
    }

    /**
     * Returns true when neither spelling of the changelog table exists, or when the lookup fails
     * with SQLException. Otherwise it returns true only if a changelog row with ID
     * InsertProductConfiguration exists.
     */
    private boolean isProductConfigurationChangeSetApplied(Connection connection) {
        try {
            try (Statement statement = connection.createStatement()) {
                // Both upper- and lower-case table names are matched, because databases differ in
                // how they store identifier case.
                statement.execute("select * from information_schema.tables where table_name = 'DATABASECHANGELOG' or table_name = 'databasechangelog'");
                ResultSet rs = statement.getResultSet();
                if (rs == null || !rs.next()) {
                    return true;
                }
            }

            try (Statement statement = connection.createStatement()) {
                statement.execute("select ID from DATABASECHANGELOG where ID = 'InsertProductConfiguration'");
                ResultSet rs = statement.getResultSet();
                return rs != null && rs.next();
            }
        } catch (SQLException ex) {
            log.warn(LangPlatformComponents.get("updater.update.db.changeset.check.failed", "InsertProductConfiguration", Utils.getDescription(ex)));
            return true;
        }
    }

    /**
     * Runs its checks in a fixed order and returns at the first failure: emptiness, stored
     * version, multitenancy mode, then encryption. Only a database that passes all of them is
     * compatible.
     */
    public CheckCompatibleDatabaseResponse checkCompatibleDatabase(Connection connection, String productVersion,
                                           boolean multitenancyModeEnabled, String productVersionQuery,
                                           String multitenancyModeQuery, String dbEmptyCheckQuery,
                                           String dbEncryptionKey, String dbEncryptionQuery)
            throws SQLException {
        boolean isEmpty = checkDatabaseEmpty(connection, dbEmptyCheckQuery);
        if (isEmpty) {
            // An empty database is compatible and flagged as empty; no further queries run.
            return new CheckCompatibleDatabaseResponse(true, false, "").setEmptyDatabase(true);
        }

        try (Statement statement = connection.createStatement()) {
            statement.execute(productVersionQuery);
            ResultSet rs = statement.getResultSet();
            if (rs == null || !rs.next()) {
                log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.no.version",
                        productVersionQuery));
                // With no version row, the response also reports whether the product configuration
                // changeset was already recorded.
                return new CheckCompatibleDatabaseResponse(
                        false,
                        false,
                        ""
                ).setProductConfigurationChangeSetApplied(isProductConfigurationChangeSetApplied(connection));
            }
            String dbProductVersion = rs.getString(1);
            // Incompatible only when the stored version ranks above productVersion; an equal or
            // older stored version passes on.
            if (VersionComparator.compare(dbProductVersion, productVersion) > 0) {
                log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.wrong.version",
                        dbProductVersion, productVersion));
                return new CheckCompatibleDatabaseResponse(
                        false,
                        false,
                        dbProductVersion
                );
            }
        }

        try (Statement statement = connection.createStatement()) {
            statement.execute(multitenancyModeQuery);
            ResultSet rs = statement.getResultSet();
            if (rs == null || !rs.next()) {
                log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.no.mt",
                        multitenancyModeQuery));
                return new CheckCompatibleDatabaseResponse(
                        false,
                        false,
                        ""
                );
            }
            // Boolean.parseBoolean is true only for "true" in any letter case; any other value,
            // including null, is read as single-tenant.
            boolean dbMultitenancyModeEnabled = Boolean.parseBoolean(rs.getString(1));
            // A single-tenant product against a multi-tenant database reports SINGLE_TO_MULTI; the
            // reverse mismatch below reports MULTI_TO_SINGLE.
            if (!multitenancyModeEnabled && dbMultitenancyModeEnabled) {
                log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.wrong.mt1"));
                return new CheckCompatibleDatabaseResponse(
                        false,
                        false,
                        "",
                        CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI
                );
            }
            if (multitenancyModeEnabled && !dbMultitenancyModeEnabled) {
                log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.wrong.mt2"));
                return new CheckCompatibleDatabaseResponse(
                        false,
                        false,
                        "",
                        CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE
                );
            }
        }

        try (Statement statement = connection.createStatement()) {
            statement.execute(dbEncryptionQuery);
            ResultSet rs = statement.getResultSet();
            if (rs == null || !rs.next()) {
                log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.no.encryption",
                        dbEncryptionQuery));
                return new CheckCompatibleDatabaseResponse(
                        false,
                        false,
                        ""
                );
            }

            // The stored value and the supplied key are both Base64; the key's decoded bytes are
            // read as a UTF-8 password for decryption with the fixed platform salt.
            String dbEncryptedValue = rs.getString(1);
            try {
                String databaseEncryptionPassword = new String(Base64.decodeBase64(dbEncryptionKey),
                        StandardCharsets.UTF_8);
                byte[] decrypted = EncryptionUtils.decrypt(Base64.decodeBase64(dbEncryptedValue),
                        PlatformConstants.DATABASE_ENCRYPTION_SALT, "PBEWithSHA256And256BitAES-CBC-BC",
                        databaseEncryptionPassword);

                String decryptedStr = new String(decrypted, StandardCharsets.UTF_8);
                // The decrypted text must equal this fixed literal. A mismatch, like a decryption
                // error, sets the second response flag, which no other failure in this method
                // sets.
                if (!decryptedStr.equals("aC7xn3.$")) {
                    log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.wrong.encryption"));
                    return new CheckCompatibleDatabaseResponse(
                            false,
                            true,
                            ""
                    );
                }
            } catch (EncryptionException ex) {
                log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.error.encryption",
                        Utils.getDescription(ex)));
                return new CheckCompatibleDatabaseResponse(
                        false,
                        true,
                        ""
                );
            }
        }

        // Reached only when the database holds data, its version is not newer, its tenancy mode
        // matches and its encrypted marker decrypts to the expected text.
        return new CheckCompatibleDatabaseResponse(
                true,
                false,
                ""
        );
    }

    /**
     * Writes every property through productConfigSaveSql in one transaction that is committed
     * after all entries run. An empty map executes nothing but still commits.
     */
    public void saveProductConfiguration(DatabaseConfiguration dc, String dbConfigPath,
                                         String productConfigSaveSql, Map<String, String> properties)
            throws DatabaseManagementServiceException {
        try {
            log.info(LangPlatformComponents.get("service.db.about.to.save.product.configuration", String.valueOf(dc)));

            URL url = Thread.currentThread().getContextClassLoader()
                    .getResource(dbConfigPath);
            try (SessionFactory sf = HibernateUtils.create(url, dc);
                 Session session = sf.openSession()) {
                Transaction tx = session.beginTransaction();
                session.doWork(connection -> {
                    for (Map.Entry<String, String> entry : properties.entrySet()) {
                        // The template gets the quoted key as {0} and the quoted value as {1}; for
                        // example key a and value it's become 'a' and 'it''s'.
                        try (CallableStatement call = connection.prepareCall(
                                MessageFormat.format(productConfigSaveSql, wrapValue(entry.getKey()),
                                        wrapValue(entry.getValue())))) {
                            call.executeUpdate();
                        }
                    }
                });

                // Commit happens only after every statement ran; if any statement throws, this
                // line is skipped and the error is wrapped below.
                tx.commit();
            }
        } catch (Exception ex) {
            throw new DatabaseManagementServiceException(ex);
        }
    }

    /**
     * Writes all six connection settings one by one; any Throwable, including errors, is wrapped.
     * A failure partway leaves the settings already written in place.
     */
    public void overwriteDatabaseSettings(OverwriteDatabaseSettingsRequest request) throws DatabaseManagementServiceException {
        try {
            userdataSettingsService.addSetting("database.driverclass", request.getDriverClass());
            userdataSettingsService.addSetting("database.dialect", request.getDialect());
            userdataSettingsService.addSetting("database.url", request.getUrl());
            // A null path is stored as an empty string; the other values are passed through as
            // given.
            userdataSettingsService.addSetting("database.path",
                    request.getPath() != null ? request.getPath() : "");
            userdataSettingsService.addSetting("database.usr", request.getUsername());
            userdataSettingsService.addSetting("database.pass", request.getPassword());
        } catch (Throwable t) {
            throw new DatabaseManagementServiceException(t);
        }
    }

    public void overwriteDatabaseUrl(String url) throws DatabaseManagementServiceException {
        try {
            userdataSettingsService.addSetting("database.url", url);
        } catch (Throwable t) {
            throw new DatabaseManagementServiceException(t);
        }
    }

    public void overwriteDatabaseDialect(String dialect) throws DatabaseManagementServiceException {
        try {
            userdataSettingsService.addSetting("database.dialect", dialect);
        } catch (Throwable t) {
            throw new DatabaseManagementServiceException(t);
        }
    }

    /**
     * Constructor order is driver class, dialect, URL, path, user name, password.
     */
    public ReadDatabaseSettingsResponse readDatabaseSettings() {
        return new ReadDatabaseSettingsResponse(
                userdataSettingsService.getValue("database.driverclass"),
                userdataSettingsService.getValue("database.dialect"),
                userdataSettingsService.getValue("database.url"),
                userdataSettingsService.getValue("database.path"),
                userdataSettingsService.getValue("database.usr"),
                userdataSettingsService.getValue("database.pass")
        );
    }

    /**
     * Returns the stored value as is; checkCompatibleDatabase expects its dbEncryptionKey argument
     * to be Base64.
     */
    public String getDatabaseEncryptionKey() {
        return userdataSettingsService.getValue("database.encryption.key");
    }

    public String getDatabaseUrl() {
        return userdataSettingsService.getValue("database.url");
    }
    public String getDatabaseDialect() {
        return userdataSettingsService.getValue("database.dialect");
    }

    public String getDatabasePath() {
        return userdataSettingsService.getValue("database.path");
    }

    /**
     * Called once for each key and once for each value per entry in saveProductConfiguration.
     */
    private String wrapValue(String value) {
        // quote as an SQL string literal, doubling embedded single quotes; null stays SQL NULL
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }
}
