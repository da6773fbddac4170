/*
 * Hooks into Liquibase's change-execution callbacks: after each changeset runs, it increments the
 * shared done counter and logs the changeset, its exec type, the master-or-tenant target and
 * progress against the planned count.
 */
package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.ProductUpdateState;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.database.Database;

import org.slf4j.Logger;

/**
 * Logs each changeset that Liquibase runs, for the master or a tenant database as
 * {@link DatabaseManagementService#CHANGESET_CONTEXT} tells, and counts it in {@link ProductUpdateState}.
 */
public class ChangeExecListenerImpl extends AbstractChangeExecListener {

    private static final Logger log = AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_MAIN);

    @Override
    public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
        // The count is taken before logging so the message already includes this changeset; for
        // example, the third run of five planned logs 3 and 5.
        final int done = ProductUpdateState.addDoneUpdate();
        log.info(LangPlatform.get("service.db.update.changeset.ran", changeSet.toString(false), String.valueOf(execType), target(),
                done, ProductUpdateState.getPlannedUpdateCount()));
    }

    private static String target() {
        final DatabaseChangeContext context = DatabaseManagementService.CHANGESET_CONTEXT.get();
        // If no context is set, the target is reported as master.
        return context != null && !context.isMasterTenant() ? "tenant" : "master";
    }
}
