/*
 * Holds the server's fixed values: the default port, the certificate and key paths in two forms,
 * the database salt and the date-time type class.
 */
package com.company.product;

import com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong;

public final class PlatformConstants {
    public static final int DEFAULT_PORT = 8443;

    /**
     * Paths as written in tomcat/conf/server-*.xml, relative to catalina.base.
     */
    public static final String[] CERT_SERVER_RELATIVE = {"cert/server.crt"};
    public static final String[] CERT_SERVER_PRIVATE_RELATIVE = {"cert/server.key"};

    /**
     * The same files seen from the working directory.
     */
    public static final String[] CERT_SERVER = {"tomcat/" + CERT_SERVER_RELATIVE[0]};
    /**
     * Both this array and the one above prefix tomcat/ to the relative entry, so a change to a
     * relative path carries over; only index 0 is copied.
     */
    public static final String[] CERT_SERVER_PRIVATE = {"tomcat/" + CERT_SERVER_PRIVATE_RELATIVE[0]};
    /**
     * The keystore has only the working-directory form, with no entry relative to catalina.base.
     */
    public static final String[] CERT_KEYSTORE = {"tomcat/cert/.keystore"};

    public static final String DATABASE_ENCRYPTION_SALT = "product-db-salt";

    public static final Class<?> HIBERNATE_DATETIME_TYPE_CLASS = PersistentDateTimeAsMillisLong.class;

    /**
     * Private so the class, which holds only constants, cannot be instantiated.
     */
    private PlatformConstants() {
    }
}
