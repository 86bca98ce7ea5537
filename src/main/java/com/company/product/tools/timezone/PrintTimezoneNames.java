/*
 * Prints each zone id the JVM lists next to its raw offset, e.g. 5.5 for a +05:30 zone, with ids
 * padded or cut to 40 characters so the offsets form a column.
 */
package com.company.product.tools.timezone;

import java.util.TimeZone;

public class PrintTimezoneNames {

    public static void main(String[] args) {
        String[] ids = TimeZone.getAvailableIDs();
        StringBuilder sb = new StringBuilder(200);

        sb.append(String.format("%-40.40s", "Timezone ID")).append("Raw offset (milliseconds)").append("\r\n\r\n");
        for (String id : ids) {
            // zone id followed by its raw offset in hours
            sb.append(String.format("%-40.40s", id)).append(TimeZone.getTimeZone(id).getRawOffset() / 3600_000.0)
                    .append("\r\n");
        }

        System.out.println(sb);
    }
}
