package com.company.product.updater.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Database change context wrapper with additional context info
 */
@AllArgsConstructor
@Getter
public class DatabaseChangeContext {

    /**
     * check if database change is for master tenant
     */
    private final boolean isMasterTenant;

}
