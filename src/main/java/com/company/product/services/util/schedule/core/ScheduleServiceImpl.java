/*
 * Keeps schedule holders by tenant and runs them all on each tick. doNextRuns first calls
 * runSchedules in the calling thread's own account context, then once per known tenant under a
 * run-as account with that tenant and no user. Holders are created on first request for a tenant
 * and never removed. Each access to the tenant map happens inside a block synchronized on LOCK.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The program's schedule service: one holder for schedules without an account and one per tenant. The holder of the
 * calls below is the one of the current account's tenant.
 */
public class ScheduleServiceImpl extends AbstractScheduleService {
    private final ScheduleHolder defaultHolder = new ScheduleHolder();
    private final Map<String, ScheduleHolder> tenantHolders = new HashMap<>();

    @PostConstruct
    @Override
    protected void initialize() {
        super.initialize();
        alerter.info(LangPlatformComponents.get("services.schedule.started"));
    }

    @Override
    public void doNextRuns() {
        synchronized (LOCK) {
            runSchedules(DatetimeUtils.getCurrentDatetime());
            // Iterates over a copy of the keys, so a holder added during a run cannot break the
            // iteration.
            for (String tenantIdentifier : new ArrayList<>(tenantHolders.keySet())) {
                // A failure in one tenant's run is logged by runAsNoException and does not stop
                // the tenants after it; each run reads the current time afresh.
                runAsService.runAsNoException(() -> runSchedules(DatetimeUtils.getCurrentDatetime()),
                        new AccountInfo(tenantIdentifier, null));
            }
        }
    }

    @Override
    protected ScheduleHolder getScheduleHolder(String tenantIdentifier) {
        synchronized (LOCK) {
            // A null tenant maps to the shared default holder; any other identifier gets its own
            // holder, created on first use and kept afterwards.
            return tenantIdentifier == null ? defaultHolder : tenantHolders.computeIfAbsent(tenantIdentifier, t -> new ScheduleHolder());
        }
    }

    @Override
    protected ScheduleHolder getScheduleHolder() {
        AccountInfo account = runAsService.getCurrentAccount();
        // With no current account, or an account whose tenant is null, the default holder is used.
        return getScheduleHolder(account == null ? null : account.getTenantIdentifier());
    }
}
