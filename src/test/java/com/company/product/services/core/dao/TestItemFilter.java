/*
 * Maps client filter names to entity fields and converts raw string values to each field's type
 * through FilterUtils; NOTHING has neither a field nor a type.
 */
package com.company.product.services.core.dao;

/**
 * The names a client may filter and sort test items by.
 */
public enum TestItemFilter implements BasicFilter {
    NAME("name", String.class), CATEGORY("category", String.class), AMOUNT("amount", Long.class), NOTHING(null, null);

    private final String field;
    private final Class<?> type;

    TestItemFilter(String field, Class<?> type) {
        this.field = field;
        this.type = type;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    @Override
    public Object castValue(String raw) {
        return FilterUtils.getBasicFilterValue(raw, type);
    }
}
