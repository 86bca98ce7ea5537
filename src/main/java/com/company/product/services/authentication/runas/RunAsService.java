package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteClosure;

/**
 * The current account is only what runAsNoException set on this thread; outside such a call it is
 * null.
 */
public interface RunAsService {
    /**
     * The account of the work running on this thread, or null.
     */
    @N
    AccountInfo getCurrentAccount();

    /**
     * Runs the work with the account as this thread's current account; a failure is logged, not thrown.
     */
    void runAsNoException(ExecuteClosure work, @N AccountInfo accountInfo);
}
