package com.company.product.utils.thread;

import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * A thread that is asked to stop: its loop checks {@link #isShutdown()}.
 */
public class StoppableThread extends Thread {
    /**
     * volatile so the looping thread sees a flag set by another thread without locking.
     */
    private volatile boolean shutdown;

    public StoppableThread() {
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public void shutdown(Thread thread, @N Enum reason, @N I18nKey reasonDescription) {
        // The flag is set before onShutdown, so a thread woken there sees it on its next check.
        shutdown = true;
        onShutdown(thread, reason, reasonDescription);
    }

    /**
     * Called once the flag is set; subclasses wake their thread here.
     */
    protected void onShutdown(Thread thread, @N Enum reason, @N I18nKey reasonDescription) {
    }
}
