package com.company.product.utils.hibernate;

@SuppressWarnings("Duplicates")
public class DaoUtils {

    /**
     * Методы для чтения значений из строки результата row-sql запроса.
     * od - object[] row. x - номер объекта в строке (например [123, 'a', 'b'] -> 1 вернет a)
     */

    public static String asString(Object od, int x) {
        // A null column value stays null instead of becoming the text "null".
        Object o = ((Object[]) od)[x];
        return o == null ? null : String.valueOf(o);
    }

    public static Long asLong(Object od, int x) {
        Object o = ((Object[]) od)[x];
        // The value goes through its string form, so a BigDecimal or Integer column parses the
        // same way; a fractional or non-numeric value throws NumberFormatException.
        return o == null ? null : Long.valueOf(String.valueOf(o));
    }

    public static Integer asInt(Object od, int x) {
        Object o = ((Object[]) od)[x];
        return o == null ? null : Integer.valueOf(String.valueOf(o));
    }
}
