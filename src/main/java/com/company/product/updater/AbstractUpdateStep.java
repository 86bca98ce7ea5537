/*
 * Base UpdateStep whose doUpdate does nothing. log prints to standard output, prefixed with the
 * concrete class's simple name.
 */
package com.company.product.updater;

import com.company.product.updater.database.DatabaseManagementService;

public class AbstractUpdateStep implements UpdateStep {

    @Override
    public void doUpdate( DatabaseManagementService databaseManagementService ) {

    }

    protected void log( String text ) {
        System.out.println( getClass().getSimpleName() + ": " + text );
    }

}
