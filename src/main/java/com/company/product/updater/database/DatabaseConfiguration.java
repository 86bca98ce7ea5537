package com.company.product.updater.database;

import com.ibm.icu.text.MessageFormat;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Wraps system run configurations parameters used to configure the database
 */
public class DatabaseConfiguration {

    /**
     * Tenant id; null for the master tenant.
     */
    private String tid;

    /**
     * Database jdbc connection url
     */
    private String url;

    /**
     * JDBC driver class
     */
    private String driverClass;

    /**
     * Database username
     */
    private String user;
    /**
     * Database password
     */
    private String password;
    /**
     * Database dialect
     */
    private String dialect;

    /**
     * In case the database is embedded, the path of the embedded db
     */
    private File databasePath;

    /**
     * Hide constructor
     */
    private DatabaseConfiguration() {
        // empty
    }

    /**
     * Groups are type, host, port, database name and query; the query after "?" may be absent, and
     * its group is then null.
     */
    private final static Pattern DATABASE_JDBC_URL_PATTERN = Pattern.compile("jdbc:(.+?)://(.+?):(\\d+?)/(.+?)(?:\\?(.+?))?$");

    /**
     * Create a database configuration.
     *
     * @param tid tenant id, master tenant id can be null
     * @param isMaster if it is master tenant
     * @param dbUrl which database jdbc url
     * @param dbPath database path for h2 database
     * @param driverClass which database driver
     * @param dialect which database dialect
     * @param user which database user name
     * @param password which user's password
     * @return database configuration
     */
    static DatabaseConfiguration create(String tid, boolean isMaster, String dbUrl, String dbPath, String driverClass, String dialect, String user, String password) {
        DatabaseConfiguration dc = new DatabaseConfiguration();
        dc.databasePath = toDatabaseFile(dbPath, isMaster, tid);
        // Only a non-master tenant on a server database gets its own database: for a PostgreSQL
        // driver the tenant id is folded into the database name of the configured url.
        if (!isMaster && dc.databasePath == null && tid != null && driverClass.contains("postgresql")) {
            dbUrl = buildTenantDbUrl(dbUrl, tid);
        }
        dc.tid = tid;

        // An embedded database points the url at the resolved file, through the _PATH_ placeholder
        // if present, else by swapping the default userdata/db/product01 path.
        dc.url = dc.databasePath == null ? dbUrl :
                dbUrl.contains("_PATH_") ?
                        dbUrl.replace("_PATH_", dc.databasePath.getPath()) :
                        dbUrl.replace(FileUtils.getFile("userdata", "db", "product01").getPath(), dc.databasePath.getPath());
        // The H2 cache size is added only to embedded H2 urls, after the path is final.
        if (dc.databasePath != null && dc.url.startsWith("jdbc:h2:")) {
            dc.url = H2CacheSizeSettings.injectCacheSize(dc.url, isMaster);
        }
        dc.driverClass = driverClass;
        dc.user = user;
        dc.password = password;
        dc.dialect = dialect;
        return dc;
    }

    public static boolean isEmbedded(String tid, boolean isMaster, String dbPath) {
        File finalDbPath = toDatabaseFile(dbPath, isMaster, tid);
        return finalDbPath != null;
    }

    public String getServerName() {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(url);
        String host = null;
        if (m.find()) {
            host = m.group(2);
        }
        return isEmbedded() ? null : host;
    }

    public Integer getPort() {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(url);
        String port = null;
        if (m.find()) {
            port = m.group(3);
        }
        return isEmbedded() ? null : Integer.parseInt(port);
    }

    public String getDatabaseName() {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(url);
        String dbName = null;
        if (m.find()) {
            dbName = m.group(4);
        }
        return isEmbedded() ? null : dbName;
    }

    private static File toDatabaseFile(String dbPath, boolean isMaster, String tid) {
        File finalDbPath;
        // No path means a server database, and every getter keyed on isEmbedded follows from this.
        if (dbPath == null || dbPath.isEmpty()) {
            finalDbPath = null;
        } else {
            // A master tenant uses the given path; any other tenant ignores it and gets
            // userdata/tenants/<tid>/db/product01, so a null tid here throws.
            finalDbPath = isMaster ? new File(dbPath) : FileUtils.getFile("userdata", "tenants", tid, "db", "product01");
        }
        return finalDbPath;
    }

    public boolean isDatabaseExists() {
        if (databasePath == null) {
            // A server database is always reported as existing.
            return true;
        }
        File parentDir = databasePath.getParentFile();
        String fileNamePart = databasePath.getName();
        // H2 stores the database as several files that share the base name, such as ".h2.db" or
        // ".mv.db", so a prefix match counts as existing.
        String[] files = parentDir.list((dir, name) -> name.startsWith(fileNamePart));
        return files != null && files.length > 0;
    }

    public boolean isEmbedded() {
        return databasePath != null;
    }

    public File getH2DatabaseFile() {
        return new File(databasePath.getAbsolutePath() + ".h2.db");
    }

    public File getH2AlternativeDatabaseFile() {
        return new File(databasePath.getAbsolutePath() + ".mv.db");
    }

    public String getUrl() {
        return url;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDialect() {
        return dialect;
    }

    public String getDatabasePath() {
        return databasePath != null ? databasePath.getPath() : null;
    }

    public String getTid() {
        return tid;
    }

    public boolean isPostgresqlDatabase() {
        return driverClass.contains("postgresql");
    }

    @Override
    public String toString() {
        return "DatabaseConfiguration{" +
                "tid='" + tid + '\'' +
                ", url='" + url + '\'' +
                ", driverClass='" + driverClass + '\'' +
                ", user='" + user + '\'' +
                ", password='" + (password != null && !password.isEmpty() ? "[present]" : "[empty]") + '\'' +
                ", dialect='" + dialect + '\'' +
                ", databasePath=" + databasePath +
                '}';
    }


    private static String buildTenantDbUrl(String dbUrl, String tid) {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dbUrl);
        if (m.find()) {
            String type = m.group(1);
            String host = m.group(2);
            String port = m.group(3);
            String dbName = m.group(4);
            // Dashes in the tenant id become underscores, so tenant "a-b" on database "product"
            // gives "product_a_b".
            String dbTenantName = dbName + "_" + tid.replace("-", "_");
            String remain = m.group(5);
            // The port stays the matched string, so MessageFormat adds no digit grouping to it.
            return MessageFormat.format("jdbc:{0}://{1}:{2}/{3}", type, host, port, dbTenantName)
                    + (remain == null ? "" : "?" + remain);
        }
        // A url without a host and port does not match the pattern, so the tenant url becomes null.
        return null;
    }
}
