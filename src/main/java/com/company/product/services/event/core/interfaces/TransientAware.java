/*
 * Boxed flag, so null is possible besides true and false.
 */
package com.company.product.services.event.core.interfaces;

public interface TransientAware {

    Boolean getTransient();
}
