package com.company.product.utils.hibernate.restriction;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.LikeExpression;
import org.hibernate.criterion.MatchMode;

/**
 * LIKE criteria that match the value literally: its '%' and '_' are escaped, and only the match mode adds wildcards.
 */
public class CustomRestrictions {
    /**
     * The escape character is escaped in the value too, so a literal '!' still matches itself.
     */
    private static final char ESCAPE = '!';

    public static Criterion like(String propertyName, String value, MatchMode matchMode) {
        // The empty anonymous subclass is needed because LikeExpression's constructors are
        // protected.
        return new LikeExpression(propertyName, escape(value), matchMode, ESCAPE, false) {
        };
    }

    /**
     * Case-insensitive form of {@link #like}.
     */
    public static Criterion ilike(String propertyName, String value, MatchMode matchMode) {
        return new LikeExpression(propertyName, escape(value), matchMode, ESCAPE, true) {
        };
    }

    /**
     * For example "50%_off!" becomes "50!%!_off!!"; a null value throws NullPointerException, and
     * length + 4 is only a starting capacity.
     */
    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 4);
        for (char c : value.toCharArray()) {
            if (c == ESCAPE || c == '%' || c == '_') {
                escaped.append(ESCAPE);
            }
            escaped.append(c);
        }
        return escaped.toString();
    }
}
