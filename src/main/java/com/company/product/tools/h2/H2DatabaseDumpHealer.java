/*
 * Removes duplicate INSERT rows from an H2 SQL dump in two passes over the same input file. The
 * first pass maps a key for each row to the last line seen for that key. The key is the table plus
 * the first value, or plus the second value as well when the first is not all digits. The second
 * pass copies the file to the output, keeping every other line and, for each key, only the line
 * that matches the stored one. Both passes must build keys the same way.
 */
package com.company.product.tools.h2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Удаляет дублированные строки из дампа данных базы H2
 */
public class H2DatabaseDumpHealer {

    public static final String H2_DUMP_INPUT_PATH = "E:/product01.h2.sql";
    public static final String H2_DUMP_OUTPUT_PATH = H2_DUMP_INPUT_PATH + ".out";
    public static final boolean USE_FIRST_DUPLICATE_AS_VALID_LINE = false;

    public static void main(String[] args) {

        // Later puts overwrite earlier ones, so each key ends up mapped to the last line of the
        // dump that carries it.
        Map<String, String> map = new HashMap<>(1_000_000);
        int count = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(H2_DUMP_INPUT_PATH), 1_048_576)) {
            String line;
            while ((line = br.readLine()) != null) {
                // Only INSERT lines whose table name starts with O and that contain a comma are
                // keyed. The comma check guarantees that extractRowId finds an end index.
                if (line.startsWith("INSERT INTO O")) {
                    String tableId = extractTableId(line);
                    if (isValidTable(tableId) && line.contains(",")) {
                        String id = extractRowId(line, line.indexOf("("));
                        String key = tableId + "_" + id;
                        // isNumeric accepts digits only, so quoted ids and negative ids such as -5
                        // take the compound-key path.
                        if (!StringUtils.isNumeric(id)) {
                            key = createCompoundKey(line, id, tableId);
                        }
                        map.put(key, line);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the first pass threw, this pass still runs with the keys collected so far. Keyed
        // lines whose key is absent are then dropped.
        try (
                BufferedReader br = new BufferedReader(new FileReader(H2_DUMP_INPUT_PATH));
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(H2_DUMP_OUTPUT_PATH)))
        ) {
            String line;
            while ((line = br.readLine()) != null) {
                boolean addLine = true;
                if (line.startsWith("INSERT INTO O")) {
                    String tableId = extractTableId(line);
                    if (isValidTable(tableId) && line.contains(",")) {
                        int valuesStart = line.indexOf("(");
                        String id = extractRowId(line, valuesStart);
                        String key = tableId + "_" + id;
                        if (!StringUtils.isNumeric(id)) {
                            key = createCompoundKey(line, id, tableId);
                        }
                        String validLine = map.get(key);
                        // Example: two rows with key OBJ_7243 and texts x, then y. The map holds
                        // y, so x is dropped and counted, and y is kept. Setting the entry to null
                        // afterwards makes any later copy of y drop too.
                        if (validLine == null || !validLine.equalsIgnoreCase(line)) {
                            addLine = false;
                            System.out.println("Duplicate line found. Current line/Valid line (null is ok): \n" + line + "\n" + validLine);
                            count++;
                        } else {
                            map.put(key, null);
                        }
                    }
                }
                if (addLine) {
                    out.println(line);
                }
            }
            System.out.println("Duplicate line count: " + count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String extractRowId(String line, int valuesStart) {
        // Takes the text between the opening parenthesis and the first comma: "VALUES(7243, 6000,
        // ..." gives "7243".
        return line.substring(1 + valuesStart, line.indexOf(","));
    }

    private static String extractTableId(String line) {
        // Adding 5 to the index of "INTO O" lands on the O, and the end stops before the space
        // ahead of VALUES. "INSERT INTO OBJ VALUES(" gives "OBJ".
        return line.substring(5 + line.indexOf("INTO O"), line.indexOf("VALUES") - 1);
    }

    /**
     * We expecting to get data like
     * INSERT INTO OBJ VALUES(7243, 6000, 'Any Person 7243', NULL, 'Any Person 7243', NULL, 'Any Person 7243', 2, NULL, NULL, 0, 54, 'ANY/PERSON_7243', NULL)
     *
     * @param line          Input row
     * @param id            first value of the row
     * @param tableId       table id
     * @return key built from the table id, the first and the second value of the row
     */
    private static String createCompoundKey(String line, String id, String tableId) {
        // Skips the parenthesis, the id and its comma, and begins at the following space. For
        // "VALUES('k1', 'v', 3)", the second value is " 'v'", and the key is "OPT_'k1'_ 'v'" for a
        // table OPT.
        int beginIndex = 2 + line.indexOf("(") + id.length();
        String secondValue = line.substring(beginIndex, line.indexOf(",", beginIndex));
        return tableId + "_" + id + "_" + secondValue;
    }

    private static boolean isValidTable(String tableId) {
        return true;
    }
}
