/*
 * Receives query results one at a time through process().
 */
package com.company.product.services.core.dao;

public interface IteratorCallback<T> {

    void process(T item);
}
