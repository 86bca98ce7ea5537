/*
 * A Liquibase listener that turns each completed changeset into one tick of the update counter
 * held in ProductUpdateState, so upgrade progress can be measured in changesets. Only the
 * changeset-level ran callback acts. The change-level callbacks, rollbacks, failures and
 * precondition events are all empty, so a changeset that fails or rolls back adds nothing to the
 * count.
 */
package com.company.product.updater.database;

import com.company.product.updater.ProductUpdateState;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.database.Database;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.precondition.core.PreconditionContainer;

/**
 * Counts each changeset Liquibase has run into the update progress.
 */
public class ChangeExecListenerImpl implements ChangeExecListener {

    @Override
    public void willRun(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.RunStatus runStatus) {
    }

    @Override
    public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
        // The ExecType is not checked, so every changeset-level ran callback counts once, whatever
        // ExecType Liquibase reports with it. A changeset holding five changes still adds one.
        ProductUpdateState.incPerformedUpdateCount();
    }

    @Override
    public void willRollback(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
    }

    @Override
    public void rolledBack(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
    }

    @Override
    public void preconditionFailed(PreconditionFailedException error, PreconditionContainer.FailOption onFail) {
    }

    @Override
    public void preconditionErrored(PreconditionErrorException error, PreconditionContainer.ErrorOption onError) {
    }

    @Override
    public void willRun(Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
    }

    /**
     * Individual changes inside a changeset are not counted, which keeps the progress unit at one
     * per changeset.
     */
    @Override
    public void ran(Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
    }

    @Override
    public void runFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception exception) {
    }

    @Override
    public void rollbackFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception exception) {
    }
}
