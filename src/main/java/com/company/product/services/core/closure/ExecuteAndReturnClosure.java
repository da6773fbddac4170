/*
 * Work that returns a value and may throw any checked exception.
 */
package com.company.product.services.core.closure;

@FunctionalInterface
public interface ExecuteAndReturnClosure<T> {

    T execute() throws Exception;
}
