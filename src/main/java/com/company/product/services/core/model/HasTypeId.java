/*
 * Gives an item a numeric type id, which alerters put into item vids.
 */
package com.company.product.services.core.model;

/**
 * An entity type with a numeric id, stored by events in their rParam.
 */
public interface HasTypeId {

    Long getTypeUuid();
}
