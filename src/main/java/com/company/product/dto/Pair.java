/*
 * Read-only view of two values that may have different types.
 */
package com.company.product.dto;

public interface Pair<A, B> {
    A getOne();

    B getTwo();
}
