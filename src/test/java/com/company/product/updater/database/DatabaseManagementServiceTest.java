/*
 * Exercises DatabaseManagementService against a new embedded H2 database in a per-test temporary
 * folder, which the setup creates with the updater's master-tenant constants and build "7". Each
 * test reaches that database through runCustomUpdate with the master configuration dc, either
 * through the sql helper for raw statements or with its own callback. The tests then check
 * compatibility answers, the heartbeat, backup rotation, URL derivation and cache-size overrides.
 * Setup order matters: the database settings are written before createDatabase, and dc is read
 * only after the database exists. The backup test writes under a relative userdata/tenants folder
 * in the working directory and deletes it in a finally block.
 */
package com.company.product.updater.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.settings.UserdataSettingsServiceImpl;
import com.company.product.updater.ProductUpdater;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.ReadDatabaseSettingsResponse;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DatabaseManagementService on an embedded database of its own, made the way the updater makes it.
 */
class DatabaseManagementServiceTest {
    /**
     * _PATH_ marks where the service puts the database path: the configuration test expects dc's
     * URL to be this template with the placeholder replaced by the path under dir. The first test
     * expects readDatabaseSettings to return the template unreplaced.
     */
    private static final String H2_URL = "jdbc:h2:_PATH_;MV_STORE=FALSE;MVCC=TRUE";
    /**
     * Each query reads one SETTINGS value by name; the compatible helper passes the version,
     * multitenancy and key queries to the service, and the tests feed them by inserting rows with
     * these names.
     */
    private static final String VERSION_QUERY = "SELECT VALUE FROM SETTINGS WHERE NAME = 'product.version'";
    private static final String MT_QUERY = "SELECT VALUE FROM SETTINGS WHERE NAME = 'multitenancy'";
    private static final String KEY_QUERY = "SELECT VALUE FROM SETTINGS WHERE NAME = 'encryption.marker'";
    /**
     * Returns the constant 1000 beside the stored heartbeat as a number; with 990 stored the two
     * differ by 10, and the heartbeat test expects false for a limit of 60 and true for a limit of
     * 5.
     */
    private static final String ALIVE_QUERY = "SELECT 1000, CAST(VALUE AS BIGINT) FROM SETTINGS WHERE NAME = 'alive'";

    /**
     * JUnit gives each test a new empty folder, so every test starts from a newly created database
     * and settings file.
     */
    @TempDir
    File dir;
    /**
     * Both are rebuilt before each test; dc is the master-tenant configuration that every helper
     * below connects with.
     */
    private DatabaseManagementService service;
    private DatabaseConfiguration dc;

