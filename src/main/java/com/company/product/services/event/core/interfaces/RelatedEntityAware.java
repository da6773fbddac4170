/*
 * Gives related vids as an array; an Event row has room for five.
 */
package com.company.product.services.event.core.interfaces;

public interface RelatedEntityAware {

    String[] getRelatedVids();
}
