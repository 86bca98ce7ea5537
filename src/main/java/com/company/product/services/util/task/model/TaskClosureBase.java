package com.company.product.services.util.task.model;

/**
 * Base interface (tag) for closures, executed by tasks. Can not be used without inheritance.
 */
public interface TaskClosureBase {
}
