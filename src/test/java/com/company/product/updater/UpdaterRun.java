package com.company.product.updater;

import com.company.product.services.settings.UserdataSettingsServiceImpl;

/**
 * The startup upgrade as Main runs it, for a test that starts it in a working folder of its own.
 */
public class UpdaterRun {
    public static void main(String[] args) {
        new ProductUpdater(new UserdataSettingsServiceImpl()).checkAndUpdate();
        System.out.println("STATE planned=" + ProductUpdateState.getPlannedUpdateCount()
                + " performed=" + ProductUpdateState.getPerformedUpdateCount() + " inProgress=" + ProductUpdateState.isUpdateInProgress());
    }
}
