/*
 * Contract for objects identified by a string UUID.
 */
package com.company.product.services.core.model;

public interface IdentifiableUuid {
    String getUuid();
}
