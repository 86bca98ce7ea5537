/*
 * Converts mebibytes to bytes by multiplying by 1024 twice: 2 gives 2097152.
 */
package com.company.product.utils;

public class ConversionUtils {

    public static long toBytes(long mb) {
        return mb * 1024 * 1024;
    }

}
