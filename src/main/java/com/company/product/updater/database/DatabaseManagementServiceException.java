/*
 * Wraps the cause of a failed database management operation.
 */
package com.company.product.updater.database;

public class DatabaseManagementServiceException extends Exception {

    public DatabaseManagementServiceException(Throwable cause) {
        super(cause);
    }
}
