/*
 * A test update step from data version 0.9.0 to 0.9.5 that leaves the database alone and appends
 * its class name as a line to steps.log in the working directory, so a test can read which steps
 * ran and in what order.
 */
package com.company.product.updater;

import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * An update step of the tests: notes its run in steps.log.
 */
@UpdateStepDefinition(from = "0.9.0", to = "0.9.5", description = "first test step")
public class Step090To095 extends AbstractUpdateStep {
    @Override
    public void doUpdate(DatabaseManagementService databaseManagementService) {
        note(getClass().getSimpleName());
    }

    /**
     * Appends the name and a newline, creating the file when it is absent; the IOException is
     * rethrown unchecked because doUpdate declares no checked exceptions.
     */
    static void note(String name) {
        try {
            FileUtils.writeStringToFile(new File("steps.log"), name + "\n", StandardCharsets.UTF_8, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
