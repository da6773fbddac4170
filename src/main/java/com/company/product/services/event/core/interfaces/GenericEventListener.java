/*
 * Callback receiving an event object together with its enum event type.
 */
package com.company.product.services.event.core.interfaces;

public interface GenericEventListener<T> {

    void handleEvent(Enum eventType, T event);
}
