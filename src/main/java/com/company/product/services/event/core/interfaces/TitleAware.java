/*
 * Title accessors for events; the setter returns a BasicEvent rather than void.
 */
package com.company.product.services.event.core.interfaces;

public interface TitleAware {

    String getTitle();

    BasicEvent setTitle(String title);
}
