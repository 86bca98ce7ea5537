/*
 * Work with no result that may throw any checked exception, usable as a lambda.
 */
package com.company.product.services.core.closure;

@FunctionalInterface
public interface ExecuteClosure {
    void execute() throws Exception;
}
