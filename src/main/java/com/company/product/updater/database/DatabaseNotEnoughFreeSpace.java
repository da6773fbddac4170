/*
 * Both figures appear in the message; for example, usable 100 and needed 200 give "100 bytes
 * usable, 200 bytes needed".
 */
package com.company.product.updater.database;

/**
 * Thrown when the disk holds less usable space than a database operation needs.
 */
public class DatabaseNotEnoughFreeSpace extends Exception {

    public DatabaseNotEnoughFreeSpace(long usableSpace, long limit) {
        super("not enough free space: " + usableSpace + " bytes usable, " + limit + " bytes needed");
    }
}
