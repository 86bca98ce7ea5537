/*
 * Brings user data and databases up to the running product version at startup. checkAndUpdate
 * reads the short version from the userdata version file and compares it with the version that the
 * subclass returns from getInitialInfo. It then runs the database checks, cleanup and Liquibase
 * scripts for the master and tenant databases, with backups. If the user data is older, it chains
 * the annotated UpdateStep classes. Subclasses supply the initial info, the master-tenant test and
 * the updated flag, and may override the hooks, which by default always pass or do nothing. Any
 * failure goes through faill7 or fail, which throw, so one failed check stops every later step.
 */
package com.company.product.updater;

import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.updater.database.call.RunScriptsResponse;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.utils.Utils;
import com.company.product.utils.clazz.ClassFilter;
import com.company.product.utils.clazz.ClassUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public abstract class AbstractProductUpdater {

    /**
     * Used for every database call, and passed to each UpdateStep so steps work on the same
     * service.
     */
    protected final DatabaseManagementService databaseManagementService;

    /**
     * Relative path, so it resolves against the process working directory; it is the file that
     * getUserdataVersion reads and that doUpdate and writeCurrentVersionToUserdata overwrite.
     */
    protected static final String FILE_USERDATA_VERSION = "userdata/version";
    protected static final Logger log;

    static {
        log = AbstractLoggingService.getLoggerByName("Main");
    }

    protected AbstractProductUpdater( DatabaseManagementService databaseManagementService ) {
        this.databaseManagementService = databaseManagementService;
    }

    /**
     * Runs in a fixed order: version comparison, database checks, cleanup, database scripts,
     * user-data steps, then the final version write. A thrown exception at any stage skips
     * everything after it.
     */
    public void checkAndUpdate() {
        String userdataVersion;
        UpdaterInitialInfo info = null;

        userdataVersion = getUserdataVersion();
        // Kept because userdataVersion moves forward as steps run, while setProductUpdated needs
        // the value from before the run.
        String initialUserdataVersion = userdataVersion;
        try {
            info = getInitialInfo();
        } catch (Exception e) {
            e.printStackTrace();
            // fail always throws, so an error in getInitialInfo ends the run here.
            fail( e.getLocalizedMessage() );
            return;
        }

        boolean userdataNeedsUpdate = false;
        boolean versionChanged = false;
        if (info.getVersion().getShortVersion().equals( userdataVersion )) {
            logl7( "updater.update.no.need", info.getVersion().getShortVersion(), info.getVersion().getVersion() );
        } else {
            // faill7 throws, so a userdata version newer than the product stops the run before any
            // database work.
            if (VersionComparator.compare( userdataVersion, info.getVersion().getShortVersion() ) > 0) {
                faill7( "updater.update.impossible", userdataVersion, info.getVersion().getShortVersion(),
                        info.getVersion().getVersion() );   // downgrading is impossible
                versionChanged = true;
            } else {
                // versionChanged makes doDatabaseUpdate ask for a backup even if the database
                // itself reports no update.
                userdataNeedsUpdate = true;
                versionChanged = true;
                logl7( "updater.update.needed", info.getVersion().getShortVersion(), userdataVersion,
                        info.getVersion().getVersion() );
            }
        }

        try {
            // Each check that returns false ends the run through faill7's exception; the default
            // implementations below always return true.
            updateDatabaseConfigurationIfNeeded();
            boolean isDatabaseConnectionValid = isDatabaseConnectionValid();
            if( !isDatabaseConnectionValid ) {
                faill7( "updater.update.db.failed.connection" );
            }

            boolean checkCompatibleDb = checkCompatibleDatabase();
            if( !checkCompatibleDb ) {
                faill7( "updater.update.db.not.compatible" );
            }

            boolean checkBeingUsedDb = checkDatabaseBeingUsed();
            if( !checkBeingUsedDb ) {
                faill7( "updater.update.db.being.used" );
            }
        } catch( DatabaseManagementServiceException e ) {
            // Checked database errors are rethrown unchecked, so a failure here aborts startup
            // like the faill7 paths do.
            throw new RuntimeException( e );
        }

        try {
            // Cleanup runs before doDatabaseUpdate; both ask the service again whether the master
            // database needs an update, so both act on the same state.
            doDatabaseCleanup( info );
        } catch( DatabaseManagementServiceException e ) {
            throw new RuntimeException( e );
        }

        try {
            doDatabaseUpdate( versionChanged, userdataVersion, info );
        } catch( DatabaseManagementServiceException e ) {
            throw new RuntimeException( e );
        }

        if (userdataNeedsUpdate) {
            // No effect if doDatabaseUpdate already marked an update as in progress.
            ProductUpdateState.startUpdateStep();
            // getClass() is the runtime subclass, so steps are looked up in the subclass's
            // package, not necessarily this one.
            String targetPackage = this.getClass().getPackage().getName();
            Set<Class<?>> classes = null;
            try {
                classes = ClassUtils.getClasses(targetPackage, false, new ClassFilter[]{ new ClassFilter() {
                    @Override
                    public Boolean isValidClass( Class clazz ) {
                        // Only classes that carry UpdateStepDefinition and implement UpdateStep
                        // are kept, so the casts in doUpdate and in the sort succeed.
                        return clazz.getAnnotation( UpdateStepDefinition.class ) != null &&
                                UpdateStep.class.isAssignableFrom( clazz );
                    }
                } });
            } catch (Exception e) {
                e.printStackTrace();
                faill7("updater.update.unknown.fail", Utils.getDescription(e));
                return;

            }

            logl7( "updater.update.found.updates", classes.size() );

            List<Class> updates = new ArrayList<Class>( classes );

            // Ascending by starting version, so a chain of steps can be followed in a single pass
            // over the list.
            updates.sort( ( o1, o2 ) -> {
                final UpdateStepDefinition def1 = (UpdateStepDefinition) o1.getAnnotation( UpdateStepDefinition.class );
                final UpdateStepDefinition def2 = (UpdateStepDefinition) o2.getAnnotation( UpdateStepDefinition.class );
                return VersionComparator.compare( def1.from(), def2.from() );
            } );

            for (Class c : updates) {
                try {
                    UpdateStepDefinition def = (UpdateStepDefinition) c.getAnnotation( UpdateStepDefinition.class );
                    // Only a step that starts at the current version runs, and it then moves the
                    // version to its target. For example, from 1.0 with steps 1.0→1.1, 1.1→1.2 and
                    // 1.3→1.4, the first two run and the version ends at 1.2. Among steps with the
                    // same starting version, only the first in the list can run.
                    if (VersionComparator.compare( userdataVersion, def.from() ) == 0) {
                        doUpdate( userdataVersion, info.getVersion().getBuild(), c, def );
                        userdataVersion = def.to();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    // faill7 throws from inside the catch, so a failing step ends the run; later
                    // steps, finishUpdateStep and the final version write do not happen.
                    faill7("updater.update.unknown.fail", Utils.getDescription(t));
                }
            }
            logl7( "updater.update.done", userdataVersion );
            setProductUpdated( true, initialUserdataVersion );

            ProductUpdateState.finishUpdateStep();
        }

        // Runs whether or not steps ran, replacing the per-step value with the full current
        // version.
        writeCurrentVersionToUserdata( info );
    }

    protected abstract void updateDatabaseConfigurationIfNeeded();
    protected abstract boolean isMasterTenant(String tenantUuid);
    protected abstract UpdaterInitialInfo getInitialInfo();

    /**
     * Looks up the localized message for the key and parameters, logs it as an error and throws
     * it, so it never returns normally.
     */
    protected void faill7(String s, Object... params) {
        String errorMessage = LangPlatformComponents.get(s, params);
        log.error(errorMessage);
        throw new RuntimeException(errorMessage);
    }

    private void doUpdate(String userdataVersion, String currentBuild, Class c, UpdateStepDefinition def) throws IOException, IllegalAccessException, InstantiationException {
        logl7( "updater.update.about.to.run", def.from(), def.to(), def.description() );
        UpdateStep step = (UpdateStep) c.newInstance();
        step.doUpdate( databaseManagementService );
        FileUtils.writeStringToFile( new File( FILE_USERDATA_VERSION ), def.to() + "." + currentBuild, StandardCharsets.UTF_8 );
    }

    /**
     * An IOException is only printed, so a failed write does not stop startup.
     */
    private void writeCurrentVersionToUserdata( UpdaterInitialInfo updaterInitialInfo ) {
        try {
            FileUtils.writeStringToFile( new File( FILE_USERDATA_VERSION ), updaterInitialInfo.getVersion().getVersion(), StandardCharsets.UTF_8 );
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only when the master database needs an update and is embedded. The master database is
     * cleaned first, then, in multitenancy mode, each non-master tenant directory under
     * userdata/tenants. An error while listing the directories is printed and ignored.
     */
    private void doDatabaseCleanup( UpdaterInitialInfo info ) throws DatabaseManagementServiceException {
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor( info.getMasterTenantUuid(), true );
        UpdateCheckResponse checkResponse = databaseManagementService.doesRequireUpdate( info.getVersion().getBuild(), dc );

        if( checkResponse.getState() == UpdateCheckResponse.VERSION_FILE_STATE.UPDATE_REQUIRED ) {
            if( dc.isEmbedded() ) {
                cleanupDatabase( info.getMasterTenantUuid() );

                if( !info.isMultitenancyModeEnabled() ) {
                    return;
                }

                File tenantsDir = new File( "userdata/tenants" );
                if( !tenantsDir.exists() ) {
                    return;
                }
                try (DirectoryStream<Path> dirs = Files.newDirectoryStream( tenantsDir.toPath() )) {
                    for( Path dir : dirs ) {
                        String tenantUuid = dir.getFileName().toString();
                        if( isMasterTenant( tenantUuid ) ) {
                            continue;
                        }
                        cleanupDatabase( tenantUuid );
                    }
                } catch( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void doDatabaseUpdate( boolean userdataVersionChanged, String userdataVersion, UpdaterInitialInfo info ) throws DatabaseManagementServiceException {
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor( info.getMasterTenantUuid(), true );
        UpdateCheckResponse checkResponse = databaseManagementService.doesRequireUpdate( info.getVersion().getBuild(), dc );
        // If the service reports no current database version, the userdata version is used for the
        // backup.
        String currentDbVersion = checkResponse.getCurrentVersion() == null ? userdataVersion : checkResponse.getCurrentVersion();
        // A backup is requested when either the user data or the master database is out of date.
        boolean backupRequired = userdataVersionChanged || checkResponse.getState() == UpdateCheckResponse.VERSION_FILE_STATE.UPDATE_REQUIRED;

        // finishUpdateStep at the end runs even when no start was marked here; starting is skipped
        // if already in progress.
        if( checkResponse.getState() == UpdateCheckResponse.VERSION_FILE_STATE.UPDATE_REQUIRED ) {
            ProductUpdateState.startUpdateStep();
        }

        backupDatabaseIfNeeded( backupRequired, currentDbVersion, dc );
        // Only the master run tracks changesets; its hasUpdatedChangesets result then forces every
        // tenant to be updated.
        RunScriptsRequest request = new RunScriptsRequest()
                .setDc( dc )
                .setTrackUpdateChangesets( true )

                .setConfigPath( info.getDbConfigPath() )
                .setEmptyCheckQuery( info.getDbEmptyCheckQuery() )
                .setCurrentBuild( info.getVersion().getBuild() )
                .setInitialDbSchemaPath( info.getDbInitialSchemaPath() )
                .setChangelogDbSchemaPath( info.getDbChangelogSchemaPath() );

        RunScriptsResponse response = databaseManagementService.runLiquibaseScripts( request );
        // Called after the master scripts and before any tenant is touched.
        saveProductConfiguration();

        if( info.isMultitenancyModeEnabled() ) {
            File tenantsDir = new File( "userdata/tenants" );
            if( !tenantsDir.exists() ) {
                // The update state is closed here because this path returns before the
                // finishUpdateStep at the end.
                ProductUpdateState.finishUpdateStep();
                return;
            }

            if( response.hasUpdatedChangesets() ) {
                logl7( "updater.update.db.changeset" );
            }

            try (DirectoryStream<Path> dirs = Files.newDirectoryStream( tenantsDir.toPath() )) {
                for( Path dir : dirs ) {
                    String tenantUuid = dir.getFileName().toString();
                    // The master database was already handled by the request above.
                    if (this.isMasterTenant(tenantUuid))
                        continue;

                    try {
                        DatabaseConfiguration tenantDc = databaseManagementService.getConfigurationFor(tenantUuid, false);

                        UpdateCheckResponse tenantCheckResponse = databaseManagementService.doesRequireUpdate( info.getVersion().getBuild(), tenantDc );

                        // A tenant is updated if the master run applied changesets or if the
                        // tenant itself reports an update as required.
                        boolean updateRequired = response.hasUpdatedChangesets() || tenantCheckResponse.getState() == UpdateCheckResponse.VERSION_FILE_STATE.UPDATE_REQUIRED;
                        String currentTenantDbVersion = tenantCheckResponse.getCurrentVersion() == null ? userdataVersion : tenantCheckResponse.getCurrentVersion();

                        if( updateRequired ) {
                            ProductUpdateState.startUpdateStep();
                        }

                        // The service is always called; the updateRequired flag tells it whether a
                        // backup is needed.
                        backupDatabaseIfNeeded( updateRequired, currentTenantDbVersion, tenantDc );

                        if( updateRequired ) {
                            RunScriptsRequest tenantRequest = new RunScriptsRequest()
                                    .setDc( tenantDc )
                                    .setTrackUpdateChangesets( false )

                                    .setConfigPath( info.getDbConfigPath() )
                                    .setEmptyCheckQuery( info.getDbEmptyCheckQuery() )
                                    .setCurrentBuild( info.getVersion().getBuild() )
                                    .setInitialDbSchemaPath( info.getDbInitialSchemaPath() )
                                    .setChangelogDbSchemaPath( info.getDbChangelogSchemaPath() );

                            databaseManagementService.runLiquibaseScripts( tenantRequest );
                        }
                    } catch (DatabaseManagementServiceException e) {
                        // a tenant that cannot be updated stops the start, as the master database does
                        throw e;
                    }
                }
            } catch( IOException e ) {
                // Wrapped so it reaches checkAndUpdate, which turns it into a RuntimeException.
                throw new DatabaseManagementServiceException( e );
            }
        }
        ProductUpdateState.finishUpdateStep();
    }

    /**
     * Always calls the service; the decision to back up rests on backupRequired and on the
     * service.
     */
    protected void backupDatabaseIfNeeded( boolean backupRequired, String dbVersion, DatabaseConfiguration dc )
            throws DatabaseManagementServiceException {
        BackupDatabaseRequest request = new BackupDatabaseRequest()
                .setBackupRequired( backupRequired )
                .setConfiguration( dc )
                .setDbVersion( dbVersion );
        databaseManagementService.runDatabaseBackupOnUpgrade( request );
    }

    /**
     * Like faill7 but logs and throws the given text without localization.
     */
    protected void fail( String s ) {
        log.error(s);
        throw new RuntimeException(s);
    }

    protected String getUserdataVersion() {
        byte[] result;
        File f = new File( FILE_USERDATA_VERSION );
        if (!f.exists()) {
            faill7( "updater.update.version.fail", f.getAbsolutePath() );
        }

        try {
            result = Utils.readFile( new FileInputStream( f ) );
            String versionString = new String( result ).trim();
            int dotCount = versionString.length() - versionString.replace( ".", "" ).length();
            if (dotCount == 3)
                versionString = versionString.substring( 0, versionString.lastIndexOf( "." ) );
            return versionString;
        } catch (Exception e) {
            e.printStackTrace();
            faill7("updater.update.unknown.fail", Utils.getDescription(e));
            return null;
        }
    }

    /**
     * Logs the localized message for the key at info level.
     */
    protected void logl7( String s, Object... params ) {
        log.info(LangPlatformComponents.get(s, params));
    }

    protected void log( String s ) {
        log.info(s);
    }

    /**
     * Override hook; returning false stops checkAndUpdate through faill7.
     */
    protected boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException {
        return true;
    }

    protected boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException {
        return true;
    }

    protected boolean checkCompatibleDatabase() throws DatabaseManagementServiceException {
        return true;
    }

    /**
     * Override hook, called after the master database scripts.
     */
    protected void saveProductConfiguration() throws DatabaseManagementServiceException {
        // do nothing
    }

    /**
     * Override hook, called for each embedded database that needs cleanup.
     */
    protected void cleanupDatabase( String tid ) throws DatabaseManagementServiceException {
        // do nothing
    }

    /**
     * Called only after user-data steps ran, with the version read before any step ran.
     */
    protected abstract void setProductUpdated( boolean updated, String initialUserdataVersion );

}