    @BeforeEach
    void database() throws Exception {
        // Pointing the settings service at a file in the temporary folder keeps the database
        // settings written below inside this test's folder.
        UserdataSettingsServiceImpl settings = new UserdataSettingsServiceImpl(new File(dir, "settings.properties").getPath());
        service = new DatabaseManagementService(settings);
        // Written first because the create request below carries no URL, driver or credentials of
        // its own; the path db/product01 is what the first test later finds on disk as
        // product01.h2.db.
        service.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest("org.h2.Driver", "org.hibernate.dialect.H2Dialect",
                H2_URL, new File(dir, "db/product01").getPath(), "sa", ""));
        // Creates the master database from the updater's schema and changelog paths and stamps
        // build 7, which the first test reads back from the db/version file.
        service.createDatabase(new CreateDatabaseRequest().setTid(ProductUpdater.MASTER_TENANT_ID).setIsMaster(true)
                .setDbEmptyCheckQuery(ProductUpdater.DB_EMPTY_CHECK_QUERY).setDbConfigPath(ProductUpdater.DB_CONFIG_PATH)
                .setDbInitialSchemaPath(ProductUpdater.DB_INITIAL_SCHEMA_PATH)
                .setDbChangelogSchemaPath(ProductUpdater.DB_CHANGELOG_SCHEMA_PATH).setCurrentBuild("7"));
        dc = service.getConfigurationFor(ProductUpdater.MASTER_TENANT_ID, true);
    }

    /**
     * Runs the statements in order on one Statement and commits at the end, so checks that open
     * their own connection later see the rows; a failing statement throws, and the statements
     * after it do not run.
     */
    private void sql(String... statements) throws Exception {
        service.runCustomUpdate(dc, null, ProductUpdater.DB_CONFIG_PATH, connection -> {
            try (Statement statement = connection.createStatement()) {
                for (String sql : statements) {
                    statement.execute(sql);
                }
            }
            connection.commit();
        });
    }

    /**
     * Asks whether dc matches the expected version and multitenancy flag, using the three setting
     * queries above and a Base64 key that most calls leave null.
     */
    private CheckCompatibleDatabaseResponse compatible(String version, boolean multitenancy, String key) throws Exception {
        return service.checkCompatibleDatabaseDetailed(dc, ProductUpdater.DB_CONFIG_PATH, version, multitenancy, VERSION_QUERY,
                MT_QUERY, ProductUpdater.DB_EMPTY_CHECK_QUERY, key, KEY_QUERY);
    }

    @Test
    void createdDatabaseIsStampedReachableAndConfigured() throws Exception {
        // MV_STORE=FALSE in the URL selects H2's page store, whose file for db/product01 is
        // product01.h2.db.
        assertTrue(new File(dir, "db/product01.h2.db").isFile());
        // createDatabase stored the build number in a version file beside the database file.
        assertEquals("7", FileUtils.readFileToString(new File(dir, "db/version"), StandardCharsets.UTF_8).trim());
        // A reachable database answers within the given limit; nothing listens on loopback port 1,
        // so the second check returns false rather than throwing.
        assertTrue(service.checkDatabaseConnection(dc, ProductUpdater.DB_CONFIG_PATH, 5));
        assertFalse(service.checkDatabaseConnection(service.getConfigurationFor("0", true, "jdbc:h2:tcp://127.0.0.1:1/none",
                null, "org.h2.Driver", "org.hibernate.dialect.H2Dialect", "sa", ""), ProductUpdater.DB_CONFIG_PATH, 1));

        // The apostrophe in the name checks that saveProductConfiguration quotes the values itself
        // when it fills {0} and {1}, so the name it's is stored whole instead of breaking the
        // statement.
        Map<String, String> configuration = new LinkedHashMap<>();
        configuration.put("product.version", "1.0.0");
        configuration.put("it's", "quoted");
        service.saveProductConfiguration(dc, ProductUpdater.DB_CONFIG_PATH, "INSERT INTO SETTINGS (NAME, VALUE) VALUES ({0}, {1})", configuration);
        String[] read = new String[2];
        // The array carries values out of the lambda, which may only capture effectively final
        // variables.
        service.runCustomUpdate(dc, "read", ProductUpdater.DB_CONFIG_PATH, connection -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT NAME, VALUE FROM SETTINGS WHERE NAME LIKE 'it%'");
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                read[0] = rs.getString(1);
                read[1] = rs.getString(2);
            }
        });
        assertEquals(Arrays.asList("it's", "quoted"), Arrays.asList(read));

        // overwriteDatabaseUrl replaces only the stored URL, which getDatabaseUrl then returns.
        ReadDatabaseSettingsResponse settings = service.readDatabaseSettings();
        assertEquals(H2_URL, settings.getUrl());
        service.overwriteDatabaseUrl("jdbc:h2:other");
        assertEquals("jdbc:h2:other", service.getDatabaseUrl());
    }

    @Test
    void compatibilityChecksVersionMultitenancyAndEncryption() throws Exception {
        // The configuration points at a path under empty/ that nothing creates, so the response
        // reports an empty database.
        assertTrue(service.checkCompatibleDatabaseDetailed(service.getConfigurationFor("0", true, H2_URL, new File(dir, "empty/product01").getPath(),
                "org.h2.Driver", "org.hibernate.dialect.H2Dialect", "sa", ""), ProductUpdater.DB_CONFIG_PATH, "1.0.0", false,
                VERSION_QUERY, MT_QUERY, ProductUpdater.DB_EMPTY_CHECK_QUERY, null, KEY_QUERY).isEmptyDatabase());

        // The new database has the changelog applied but no product.version row, so it does not
        // count as compatible with 1.0.0.
        CheckCompatibleDatabaseResponse noVersion = compatible("1.0.0", false, null);
        assertFalse(noVersion.isCompatible());
        assertTrue(noVersion.isProductConfigurationChangeSetApplied());

        // Stored version 1.2.0 with multitenancy true: expecting 1.0.0 is rejected, and the
        // response carries 1.2.0. Expecting 1.2.0 with multitenancy false yields SINGLE_TO_MULTI.
        sql("INSERT INTO SETTINGS (NAME, VALUE) VALUES ('product.version', '1.2.0')", "INSERT INTO SETTINGS (NAME, VALUE) VALUES ('multitenancy', 'true')");
        CheckCompatibleDatabaseResponse newer = compatible("1.0.0", true, null);
        assertFalse(newer.isCompatible());
        assertEquals("1.2.0", newer.getVersion());
        assertEquals(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI, compatible("1.2.0", false, null).getState());

        // With the stored flag flipped to false, expecting multitenancy gives the opposite state,
        // MULTI_TO_SINGLE.
        sql("UPDATE SETTINGS SET VALUE = 'false' WHERE NAME = 'multitenancy'");
        assertEquals(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE, compatible("1.2.0", true, null).getState());

        // The key passed to the service is the Base64 of the password; while no encryption.marker
        // row exists, passing a key makes the check fail.
        String password = "db-password";
        String key = Base64.encodeBase64String(password.getBytes(StandardCharsets.UTF_8));
        assertFalse(compatible("1.3.0", false, key).isCompatible());
        // The marker is a fixed plaintext encrypted with the same password, the platform salt and
        // the named algorithm. Once it is stored, the matching key passes with 1.3.0 expected and
        // 1.2.0 stored, while a key from another password fails with isInvalidKey set.
        String marker = Base64.encodeBase64String(com.company.product.utils.encryption.EncryptionUtils.encrypt(
                "aC7xn3.$".getBytes(StandardCharsets.UTF_8), com.company.product.PlatformConstants.DATABASE_ENCRYPTION_SALT,
                "PBFKoilATO013Tpv556WtsMPH-OSC-IC", password));
        sql("INSERT INTO SETTINGS (NAME, VALUE) VALUES ('encryption.marker', '" + marker + "')");
        assertTrue(compatible("1.3.0", false, key).isCompatible());
        CheckCompatibleDatabaseResponse wrongKey = compatible("1.3.0", false, Base64.encodeBase64String("other".getBytes(StandardCharsets.UTF_8)));
        assertFalse(wrongKey.isCompatible());
        assertTrue(wrongKey.isInvalidKey());
    }

    @Test
    void aDatabaseIsInUseWhileItsHeartbeatIsFresh() throws Exception {
        boolean[] result = new boolean[2];
        // The same open connection is used for both calls, so only the limit differs between the
        // two results.
        sql("INSERT INTO SETTINGS (NAME, VALUE) VALUES ('alive', '990')");
        service.runCustomUpdate(dc, null, ProductUpdater.DB_CONFIG_PATH, connection -> {
            result[0] = service.checkDatabaseBeingUsed(connection, ALIVE_QUERY, ProductUpdater.DB_EMPTY_CHECK_QUERY, 60);
            result[1] = service.checkDatabaseBeingUsed(connection, ALIVE_QUERY, ProductUpdater.DB_EMPTY_CHECK_QUERY, 5);
        });
        assertFalse(result[0]);
        assertTrue(result[1]);
        // The overload that opens its own connection from dc and the config path gives the same
        // answer for the limit 5.
        assertTrue(service.checkDatabaseBeingUsed(dc, ProductUpdater.DB_CONFIG_PATH, ALIVE_QUERY, ProductUpdater.DB_EMPTY_CHECK_QUERY, 5));
    }

    @Test
    void periodicBackupsAreZippedOncePerDayAndRotated() throws Exception {
        // This relative path lands under the working directory, not the temporary folder; it makes
        // a tenant tb whose database file the backup must also copy, and the finally block removes
        // the whole tenants folder.
        File tenantDb = new File("userdata/tenants/tb/db/product01.h2.db");
        FileUtils.writeStringToFile(tenantDb, "tenant data", StandardCharsets.UTF_8);
        try {
            File target = new File(dir, "backups");
            // Four runs at 03:00 on four consecutive days, keeping at most three backups: each day
            // adds one zip, and the fourth run rotates out the first day's zip.
            for (int day = 1; day <= 4; day++) {
                service.runDatabaseBackupOnSchedule(new RunPeriodicDatabaseBackupRequest().setMasterTenantUuid("0")
                        .setTimestamp(new DateTime(2024, 5, day, 3, 0)).setTargetDir(target.getPath()).setMaxBackupCount(3).setNoOverwrite(true));
            }
            // A second run later on the fourth day, with noOverwrite set, must add no file;
            // otherwise rotation would also drop the second day's zip, which the check below still
            // expects.
            service.runDatabaseBackupOnSchedule(new RunPeriodicDatabaseBackupRequest().setMasterTenantUuid("0")
                    .setTimestamp(new DateTime(2024, 5, 4, 9, 0)).setTargetDir(target.getPath()).setMaxBackupCount(3).setNoOverwrite(true));

            // After sorting, the first name is expected to be the second day's zip, and the tenant
            // folder must also hold exactly three backups.
            String[] master = new File(target, "db").list();
            Arrays.sort(master);
            assertEquals(3, master.length, Arrays.toString(master));
            assertTrue(master[0].contains("scheduledbackup") && master[0].contains("2024-05-02") && master[0].endsWith(".zip"), master[0]);
            assertEquals(3, new File(target, "tenants/tb/db").list().length);

            // A directory in place of tenant tc's database file makes the next backup fail; this
            // request leaves noOverwrite unset and expects DatabaseManagementServiceException.
            FileUtils.forceMkdir(new File("userdata/tenants/tc/db/product01.h2.db"));
            assertThrows(DatabaseManagementServiceException.class, () -> service.runDatabaseBackupOnSchedule(new RunPeriodicDatabaseBackupRequest()
                    .setMasterTenantUuid("0").setTimestamp(new DateTime(2024, 5, 5, 3, 0)).setTargetDir(target.getPath()).setMaxBackupCount(3)));
        } finally {
            FileUtils.deleteQuietly(new File("userdata/tenants"));
        }
    }

    @Test
    void configurationsForEmbeddedRemoteAndTenantDatabases() throws Exception {
        assertTrue(dc.isEmbedded());
        assertEquals("jdbc:h2:" + new File(dir, "db/product01").getPath() + ";MV_STORE=FALSE;MVCC=TRUE", dc.getUrl());
        // A tenant that is not the master gets an embedded database under
        // userdata/tenants/<tid>/db, relative to the working directory.
        DatabaseConfiguration tenant = service.getConfigurationFor("t1", false);
        assertEquals(new File("userdata/tenants/t1/db/product01").getPath(), tenant.getDatabasePath());

        // For a remote URL the server name and port are parsed from the URL. A tenant's URL gets _
        // plus the tenant id, with - turned into _, added to the database name ahead of any query
        // string, so tenant a-b turns db into db_a_b.
        String remoteUrl = "jdbc:postgresql://db.example:5432/db?ssl=false";
        DatabaseConfiguration remote = service.getConfigurationFor("0", true, remoteUrl, "", "org.postgresql.Driver",
                "org.hibernate.dialect.PostgreSQL10Dialect", "u", "p");
        assertFalse(remote.isEmbedded());
        assertEquals("db.example", remote.getServerName());
        assertEquals(5432, remote.getPort());
        DatabaseConfiguration remoteTenant = service.getConfigurationFor("a-b", false, remoteUrl, "", "org.postgresql.Driver",
                "org.hibernate.dialect.PostgreSQL10Dialect", "u", "p");
        assertEquals("jdbc:postgresql://db.example:5432/db_a_b?ssl=false", remoteTenant.getUrl());
        // Without a query string the suffix goes at the end, so db becomes db_x, and the port is
        // still parsed.
        DatabaseConfiguration noQuery = service.getConfigurationFor("x", false, "jdbc:postgresql://db.example:5432/db", "", "org.postgresql.Driver",
                "org.hibernate.dialect.PostgreSQL10Dialect", "u", "p");
        assertEquals("jdbc:postgresql://db.example:5432/db_x", noQuery.getUrl());
        assertEquals(5432, noQuery.getPort());
    }

    @Test
    void cacheSizeOverridesAreReadFromSettingsAndPutIntoTheUrl() throws Exception {
        try {
            // The values are in megabytes. After loadOverrides runs on a connection, the service
            // appends H2's CACHE_SIZE in kilobytes: 64 × 1024 = 65536 for the master and 16 × 1024
            // = 16384 for tenants.
            sql("INSERT INTO SETTINGS (NAME, VALUE) VALUES ('system.database.h2.master.cache.size.megabyte', '64')",
                    "INSERT INTO SETTINGS (NAME, VALUE) VALUES ('system.database.h2.tenant.cache.size.megabyte', '16')");
            service.runCustomUpdate(dc, null, ProductUpdater.DB_CONFIG_PATH, H2CacheSizeSettings::loadOverrides);

            assertTrue(service.getConfigurationFor("0", true).getUrl().endsWith(";CACHE_SIZE=65536"));
            assertTrue(service.getConfigurationFor("t1", false).getUrl().endsWith(";CACHE_SIZE=16384"));
        } finally {
            // The rows are deleted and the overrides reloaded even if an assertion failed, so URLs
            // built afterwards carry no CACHE_SIZE, as the last check confirms.
            sql("DELETE FROM SETTINGS WHERE NAME LIKE 'system.database.h2.%'");
            service.runCustomUpdate(dc, null, ProductUpdater.DB_CONFIG_PATH, H2CacheSizeSettings::loadOverrides);
        }
        assertFalse(service.getConfigurationFor("0", true).getUrl().contains("CACHE_SIZE"));
    }
}
