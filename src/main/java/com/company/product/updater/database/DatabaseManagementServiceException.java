/*
 * Checked exception that the database management service uses to wrap any failure from settings,
 * Hibernate, JDBC or Liquibase work.
 */
package com.company.product.updater.database;

public class DatabaseManagementServiceException extends Exception {
    public DatabaseManagementServiceException() {
    }

    public DatabaseManagementServiceException(Throwable cause) {
        super(cause);
    }

    public DatabaseManagementServiceException(String message) {
        super(message);
    }

    public DatabaseManagementServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passes suppression and stack-trace flags straight to the Exception constructor.
     */
    public DatabaseManagementServiceException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
