package com.company.product.services.core.dao;

/**
 * Implemented by enums whose constants name the fields a client may filter and sort on.
 */
public interface BasicFilter {
    /**
     * The entity field, or null when the constant maps to no field.
     */
    String getField();

    /**
     * The field of the related entity reached through {@link #getField()}, or null.
     */
    String getSubField();

    /**
     * The typed value of the field from its string form.
     */
    Object castValue(String raw) throws NoSuchFieldException;
}
