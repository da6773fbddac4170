package com.company.product.updater.database;

/**
 * Thrown when the disk holds less usable space than a database operation needs.
 */
public class DatabaseNotEnoughFreeSpace extends Exception {

    private final long usableSpace;
    private final long limit;

    public DatabaseNotEnoughFreeSpace(long usableSpace, long limit) {
        super("not enough free space: " + usableSpace + " bytes usable, " + limit + " bytes needed");
        this.usableSpace = usableSpace;
        this.limit = limit;
    }

    public long getUsableSpace() {
        return usableSpace;
    }

    public long getLimit() {
        return limit;
    }
}
