package com.company.product.utils.hibernate;

import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.updater.database.DatabaseConfiguration;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.stat.Statistics;

public class HibernateUtils {

    public static SessionFactory create(URL configurationFile, DatabaseConfiguration dc) {
        return create(configurationFile, dc.getDialect(), dc.getUrl(), dc.getUser(), dc.getPassword(), dc.getDriverClass());
    }

    /**
     * Explicit connection properties override whatever the XML file sets for the same keys,
     * because they are applied after configure().
     */
    public static SessionFactory create(URL configurationFile,
                                        String dialect,
                                        String url,
                                        String user,
                                        String password,
                                        String driverClass) throws RuntimeException {
        try {
            return new Configuration().configure(configurationFile).
                    setProperty("hibernate.dialect", dialect).
                    setProperty("hibernate.connection.driver_class", driverClass).
                    setProperty("hibernate.connection.url", url).
                    setProperty("hibernate.connection.username", user).
                    setProperty("hibernate.connection.password", password).
                    buildSessionFactory();
        } catch (Throwable ex) {
            // Log the exception.
            System.err.println("Initial SessionFactory creation failed. " + ex);
            // Any failure, including Errors from class loading, is rethrown unchecked so callers
            // need no checked handling.
            throw new RuntimeException(ex);
        }
    }

    static public void printStats(SessionFactory sf) {
        Statistics stats = sf.getStatistics();
        double queryCacheHitCount = stats.getQueryCacheHitCount();
        double queryCacheMissCount = stats.getQueryCacheMissCount();
        // With no query cache hits or misses this is 0/0, so the printed ratio is NaN.
        double queryCacheHitRatio =
                queryCacheHitCount / (queryCacheHitCount + queryCacheMissCount);

        System.out.println("Hibernate query hit ratio: " + queryCacheHitRatio);
    }

    /**
     * Closes each non-null statement in turn; a failure on one is printed and the rest are still
     * closed.
     */
    public static void closeResource(Statement... statements) {
        for (Statement s : statements) {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException sqlEx) {
                    sqlEx.printStackTrace();
                }
            }
        }
    }

    /**
     * The ResultSet from getGeneratedKeys is not closed here; it is released when the statement
     * closes.
     */
    public static List<String> getGeneratedKeys(Statement stmt) throws SQLException {
        ResultSet rs = stmt.getGeneratedKeys();
        List<String> result = new ArrayList<>(1);
        while (rs.next()) {
            result.add(rs.getString(1));
        }
        return result;
    }

    // Метод для передачи прокси объектов не по ссылке (прокси), а по значению
    @SuppressWarnings("unchecked")
    public static <T> T unwrapObject(final T object) {
        // Non-proxy objects, including null, are returned as they are.
        if (object instanceof HibernateProxy) {
            final HibernateProxy hibernateProxy = (HibernateProxy) object;
            final LazyInitializer lazyInitializer = hibernateProxy.getHibernateLazyInitializer();
            // getImplementation() initializes the proxy, so this needs an open session if the
            // proxy is not yet loaded.
            return (T) lazyInitializer.getImplementation();
        } else {
            return object;
        }
    }

    /**
     * @param session in hibernate
     * @return connection on underline db or null if connection cannot be obtained
     */
    public static Connection getConnection(final Session session) {
        // Returns null for session types that are not SessionImplementor.
        return session instanceof SessionImplementor ? ((SessionImplementor) session).connection() : null;
    }

    /**
     * @param databaseProductName database product name eg see {@link java.sql.DatabaseMetaData#getDatabaseProductName()}
     * @return true is database product with databaseProductName is H2 (production or test)
     */
    public static boolean isH2(String databaseProductName) {
        // Matching ignores case, and a null name is simply not H2.
        return databaseProductName != null && databaseProductName.equalsIgnoreCase("h2");
    }

    /**
     * @param databaseProductName database product name eg see {@link java.sql.DatabaseMetaData#getDatabaseProductName()}
     * @return true is database product with databaseProductName is Postgres (production or test)
     */
    public static boolean isPostgres(String databaseProductName) {
        return databaseProductName != null && databaseProductName.equalsIgnoreCase("postgresql");
    }

    /**
     * @param connection connection to underline db
     * @return true is database product of connection is H2 (production or test)
     * @throws SQLException connection failed
     */
    public static boolean isH2(Connection connection) throws SQLException {
        return isH2(connection.getMetaData().getDatabaseProductName());
    }

    /**
     * @param connection connection to underline db
     * @return true is database product of connection is Postgres (production or test)
     * @throws SQLException connection failed
     */
    public static boolean isPostgres(Connection connection) throws SQLException {
        return isPostgres(connection.getMetaData().getDatabaseProductName());
    }

    /**
     * Executes closure within session without H2 undo log - useful for huge batch insert/modification
     *
     * @param session opened hibernate session
     * @param closure code will be executed within session
     */
    public static void runWithoutH2UndoLog(Session session, ExecuteClosure closure) {
        try {
            // The undo log is switched off on the session's own connection, so only work done
            // through this session skips it.
            session.doWork(connection -> {
                boolean h2Database = isH2(connection);
                if (h2Database) {
                    try (PreparedStatement stmt = connection.prepareStatement("SET UNDO_LOG 0")) {
                        stmt.execute();
                    }
                }
            });
            closure.execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Runs in finally so the undo log is turned back on even when the closure throws.
            session.doWork(connection -> {
                boolean h2Database = isH2(connection);
                if (h2Database) {
                    try (PreparedStatement stmt = connection.prepareStatement("SET UNDO_LOG 1")) {
                        stmt.execute();
                    }
                }
            });
        }
    }
}
