/*
 * Work with no result that may throw any checked exception.
 */
package com.company.product.services.core.closure;

@FunctionalInterface
public interface ExecuteClosure {

    void execute() throws Exception;
}
