/*
 * Marker interface with no members, used as the info payload of generated events.
 */
package com.company.product.services.event.core.interfaces;

public interface BasicEvent {
}
