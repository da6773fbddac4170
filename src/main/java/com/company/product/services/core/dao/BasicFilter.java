/*
 * castValue may throw NoSuchFieldException, so callers converting request values must handle it.
 */
package com.company.product.services.core.dao;

/**
 * Implemented by enums of filterable fields: each constant names the model field (and sub field
 * of an associated entity, or null) and casts request values to the field's type.
 */
public interface BasicFilter {

    String getField();

    String getSubField();

    Object castValue(String value) throws NoSuchFieldException;
}
