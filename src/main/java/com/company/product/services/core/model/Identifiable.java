/*
 * Contract for objects with a numeric id and a name. The display name defaults to the name unless
 * an implementation overrides it.
 */
package com.company.product.services.core.model;

public interface Identifiable {
    String NAME_ATTRIBUTE = "name";
    String ID_ATTRIBUTE = "id";

    Long getId();

    String getName();

    default String getDisplayName() {
        return getName();
    }
}
