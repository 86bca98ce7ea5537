/*
 * Supplies the product-specific settings and hooks that AbstractProductUpdater calls during the
 * startup upgrade. getInitialInfo hands over the loaded product version, the multitenancy flag,
 * the master tenant id, the empty-database query and the Hibernate and Liquibase resource paths.
 * updateDatabaseConfigurationIfNeeded writes embedded H2 settings when no database URL is
 * configured. isDatabaseConnectionValid then tests the master tenant's configuration. Both go
 * through the DatabaseManagementService built in the constructor from the same settings service
 * this class keeps.
 */
package com.company.product.updater;

import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.version.BaseProductVersion;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;

/**
 * The program's startup upgrade: the master database is tenant "0"; tenants are updated when the setting
 * multitenancy.enabled is true.
 */
public class ProductUpdater extends AbstractProductUpdater {
    public static final String MASTER_TENANT_ID = "0";
    /**
     * UPPER is applied to TABLE_NAME, so the EVENTS table matches whatever letter case the
     * database stores its name in.
     */
    public static final String DB_EMPTY_CHECK_QUERY =
            "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = 'EVENTS'";
    public static final String DB_CONFIG_PATH = "hibernate/updater.cfg.xml";
    public static final String DB_INITIAL_SCHEMA_PATH = "db/initial-schema.xml";
    public static final String DB_CHANGELOG_SCHEMA_PATH = "db/changelog.xml";

    private static final int DB_CONNECTION_TIMEOUT_SECONDS = 10;
    private static final String EMBEDDED_DRIVER = "org.h2.Driver";
    private static final String EMBEDDED_DIALECT = "org.hibernate.dialect.H2Dialect";
    private static final String EMBEDDED_PATH = "userdata/db/product01";
    /**
     * The "./" prefix makes H2 resolve the file path against the working directory, so the
     * database lands under userdata/db beneath wherever the program is started.
     */
    private static final String EMBEDDED_URL = "jdbc:h2:./" + EMBEDDED_PATH + ";MV_STORE=FALSE;MVCC=TRUE";

    private final UserdataSettingsService userdataSettingsService;

    public ProductUpdater(UserdataSettingsService userdataSettingsService) {
        // The database service and this class read from the one settings service instance that is
        // passed in.
        super(new DatabaseManagementService(userdataSettingsService));
        this.userdataSettingsService = userdataSettingsService;
    }

    @Override
    protected UpdaterInitialInfo getInitialInfo() {
        return new UpdaterInitialInfo(BaseProductVersion.load(),
                userdataSettingsService.getBooleanValue("multitenancy.enabled", false), MASTER_TENANT_ID,
                DB_EMPTY_CHECK_QUERY, DB_CONFIG_PATH, DB_INITIAL_SCHEMA_PATH, DB_CHANGELOG_SCHEMA_PATH);
    }

    @Override
    protected boolean isMasterTenant(String tenantUuid) {
        return MASTER_TENANT_ID.equals(tenantUuid);
    }

    /**
     * Settings without a database URL get the embedded H2 database.
     */
    @Override
    protected void updateDatabaseConfigurationIfNeeded() {
        String url = databaseManagementService.getDatabaseUrl();
        // A URL with visible text counts as a user-configured database and is left untouched. A
        // null, empty or whitespace-only URL falls through to the embedded defaults.
        if (url != null && !url.isBlank()) {
            return;
        }
        try {
            databaseManagementService.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest(EMBEDDED_DRIVER,
                    EMBEDDED_DIALECT, EMBEDDED_URL, EMBEDDED_PATH, "sa", ""));
            logl7("updater.update.db.configuration.default", EMBEDDED_URL);
        } catch (DatabaseManagementServiceException e) {
            // Wrapped unchecked because the overridden hook declares no checked exception, so a
            // failed write aborts the caller instead of continuing without settings.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected boolean isDatabaseConnectionValid() {
        // Tests the configuration of the master tenant "0" with the updater Hibernate config,
        // giving up after DB_CONNECTION_TIMEOUT_SECONDS.
        return databaseManagementService.checkDatabaseConnection(
                databaseManagementService.getConfigurationFor(MASTER_TENANT_ID, true), DB_CONFIG_PATH,
                DB_CONNECTION_TIMEOUT_SECONDS);
    }

    @Override
    protected void setProductUpdated(boolean updated, String initialUserdataVersion) {
        // Only logs the version the update started from; a run that changed nothing writes no log
        // line.
        if (updated) {
            logl7("updater.update.product.updated", initialUserdataVersion);
        }
    }
}
