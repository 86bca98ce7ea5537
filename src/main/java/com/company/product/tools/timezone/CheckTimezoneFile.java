/*
 * Compares two JSON timezone lists in the working directory with the zones the running JVM knows,
 * and prints each zone whose name or raw offset differs. main builds the JVM list with
 * collectCurrentDefinitions. It reads timezones.json for values and offsets and
 * timezones_en_US.json for display names, joins the two files on id and joins against the JVM list
 * on zone value, then prints the JVM entry for each difference.
 */
package com.company.product.tools.timezone;

import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class CheckTimezoneFile {

    /**
     * Milliseconds per minute; dividing a raw offset in milliseconds by it gives whole minutes.
     */
    public static final int TO_MINUTES = 60000;
    private static String TIMEZONES_WITH_VALUE_PATH = "timezones.json";
    private static String TIMEZONES_WITH_NAME_PATH = "timezones_en_US.json";

    public static void main(String[] args) throws FileNotFoundException {

        Gson gson = SerializationUtils.getSharedGsonInstance();
        List<CheckTimezoneDefinition> latest = collectCurrentDefinitions();
        System.out.println("Known zones: ");
        latest.forEach(tz -> System.out.println(tz.toString()));

        List<CheckTimezoneDefinition> currentList = gson.fromJson(new FileReader(TIMEZONES_WITH_VALUE_PATH),
                new TypeToken<List<CheckTimezoneDefinition>>() {
                }.getType());

        List<CheckTimezoneDefinition> currentNameList = gson.fromJson(new FileReader(TIMEZONES_WITH_NAME_PATH),
                new TypeToken<List<CheckTimezoneDefinition>>() {
                }.getType());

        // Collectors.toMap throws IllegalStateException on a duplicate key, so each id may appear
        // only once in the name file.
        Map<Integer, CheckTimezoneDefinition> currentNameMap = currentNameList.stream()
                .collect(Collectors.toMap(CheckTimezoneDefinition::getId, it -> it));
        Map<String, CheckTimezoneDefinition> latestMap = latest.stream()
                .collect(Collectors.toMap(CheckTimezoneDefinition::getValue, it -> it));

        for (CheckTimezoneDefinition currentTz : currentList) {
            String id = currentTz.getValue();
            CheckTimezoneDefinition latestTz = latestMap.get(id);
            // A zone in the file that the JVM does not list is reported and skipped.
            if (latestTz == null) {
                System.out.println("Cannot find: " + id);
                continue;
            }
            boolean different = false;
            CheckTimezoneDefinition currentNameTz = currentNameMap.get(currentTz.getId());
            if (!(currentNameTz.getName().equals(latestTz.getName()))) {
                System.out.println("Different name: " + id);
                different = true;
            }
            // Offsets are compared as strings, so the file must use the same 0.0000 format that
            // collectCurrentDefinitions produces.
            if (!currentTz.getRawOffset().equals(latestTz.getRawOffset())) {
                System.out.println("Different raw offset: " + id);
                different = true;
            }
            if (different) {
                System.out.println(latestTz.toString());
            }
        }

        System.out.println("= Check complete =");
    }

    public static List<CheckTimezoneDefinition> collectCurrentDefinitions() {
        String[] ids = TimeZone.getAvailableIDs();
        String prevId = "";
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // US symbols and a fixed '.' keep offsets like "5.5000" the same whatever the default locale.
        symbols.setDecimalSeparator('.');
        NumberFormat signedHourFormatter = new DecimalFormat("+00;-00", symbols);
        NumberFormat minuteFormatter = new DecimalFormat("00", symbols);
        NumberFormat offsetFormatter = new DecimalFormat("0.0000", symbols);
        List<CheckTimezoneDefinition> definitions = new ArrayList<>();
        for (String id : ids) {
            // Integer division drops seconds, e.g. a raw offset of 19800000 ms gives 330 minutes.
            int offMin = TimeZone.getTimeZone(id).getRawOffset() / TO_MINUTES;
            // English names, as in the name file, whatever the default locale
            String name = TimeZone.getTimeZone(id).getDisplayName(Locale.US);

            if (!prevId.equals(id)) {

                // For 330 minutes, 330/60 = 5 formats as +05, 330 % 60 = 30 formats as 30, and the
                // offset 5.5 formats as 5.5000, giving (UTC+05:30, id) name. For -210 minutes, -3
                // formats as -03 and abs(-210 % 60) gives 30.
                definitions.add(new CheckTimezoneDefinition().setValue(id).setName(MessageFormat
                        .format("(UTC{0}:{1}, {2}) {3}", signedHourFormatter.format(offMin / 60),
                                minuteFormatter.format(Math.abs(offMin % 60)), id, name))
                        .setRawOffset(offsetFormatter.format(offMin / 60.0)).setUse(true));
            }
        }
        return definitions;
    }
}
