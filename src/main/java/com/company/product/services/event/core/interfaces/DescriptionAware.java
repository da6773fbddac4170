/*
 * Description accessors for events; the setter returns a BasicEvent rather than void.
 */
package com.company.product.services.event.core.interfaces;

public interface DescriptionAware {

    BasicEvent setDescription(String description);

    String getDescription();

    String getDescriptionHtml();
}
