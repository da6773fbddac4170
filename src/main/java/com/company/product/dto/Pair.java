/*
 * Read access to two values of independent types, first and second.
 */
package com.company.product.dto;

public interface Pair<A, B> {

    A getOne();

    B getTwo();
}
