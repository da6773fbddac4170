/*
 * Declares the single action an update step performs when given the database service; it may throw
 * IOException.
 */
package com.company.product.updater;

import com.company.product.updater.database.DatabaseManagementService;

import java.io.IOException;

/**
 * One userdata update step, found by its {@link com.company.product.updater.annotations.UpdateStepDefinition}.
 */
public interface UpdateStep {

    void doUpdate(DatabaseManagementService databaseManagementService) throws IOException;
}
