/*
 * Checked exception that reports the free database space and the required limit as two plain
 * longs.
 */
package com.company.product.updater.database;

public class DatabaseNotEnoughFreeSpace extends Exception {
    private long free;
    private long limit;

    public DatabaseNotEnoughFreeSpace(long free, long limit) {
        this.free = free;
        this.limit = limit;
    }

    public long getFree() {
        return free;
    }

    public long getLimit() {
        return limit;
    }
}
