/*
 * Read-only pair of boxed Long parameters, so either of them can be null.
 */
package com.company.product.services.event.core.interfaces;

/**
 * Events tied to an item: lParam is the item id, rParam its type id.
 */
public interface ParameterAware {

    Long getLParam();

    Long getRParam();
}
