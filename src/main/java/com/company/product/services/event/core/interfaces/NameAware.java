/*
 * Declares a plain getter and setter pair for a string name.
 */
package com.company.product.services.event.core.interfaces;

public interface NameAware {

    void setName(String name);

    String getName();
}
