/*
 * Lets an object report a name string; nothing here constrains its value.
 */
package com.company.product.services.event.core.interfaces;

public interface NameAware {

    String getName();
}
