/*
 * Makes the given account the thread's current account for the length of one piece of work, then
 * restores the previous account, so nested calls unwind correctly. Failures of the work are logged
 * to the Main logger and swallowed.
 */
package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.utils.Utils;

import org.slf4j.Logger;

/**
 * Keeps the current account per thread.
 */
public class RunAsServiceImpl implements RunAsService {
    private static final Logger log = AbstractLoggingService.getLoggerByName("Main");

    private final ThreadLocal<AccountInfo> currentAccount = new ThreadLocal<>();

    @Override
    public AccountInfo getCurrentAccount() {
        return currentAccount.get();
    }

    @Override
    public void runAsNoException(ExecuteClosure work, @N AccountInfo accountInfo) {
        // Saving the previous account lets a nested run restore its caller's account instead of
        // clearing it.
        AccountInfo previous = currentAccount.get();
        currentAccount.set(accountInfo);
        try {
            work.execute();
        } catch (Throwable t) {
            // Catches Throwable, errors included, so the caller never sees a failure.
            log.error(Utils.getStacktrace(t));
        } finally {
            // In finally so the previous account comes back even when the work fails; a null
            // previous leaves no account set.
            currentAccount.set(previous);
        }
    }
}
