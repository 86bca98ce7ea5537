/*
 * Work that returns a value and may throw any checked exception, usable as a lambda.
 */
package com.company.product.services.core.closure;

@FunctionalInterface
public interface ExecuteAndReturnClosure<T> {
    T execute() throws Exception;
}
