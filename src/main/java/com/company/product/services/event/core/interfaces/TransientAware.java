/*
 * Declares two transient-flag setters returning BasicEvent and a boxed getter.
 */
package com.company.product.services.event.core.interfaces;

public interface TransientAware {

    BasicEvent setTransient(boolean val);

    BasicEvent makeTransient();

    Boolean getTransient();
}
