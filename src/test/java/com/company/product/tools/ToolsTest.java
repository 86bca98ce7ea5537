/*
 * Runs command-line tools through their main methods and checks what they produce: a list of
 * timezone names, a comparison of timezone JSON files with the current definitions, a healer for
 * H2 SQL dumps and a JavaScript file compactor. captureOut collects standard output, so a test can
 * assert on it or simply keep it off the console. The timezone and dump tests write into the
 * process's working directory, while the compactor works inside a temporary folder.
 */
package com.company.product.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.tools.h2.H2DatabaseDumpHealer;
import com.company.product.tools.javascript.JavascriptCompactor;
import com.company.product.tools.timezone.CheckTimezoneDefinition;
import com.company.product.tools.timezone.CheckTimezoneFile;
import com.company.product.tools.timezone.PrintTimezoneNames;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each tool run through its main on input written for it; the tools read fixed names from the working directory.
 */
class ToolsTest {

    /**
     * Swaps System.out for a UTF-8 buffer while run runs and puts the original back in finally,
     * even if run throws; returns the captured text.
     */
    private static String captureOut(Runnable run) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void printTimezoneNamesListsEachZoneWithItsRawOffsetInHours() {
        String out = captureOut(() -> PrintTimezoneNames.main(new String[0]));

        // Names are padded or cut to 40 columns and followed by the raw offset in hours: +5:30
        // gives 5.5 and -5:00 gives -5.0; lines end with \r\n.
        assertTrue(out.contains(String.format("%-40.40s", "Asia/Kolkata") + "5.5\r\n"));
        assertTrue(out.contains(String.format("%-40.40s", "America/New_York") + "-5.0\r\n"));
    }

