/*
 * Loads the settings once at construction and serves them from memory, and each change rewrites
 * the whole file. The constructor seeds a missing file from the class-path defaults before reading
 * it, so a first start leaves a file on disk. Reads and writes of the map go through synchronized
 * methods. The typed getters parse the text value and give null or the given default when the
 * value is missing or blank.
 */
package com.company.product.services.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings kept in a properties file under userdata/. A missing file is first written from the defaults on the class
 * path (settings-defaults.properties).
 */
public class UserdataSettingsServiceImpl implements UserdataSettingsService {
    public static final String DEFAULT_FILE = "userdata/settings.properties";
    private static final String DEFAULTS_RESOURCE = "settings-defaults.properties";

    private final File file;
    private final Properties settings = new Properties();

    public UserdataSettingsServiceImpl() {
        this(DEFAULT_FILE);
    }

    public UserdataSettingsServiceImpl(String path) {
        this.file = new File(path);
        try {
            // Only a missing file is seeded; an existing file is read as it is, with no defaults
            // added for keys it lacks.
            if (!file.exists()) {
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(DEFAULTS_RESOURCE)) {
                    settings.load(in);
                }
                store();
            }
            // After seeding, the file just written is read back into the same map, so both paths
            // end with the file's contents loaded.
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        } catch (IOException e) {
            // Wraps the checked IOException, so a failure to read or seed the file surfaces as
            // UncheckedIOException from the constructor.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized String getValue(String setting) {
        return settings.getProperty(setting);
    }

    @Override
    public synchronized List<String> getValues(String... setting) {
        // Values come back in the order of the keys, with null for each missing key; a repeated
        // key gives a repeated entry.
        List<String> values = new ArrayList<>(setting.length);
        for (String key : setting) {
            values.add(getValue(key));
        }
        return values;
    }

    @Override
    public Long getLongValue(String setting) {
        String value = getValue(setting);
        // Trims before parsing, so " 42 " gives 42; a non-numeric value throws
        // NumberFormatException.
        return value == null || value.isBlank() ? null : Long.valueOf(value.trim());
    }

    @Override
    public Integer getIntegerValue(String setting) {
        String value = getValue(setting);
        return value == null || value.isBlank() ? null : Integer.valueOf(value.trim());
    }

    @Override
    public Integer getIntegerValue(String setting, Integer defaultValue) {
        Integer value = getIntegerValue(setting);
        // Falls back only when the setting is missing or blank; an unparseable value still throws.
        return value == null ? defaultValue : value;
    }

    @Override
    public Boolean getBooleanValue(String setting, Boolean defaultValue) {
        String value = getValue(setting);
        // Boolean.valueOf gives true only for "true" in any letter case, so "yes" gives false, not
        // the default.
        return value == null || value.isBlank() ? defaultValue : Boolean.valueOf(value.trim());
    }

    @Override
    public synchronized void addSetting(String key, String value) throws IOException {
        settings.setProperty(key, value);
        // The map is changed before the file is written, so if store throws, the new value stays
        // in memory but not on disk.
        store();
    }

    @Override
    public synchronized void removeSettings(String... keys) throws IOException {
        for (String key : keys) {
            // Removing a key that is absent does nothing, and the file is still rewritten.
            settings.remove(key);
        }
        store();
    }

    private void store() throws IOException {
        // getAbsoluteFile gives a parent even for a bare file name, and mkdirs creates the
        // userdata folder when it is missing.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Rewrites the whole file; with a null comment, Properties writes only its timestamp
            // line above the entries.
            settings.store(out, null);
        }
    }
}
