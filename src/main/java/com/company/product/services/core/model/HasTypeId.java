/*
 * Contract for objects that expose a numeric type id, a type name and a string value.
 */
package com.company.product.services.core.model;

public interface HasTypeId {
    Long getTypeUuid();

    String getTypeName();

    String getValue();
}
