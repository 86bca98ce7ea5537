/*
 * Package-private value holder built by a subclass's getInitialInfo. It carries the running
 * version, the multitenancy flag, the master tenant UUID and the database script settings that the
 * updater copies into each RunScriptsRequest. It has no setters, so values stay as constructed.
 */
package com.company.product.updater;

import com.company.product.services.settings.version.BaseProductVersion;

class UpdaterInitialInfo {

    private BaseProductVersion version;
    private boolean multitenancyModeEnabled;
    private String masterTenantUuid;
    private String dbEmptyCheckQuery;
    private String dbConfigPath;
    private String dbInitialSchemaPath;
    private String dbChangelogSchemaPath;

    /**
     * Arguments are stored as given, without checks; a null version fails at the first version
     * comparison in checkAndUpdate.
     */
    UpdaterInitialInfo(BaseProductVersion version, boolean multitenancyModeEnabled, String masterTenantUuid,
                              String dbEmptyCheckQuery, String dbConfigPath, String dbInitialSchemaPath, String dbChangelogSchemaPath) {
        this.version = version;
        this.multitenancyModeEnabled = multitenancyModeEnabled;
        this.masterTenantUuid = masterTenantUuid;
        this.dbEmptyCheckQuery = dbEmptyCheckQuery;
        this.dbConfigPath = dbConfigPath;
        this.dbInitialSchemaPath = dbInitialSchemaPath;
        this.dbChangelogSchemaPath = dbChangelogSchemaPath;
    }

    public boolean isMultitenancyModeEnabled() {
        return multitenancyModeEnabled;
    }

    /**
     * Its short version is compared with the userdata version, and its build is passed to the
     * database checks and written after each step.
     */
    public BaseProductVersion getVersion() {
        return version;
    }

    public String getMasterTenantUuid() {
        return masterTenantUuid;
    }

    public String getDbEmptyCheckQuery() {
        return dbEmptyCheckQuery;
    }

    public String getDbConfigPath() {
        return dbConfigPath;
    }

    public String getDbInitialSchemaPath() {
        return dbInitialSchemaPath;
    }

    public String getDbChangelogSchemaPath() {
        return dbChangelogSchemaPath;
    }
}
