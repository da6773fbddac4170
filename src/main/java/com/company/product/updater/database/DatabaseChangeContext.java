/*
 * Holds whether a database change runs against the master tenant, a flag fixed at construction.
 */
package com.company.product.updater.database;

public class DatabaseChangeContext
{

    private final boolean isMasterTenant;

    public boolean isMasterTenant()
    {
        return isMasterTenant;
    }

    public DatabaseChangeContext(boolean isMasterTenant)
    {
        this.isMasterTenant = isMasterTenant;
    }
}
