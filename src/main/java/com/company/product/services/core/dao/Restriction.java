/*
 * A new Restriction has no order field and maxRows 0, so it neither sorts nor limits until desc
 * and max set them.
 */
package com.company.product.services.core.dao;

/**
 * Descending sort order and row limit of an attribute query. Setters return this for chaining, e.g.
 * Restriction.desc("added").max(1).
 */
public class Restriction {

    private String orderField;

    /**
     * 0 means no limit.
     */
    private int maxRows;

    public static Restriction desc(String field) {
        Restriction r = new Restriction();
        r.orderField = field;
        return r;
    }

    /**
     * The resolver treats 0 or any negative value as no limit.
     */
    public Restriction max(int maxRows) {
        this.maxRows = maxRows;
        return this;
    }

    public String getOrderField() {
        return orderField;
    }

    public int getMaxRows() {
        return maxRows;
    }
}
