package com.company.product.updater;

import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

/**
 * The update step of the tests that follows {@link Step090To095}.
 */
@UpdateStepDefinition(from = "0.9.5", to = "1.0.0", description = "second test step")
public class Step095To100 extends AbstractUpdateStep {
    @Override
    public void doUpdate(DatabaseManagementService databaseManagementService) {
        // Hands its simple class name to Step090To095.note, so a test can see that this step ran
        // and in which order.
        Step090To095.note(getClass().getSimpleName());
    }
}
