package com.company.product.services.core.progress;

public interface ProgressListener {
    /**
     * True when the work should stop as soon as it can.
     */
    boolean isStopped();
}
