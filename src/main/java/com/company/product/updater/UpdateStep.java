/*
 * Defines one upgrade step that runs with the database service.
 */
package com.company.product.updater;

import com.company.product.updater.database.DatabaseManagementService;

public interface UpdateStep {

    void doUpdate(DatabaseManagementService databaseManagementService);

}
