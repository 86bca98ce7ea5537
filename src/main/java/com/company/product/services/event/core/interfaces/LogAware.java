/*
 * Declares one boolean query: should the implementer be logged.
 */
package com.company.product.services.event.core.interfaces;

public interface LogAware {
    boolean shouldBeLogged();
}
