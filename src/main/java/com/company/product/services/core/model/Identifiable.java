/*
 * Contract for objects exposing a Long id and a String name, with constants naming both
 * attributes.
 */
package com.company.product.services.core.model;

public interface Identifiable {

    public static final String NAME_ATTRIBUTE = "name";
    public static final String ID_ATTRIBUTE = "id";

    Long getId();

    String getName();

}
