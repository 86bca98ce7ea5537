/*
 * Runs the updater's startup in a new JVM for each start, with a temporary working folder, and
 * checks its output, exit code and the files under userdata. The tests cover database creation, a
 * start with nothing to do, an update through two test steps, refusal of a newer version, tenant
 * databases, the H2 cache size taken from the settings table and an unreachable database. start
 * returns the merged output with an 'EXIT <code>' line appended, and write and read use paths
 * relative to the temporary folder. Each test writes userdata/version before its first start.
 */
package com.company.product.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestProgram;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The startup upgrade run in a fresh working folder, one JVM per start as the program does.
 */
class StartupUpgradeTest {
    @TempDir
    File dir;

    /**
     * Launches UpdaterRun with this JVM's class path and the given arguments, sending stdout and
     * stderr to out.txt, and fails if the process has not ended within 120 s.
     */
    private String start(String... args) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        File out = new File(dir, "out.txt");
        List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"), UpdaterRun.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command)
                .directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        return FileUtils.readFileToString(out, StandardCharsets.UTF_8) + "\nEXIT " + process.exitValue();
    }

    private String read(String path) throws Exception {
        // Trimmed, so a trailing newline in a version file does not matter.
        return FileUtils.readFileToString(new File(dir, path), StandardCharsets.UTF_8).trim();
    }

    private void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(dir, path), text, StandardCharsets.UTF_8);
    }

    @Test
    void createsTheDatabaseThenFindsNothingToDoThenUpdatesAnOlderInstallation() throws Exception {
        write("userdata/version", "1.0.0.1");

        // First start: no database exists yet, so creating it is one planned and performed step
        // and marks the database with version 1, while the data version stays as written.
        String first = start();
        assertTrue(first.contains("EXIT 0"), first);
        assertTrue(new File(dir, "userdata/db/product01.h2.db").isFile());
        assertEquals("1", read("userdata/db/version"));
        assertEquals("1.0.0.1", read("userdata/version"));
        assertTrue(first.contains("STATE planned=1 performed=1"), first);

        String second = start();
        assertTrue(second.contains("No update needed"), second);
        assertTrue(second.contains("STATE planned=0 performed=0"), second);
        // No step ran, so nothing wrote steps.log.
        assertFalse(new File(dir, "steps.log").exists());

        write("userdata/version", "0.9.0.1");
        String third = start();
        assertTrue(third.contains("The product was updated from data version 0.9.0."), third);
        assertEquals("Step090To095\nStep095To100", read("steps.log"));
        assertEquals("1.0.0.1", read("userdata/version"));
        // A backup is made before updating, either zipped or not.
        assertTrue(new File(dir, "userdata/db/product01.h2.db.autobackup.1.zip").isFile()
                || new File(dir, "userdata/db/product01.h2.db.autobackup.1").isFile(), String.join(",", new File(dir, "userdata/db").list()));

        write("userdata/version", "2.0.0.1");
        String newer = start();
        assertTrue(newer.contains("downgrading is impossible"), newer);
        // A data version newer than the program stops the start with a non-zero exit.
        assertFalse(newer.contains("EXIT 0"));
    }

    /**
     * Writes settings.properties as the defaults from the source tree with one piece of text
     * replaced.
     */
    private void settings(String from, String to) throws Exception {
        write("userdata/settings.properties", FileUtils.readFileToString(
                new File(System.getProperty("basedir", "../.."), "src/main/resources/settings-defaults.properties"), StandardCharsets.UTF_8)
                .replace(from, to));
    }

    @Test
    void tenantDatabasesAreUpdatedWhenMultitenancyIsOn() throws Exception {
        write("userdata/version", "1.0.0.1");
        settings("multitenancy.enabled=false", "multitenancy.enabled=true");
        start();
        // Setting the master database version back to 0 makes it due for an update on the next
        // start.
        write("userdata/db/version", "0");
        String withoutTenants = start();
        // With no tenant folders, only the master database is planned.
        assertTrue(withoutTenants.contains("STATE planned=1 performed=1 inProgress=false"), withoutTenants);
        write("userdata/tenants/t7/db/version", "0");

        String out = start();

        assertTrue(out.contains("EXIT 0"), out);
        // The tenant's database is created in its own folder and set to version 1.
        assertTrue(new File(dir, "userdata/tenants/t7/db/product01.h2.db").isFile());
        assertEquals("1", read("userdata/tenants/t7/db/version"));

        // t8 gets a folder where its database file belongs, so its update fails.
        write("userdata/tenants/t8/db/product01.h2.db/not-a-database", "");
        write("userdata/tenants/t8/db/version", "0");
        write("userdata/version", "0.9.0.1");
        String broken = start();
        assertFalse(broken.contains("EXIT 0"), broken);
        // After the failure the data version stays at 0.9.0.1.
        assertEquals("0.9.0.1", read("userdata/version"));
    }

    @Test
    void theProgramsSessionHasTheH2CacheSizeOverride() throws Exception {
        write("userdata/version", "1.0.0.1");
        // With the 'context' argument the run prints the session's CACHE setting, which by default
        // is not 65536.
        String first = start("context");
        assertTrue(first.contains("CACHE ") && !first.contains("CACHE 65536"), first);
        // Opens the database that the first start created, with the same URL options as the
        // default settings.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + new File(dir, "userdata/db/product01")
                + ";MV_STORE=FALSE;MVCC=TRUE", "sa", "")) {
            connection.createStatement().execute("INSERT INTO SETTINGS (NAME, VALUE) VALUES "
                    + "('system.database.h2.master.cache.size.megabyte', '64')");
        }

        String second = start("context");

        // The stored 64 megabytes appear as 64 × 1024 = 65536.
        assertTrue(second.contains("CACHE 65536"), second);
        // No connection leak is reported while the setting is read.
        assertFalse(second.contains("Connection leak"), second);
    }

    @Test
    void aDatabaseThatRefusesTheConnectionStopsTheStart() throws Exception {
        write("userdata/version", "1.0.0.1");
        settings("database.url=jdbc:h2:./userdata/db/product01;MV_STORE=FALSE;MVCC=TRUE",
                "database.url=jdbc:postgresql://127.0.0.1:" + TestProgram.freePort() + "/db?ssl=false\n"
                        + "database.driverclass=org.postgresql.Driver\ndatabase.path=");

        String out = start();

        assertTrue(out.contains("Cannot connect to the database."), out);
        assertFalse(out.contains("EXIT 0"), out);
    }
}
