/*
 * process may throw checked exceptions; the resolver rethrows them wrapped in
 * IllegalStateException.
 */
package com.company.product.services.core.dao;

/**
 * Receives each item of an iterate query in turn.
 */
@FunctionalInterface
public interface IteratorCallback<T> {

    void process(T item) throws Exception;
}
