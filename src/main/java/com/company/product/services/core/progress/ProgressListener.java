/*
 * Polled stop flag; a true result asks the running copy to stop.
 */
package com.company.product.services.core.progress;

/**
 * Asked by long-running copies whether they should stop.
 */
public interface ProgressListener {

    boolean isStopped();
}
