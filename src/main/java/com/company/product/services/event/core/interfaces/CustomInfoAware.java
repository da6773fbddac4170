/*
 * Single getter for an event's extra free-form text, beside its title and description.
 */
package com.company.product.services.event.core.interfaces;

public interface CustomInfoAware {

    String getCustomInfo();
}