    @Test
    void checkTimezoneFileReportsAChangedNameAndAChangedOffset() throws Exception {
        // Starts from the definitions the tool itself collects as current, limited to three zones.
        List<CheckTimezoneDefinition> current = CheckTimezoneFile.collectCurrentDefinitions().stream()
                .filter(d -> Arrays.asList("Europe/Prague", "Asia/Kolkata", "UTC").contains(d.getValue()))
                .collect(Collectors.toList());
        for (int i = 0; i < current.size(); i++) {
            // Ids 0, 1 and 2 in list order.
            current.get(i).setId(i);
        }
        CheckTimezoneDefinition kolkata = current.stream().filter(d -> d.getValue().equals("Asia/Kolkata")).findFirst().get();
        // timezones.json gets a wrong Kolkata offset, 5.0000 instead of 5.5000, and otherwise
        // current values.
        kolkata.setRawOffset("5.0000");
        FileUtils.writeStringToFile(new File("timezones.json"), SerializationUtils.getSharedGsonInstance().toJson(current),
                StandardCharsets.UTF_8);
        // timezones_en_US.json gets the right offset back but a changed Prague name, so each file
        // differs from the current definitions in one way.
        kolkata.setRawOffset("5.5000");
        current.stream().filter(d -> d.getValue().equals("Europe/Prague")).findFirst().get().setName("(UTC+01:00) Prague");
        FileUtils.writeStringToFile(new File("timezones_en_US.json"), SerializationUtils.getSharedGsonInstance().toJson(current),
                StandardCharsets.UTF_8);

        Locale locale = Locale.getDefault();
        // The tool runs under the German default locale, whose decimal separator is a comma; the
        // previous default is restored in finally.
        Locale.setDefault(Locale.GERMANY);
        String out;
        try {
            out = captureOut(() -> {
                try {
                    CheckTimezoneFile.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } finally {
            Locale.setDefault(locale);
        }

        assertTrue(out.contains("Different name: Europe/Prague"));
        assertTrue(out.contains("Different raw offset: Asia/Kolkata"));
        assertFalse(out.contains("Different name: Asia/Kolkata"));
        // UTC matches in both files, so no line names it.
        assertFalse(out.contains(": UTC\n"));
        assertTrue(out.contains("= Check complete ="));
    }

    @Test
    void h2DumpHealerKeepsTheLastDuplicateRowAndEveryOtherLine() throws Exception {
        // The healer reads and writes the fixed paths of its constants.
        File dump = new File(H2DatabaseDumpHealer.H2_DUMP_INPUT_PATH);
        FileUtils.writeLines(dump, Arrays.asList(
                "CREATE TABLE OBJ(ID INT, OWNER INT, NAME VARCHAR);",
                "INSERT INTO OBJ VALUES(1, 10, 'first');",
                "INSERT INTO OBJ VALUES(2, 20, 'other');",
                "INSERT INTO OBJ VALUES(1, 10, 'second');",
                "INSERT INTO OBJ VALUES('k', 1, 'compound one');",
                "INSERT INTO OBJ VALUES('k', 2, 'compound two');",
                "INSERT INTO PLAIN VALUES(1, 1);",
                "INSERT INTO PLAIN VALUES(1, 1);"));

        captureOut(() -> H2DatabaseDumpHealer.main(new String[0]));

        // OBJ rows agreeing on their first two values, (1, 10), collapse to the last one,
        // 'second', at its own place. Rows that differ in the second value, 'k' with 1 and with 2,
        // both stay, and so do the identical PLAIN rows.
        assertEquals(Arrays.asList(
                "CREATE TABLE OBJ(ID INT, OWNER INT, NAME VARCHAR);",
                "INSERT INTO OBJ VALUES(2, 20, 'other');",
                "INSERT INTO OBJ VALUES(1, 10, 'second');",
                "INSERT INTO OBJ VALUES('k', 1, 'compound one');",
                "INSERT INTO OBJ VALUES('k', 2, 'compound two');",
                "INSERT INTO PLAIN VALUES(1, 1);",
                "INSERT INTO PLAIN VALUES(1, 1);"),
                Files.readAllLines(new File(H2DatabaseDumpHealer.H2_DUMP_OUTPUT_PATH).toPath()));
    }

    @Test
    void javascriptCompactorWritesEachFileAfterTheFilesItRequires(@TempDir File dir) throws Exception {
        FileUtils.writeStringToFile(new File(dir, "app/view/Alpha.js"),
                "Ext.define('App.view.Alpha', {\n    extend: 'App.view.Zulu',\n    requires: ['App.model.Item']\n});\n",
                StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "app/view/Zulu.js"), "Ext.define('App.view.Zulu', {});\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "app/model/Item.js"), "Ext.define('App.model.Item', {});\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "app/view/Ping.js"),
                "Ext.define('App.view.Ping', {\n    requires: ['App.view.Pong']\n});\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "app/view/Pong.js"),
                "Ext.define('App.view.Pong', {\n    extend: 'App.view.Ping'\n});\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "app/skipped/Old.js"), "Ext.define('App.skipped.Old', {});\n", StandardCharsets.UTF_8);

        captureOut(() -> {
            try {
                // Arguments: the source folder, the bracketed folder name to leave out, the class
                // name prefix and the output name; all.js is then read from inside the source
                // folder.
                JavascriptCompactor.main(new String[]{new File(dir, "app").getPath(), "[skipped]", "App", "all.js"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        String all = FileUtils.readFileToString(new File(dir, "app/all.js"), StandardCharsets.UTF_8);
        int zulu = all.indexOf("// File: view/Zulu.js");
        int item = all.indexOf("// File: model/Item.js");
        int alpha = all.indexOf("// File: view/Alpha.js");
        // Alpha extends Zulu and requires Item, so both headers come before Alpha's.
        assertTrue(zulu >= 0 && item >= 0 && zulu < alpha && item < alpha, all);
        // Alpha is written only once.
        assertEquals(alpha, all.lastIndexOf("// File: view/Alpha.js"));
        assertFalse(all.contains("Old.js"));
        // Ping requires Pong and Pong extends Ping; despite the cycle, Ping is written once and
        // Pong is written too.
        assertEquals(all.indexOf("// File: view/Ping.js"), all.lastIndexOf("// File: view/Ping.js"));
        assertTrue(all.contains("// File: view/Pong.js"));
    }
}
