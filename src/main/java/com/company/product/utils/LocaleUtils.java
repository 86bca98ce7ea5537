package com.company.product.utils;

public class LocaleUtils {

    /**
     * Timestamp with milliseconds and zone offset.
     */
    public static String getTimestampFormat9() {
        // Joda pattern; "Z" prints the offset without a colon, as +0100.
        return "yyyy-MM-dd HH:mm:ss.SSS Z";
    }
}
