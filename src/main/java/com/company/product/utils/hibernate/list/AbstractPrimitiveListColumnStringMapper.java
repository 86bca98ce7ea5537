/*
 * Base mapper that stores a list in one string column. Subclasses turn items into strings, which
 * are joined with semicolons on write, and turn each split part back into an item on read.
 */
package com.company.product.utils.hibernate.list;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jadira.usertype.spi.shared.AbstractStringColumnMapper;

public abstract class AbstractPrimitiveListColumnStringMapper<P> extends AbstractStringColumnMapper<List<P>> {

    private static final String DELIMITER = ";";

    protected abstract P convertItem(String part);

    protected abstract String[] toStringArrays(List<P> value);

    @Override
    public List<P> fromNonNullValue(String s) {
        // An empty column reads as null rather than as an empty list, which matches toNonNullValue
        // writing null for an empty list.
        if (s == null || s.isEmpty()) {
            return null;
        }

        // String.split drops trailing empty parts, so "a;;" reads back as [a].
        String[] parts = s.split(DELIMITER);
        return Arrays.stream(parts)
                .map(this::convertItem)
                .collect(Collectors.toList());
    }

    @Override
    public String toNonNullValue(List<P> value) {
        if (value == null || value.isEmpty()) {
            return null;
        }

        String[] parts = toStringArrays(value);
        return String.join(DELIMITER, parts);
    }
}
