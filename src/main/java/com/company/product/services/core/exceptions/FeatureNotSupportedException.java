/*
 * Unchecked exception thrown where schedule calculation or type resolution meets an unhandled
 * case.
 */
package com.company.product.services.core.exceptions;

public class FeatureNotSupportedException extends RuntimeException {

    public FeatureNotSupportedException() {
        super();
    }

    public FeatureNotSupportedException(String message) {
        super(message);
    }
}
