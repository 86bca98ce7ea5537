/*
 * Reads, changes and rereads a properties file through UserdataSettingsServiceImpl. The file
 * starts absent under a fresh temporary directory, so first reads come from the service's
 * defaults. A second instance on the same path must see the additions and the removal, which shows
 * every change is written to the file. Typed getters and their defaults are checked on the
 * reloaded instance.
 */
package com.company.product.services.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserdataSettingsServiceImplTest {

    @Test
    void settingsAreReadAddedRemovedAndKeptInTheFile(@TempDir File dir) throws Exception {
        String path = new File(dir, "userdata/settings.properties").getPath();
        UserdataSettingsServiceImpl settings = new UserdataSettingsServiceImpl(path);
        // No file exists yet at this path, so 8443 and the H2 driver class are values the service
        // itself supplies.
        assertEquals("8443", settings.getValue("webui.port"));
        assertEquals("org.h2.Driver", settings.getValue("database.driverclass"));

        settings.addSetting("webui.port", "9443");
        settings.addSetting("feature.on", "true");
        settings.removeSettings("database.pass");

        // A separate instance shares nothing in memory with the first, so these reads only succeed
        // if addSetting and removeSettings wrote the file.
        UserdataSettingsServiceImpl reloaded = new UserdataSettingsServiceImpl(path);
        assertEquals(9443, reloaded.getIntegerValue("webui.port"));
        assertEquals(9443L, reloaded.getLongValue("webui.port"));
        assertEquals(Boolean.TRUE, reloaded.getBooleanValue("feature.on", false));
        // getValues keeps the order of the keys asked for and gives null for the removed one.
        assertEquals(Arrays.asList("9443", null), reloaded.getValues("webui.port", "database.pass"));
        assertNull(reloaded.getValue("database.pass"));
        // A missing key falls back to the given default: 7, or false for the boolean getter.
        assertEquals(7, reloaded.getIntegerValue("missing", 7));
        assertFalse(reloaded.getBooleanValue("missing", false));
    }
}
