/*
 * Holds the two parts of the version and joins them. load reads the version and build keys from
 * the class-path resource into a new instance, and getVersion appends the build to the short
 * version.
 */
package com.company.product.services.settings.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The product's version, read from version.properties on the class path: "major.minor.patch" and a build number.
 */
public class BaseProductVersion {
    private static final String VERSION_RESOURCE = "version.properties";

    private final String shortVersion;
    private final String build;

    public BaseProductVersion(String shortVersion, String build) {
        this.shortVersion = shortVersion;
        this.build = build;
    }

    public static BaseProductVersion load() {
        Properties properties = new Properties();
        try (InputStream in = BaseProductVersion.class.getClassLoader().getResourceAsStream(VERSION_RESOURCE)) {
            properties.load(in);
        } catch (IOException e) {
            // An I/O failure while reading the resource becomes UncheckedIOException, so callers
            // need no checked handling.
            throw new UncheckedIOException(e);
        }
        // A key missing from the resource leaves that part null.
        return new BaseProductVersion(properties.getProperty("version"), properties.getProperty("build"));
    }

    /**
     * "1.0.0"
     */
    public String getShortVersion() {
        return shortVersion;
    }

    /**
     * "1.0.0.15": the short version and the build.
     */
    public String getVersion() {
        // With a null build the result ends in ".null", since string concatenation prints null.
        return shortVersion + "." + build;
    }

    public String getBuild() {
        return build;
    }
}
