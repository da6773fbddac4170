/*
 * Declares one callback that sets a header from a key and a value.
 */
package com.company.product.utils.web;

public interface AddHeaderAware {
    public void addHeader(String key, String value);
}
