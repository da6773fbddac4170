/*
 * Checked exception carrying only a message, e.g. getByUuid's count of matching items.
 */
package com.company.product.services.core.dao;

/**
 * Thrown when a lookup meant to find one item finds several.
 */
public class NonUniqueItemException extends Exception {

    public NonUniqueItemException(String message) {
        super(message);
    }
}
