/*
 * Keeps schedules in per-tenant maps of uuid to ScheduleMetadata, works out each schedule's next
 * run date through ScheduleCalculationService, and fires schedule callbacks when that date comes
 * due. Subclasses decide where the maps live by implementing both getScheduleHolder methods. add
 * writes to the tenant map when an account is given, while lookups, removal, enabling, counting
 * and runSchedules use only the default holder. Public methods take the shared LOCK around map
 * access, and runSchedules is the due-run pass a subclass calls with the current time. initialize
 * starts the SchedulerThread, and destroyMe shuts it down when the bean is destroyed.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.CallbackNotifyRequest;
import com.company.product.services.util.schedule.model.CallbackRunRequest;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.model.ScheduleMetadata;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractScheduleService implements ScheduleService {
    /**
     * Receives every info, warn and error message this class writes, including Throwables caught
     * during next-run calculation.
     */
    @Autowired
    @Qualifier("AlerterScheduling")
    // TODO - use 1 alerter for scheduling
    protected Alerter alerter;

    /**
     * Runs callback notifications and executions under the schedule's account; see
     * onNextRunDetermined and the end of runSchedules.
     */
    @Autowired
    protected RunAsService runAsService;
    
    /**
     * Computes next run dates and run deadlines; an exception it throws during add or runSchedules
     * is caught and leaves the schedule with a null next run date.
     */
    @Autowired
    protected ScheduleCalculationService scheduleCalculationService; 
    
    @Autowired
    protected SchedulerThread schedulerThread;
    
    /**
     * A single monitor shared by the default holder and every tenant holder, so calls for
     * different tenants still wait for each other.
     */
    protected final Object LOCK = new Object();
    
    /**
     * Starts the injected SchedulerThread, which calls doNextRuns on its own cycle; nothing else
     * in this class starts it.
     */
    protected void initialize(){
        schedulerThread.start();
    }
    
    @PreDestroy
    public void destroyMe() {
        // Passes the thread itself as the thread to stop, with a translated reason key and no
        // reason enum.
        schedulerThread.shutdown(schedulerThread, null, LangPlatformComponents.toKey("services.schedule.shutdown"));
    }
    
    /**
     * Wraps one HashMap of uuid to ScheduleMetadata; HashMap is not synchronized, so the public
     * methods here touch it only while holding LOCK.
     */
    protected class ScheduleHolder {
        private Map<String, ScheduleMetadata> uuidToSchedule = new HashMap<>(30);

        public Map<String, ScheduleMetadata> getUuidToSchedule() {
            return uuidToSchedule;
        }
    }

    @Override
    public Schedule get(String uuid) {
        Schedule schedule = null;
        synchronized (LOCK) {
            ScheduleMetadata metadata = getScheduleHolder().getUuidToSchedule().get(uuid);
            // Returns Schedule.clone of the stored schedule rather than the stored object; an
            // unknown uuid gives null.
            schedule = metadata == null ? null : Schedule.clone(metadata.getSchedule());
        } 
        return schedule;
    }

    @Override
    public List<Schedule> get(List<String> uuidList) {
        // LOCK is reentrant, so calling get(uuid) inside it is allowed and the whole list is read
        // under one hold; an unknown uuid puts null at its position, so the result always has the
        // same size as uuidList.
        synchronized (LOCK) {
            // copy to list
            List<Schedule> schedules = new ArrayList<>(uuidList.size());

            for (String uuid : uuidList) {
                schedules.add(get(uuid));
            }
            return schedules;
        } 
    }

    @Override
    public void add(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback callback) {
        try {
            // A missing uuid throws here, but the outer catch logs it, so add never throws to its
            // caller and the schedule is simply not stored.
            if (schedule.getUuid() == null || schedule.getUuid().isEmpty()) {
                throw new FeatureNotSupportedException("schedule UUID is empty");
            }
            synchronized (LOCK) {
                ScheduleMetadata jsm;
                // With no account the default holder is used; otherwise the tenant's holder is
                // chosen by tenant identifier.
                Map<String, ScheduleMetadata> uuidToSchedule = 
                        accountInfo == null ? getScheduleHolder().getUuidToSchedule() :
                                getScheduleHolder(accountInfo.getTenantIdentifier()).getUuidToSchedule();
                jsm = uuidToSchedule.get(schedule.getUuid());
                DateTime referenceTime = schedule.getReferenceTime();
                DateTime now = DatetimeUtils.getCurrentDatetime();
                DateTime nextRunTz;
                // may throw - do additional checks
                alerter.info(LangPlatformComponents.get("services.schedule.calculating.next.run", schedule.getName(),
                        String.valueOf(accountInfo), schedule.toString()));
                try {
                    // if run right now requested then do it
                    if (schedule.isRunNow()) {
                        // Run-now wins over the reference time and over periodic settings.
                        nextRunTz = now;
                    } else {
                        // A missing or past reference time, or any periodic schedule, needs a
                        // calculation from the current time in the schedule's own timezone; only a
                        // future reference time on a non-periodic schedule is used as is. Example:
                        // a one-off schedule with reference 10:00 tomorrow gets next run 10:00
                        // tomorrow with no calculation.
                        if (referenceTime == null || referenceTime.isBeforeNow() || schedule.isPeriodic()) {
                            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(schedule.resolveTimezone());
                            nextRunTz = scheduleCalculationService.getNextRunDate(schedule, nowTz, referenceTime);
                        } else {
                            nextRunTz = referenceTime;
                        }
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                    alerter.warn(LangPlatformComponents.get("services.schedule.cannot.find", schedule.getName(),
                            String.valueOf(accountInfo), schedule.toString()));
                    // The null date is still stored below, which keeps the schedule in the map but
                    // makes runSchedules pass over it until it is added again.
                    nextRunTz = null;
                }
                // check found or not
                
                if (jsm == null) {
                    // A new uuid gets fresh metadata; an existing uuid keeps its metadata object,
                    // so only schedule, account and callback are replaced and any other state it
                    // holds stays.
                    uuidToSchedule.put(schedule.getUuid(),
                            jsm = new ScheduleMetadata(schedule, accountInfo, callback));
                } else {
                    jsm.setSchedule(schedule).setAccountInfo(accountInfo).setScheduleCallback(callback);
                }
                jsm.setNextRunTz(nextRunTz);
                if (nextRunTz != null) {
                    // Whole seconds between now and the next run are multiplied by 1000 for
                    // prettyMilliseconds; for example, a run 90 seconds ahead is rendered from
                    // 90000 ms, and sub-second parts are dropped.
                    alerter.info(LangPlatformComponents.get("services.schedule.calculating.next.run2", schedule.getName(), nextRunTz,
                            RenderingUtils.prettyMilliseconds(Seconds.secondsBetween(now, nextRunTz).getSeconds() * 1000L)
                                    .toEnglishString(), String.valueOf(accountInfo)));
                    
                }
                
                // The callback is told the outcome even when the date is null, and this call runs
                // inside LOCK, so other threads wait until the callback returns.
                onNextRunDetermined(callback, nextRunTz, jsm.getAccountInfo());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public boolean remove(String uuid) {
        ScheduleMetadata metadata = null;
        synchronized (LOCK) {
            // Only the default holder is searched, so a schedule added with an account is found
            // here only if the subclass maps that tenant to the same holder.
            ScheduleHolder scheduleHolder = getScheduleHolder();
            if (scheduleHolder != null) {
                metadata = scheduleHolder.getUuidToSchedule().remove(uuid);
            }
        } 
        // Logging happens after the lock is released; metadata without a schedule is logged under
        // the common.na label.
        if (metadata != null) {
            alerter.info(LangPlatformComponents.get("services.schedule.removed", metadata.getSchedule() == null
                    ? LangPlatformComponents.get("common.na")
                    : metadata.getSchedule().getName(), String.valueOf(metadata.getAccountInfo())));
        }
        return metadata != null;
    }

    @Override
    public void remove(List<String> uuidList) {
        // Each uuid is removed under its own hold of LOCK, so other threads may act between
        // removals.
        for (String uuid : uuidList) {
            remove(uuid);
        }
    }

    /**
     * Execute schedules that need to be run (and in order).
     */
    protected void runSchedules(DateTime now) {
        // do smth with synchronization if need to avoid clash
        List<CallbackRunRequest> scheduledRunsCallbackList = new ArrayList<>(2);
        // Run requests and notifications are only collected during the loop and fired after it, so
        // no callback runs while the HashMap is being iterated; a callback that added or removed a
        // schedule mid-loop would otherwise make the iterator fail with
        // ConcurrentModificationException.
        List<CallbackNotifyRequest> scheduledNotificationsCallbackList = new ArrayList<>(2);
        Map<String, ScheduleMetadata> uuidToSchedule = getScheduleHolder().getUuidToSchedule();
        ScheduleMetadata jsm;
        DateTime nextRunTz;

        for(Iterator<ScheduleMetadata> it = uuidToSchedule.values().iterator(); it.hasNext();) {
            jsm = it.next();
            nextRunTz = jsm.getNextRunTz();
            Schedule schedule = jsm.getSchedule();
            // A schedule is due only when it has a known next run date, is enabled, and that date
            // is strictly before now.
            if (nextRunTz != null && jsm.isEnabled() && nextRunTz.isBefore(now)) {
                ScheduleCallback callback = jsm.getScheduleCallback();
                boolean shouldRunNow = false;
                {
                    // Joda's Interval includes its start and excludes its end, so with
                    // GRACE_PERIOD at 1 minute a due date runs only if it is at most one minute
                    // old. Example: at now 12:00:30 a next run of 11:59:45 runs, while 11:58:00 is
                    // logged as missed and counted as a skip.
                    Interval validRunInterval = new Interval(now.minusMinutes(ScheduleConstants.GRACE_PERIOD), now.plusMinutes(ScheduleConstants.GRACE_PERIOD));
                    shouldRunNow = validRunInterval.contains(nextRunTz);
                }
                if (shouldRunNow) {
                    // A null deadline means a run with no deadline and selects the first log
                    // message below.
                    final DateTime deadline = scheduleCalculationService.getDeadline(now, schedule);
                    if (schedule.canChat()) {
                        if (deadline == null) { // run now
                            alerter.info(LangPlatformComponents.get("services.schedule.it.is.time.now", schedule.getName(),
                                    String.valueOf(jsm.getAccountInfo())));
                        } else { // run with deadline
                            alerter.info(LangPlatformComponents.get("services.schedule.it.is.time.deadline", schedule.getName(),
                                    deadline, RenderingUtils.prettyMilliseconds(Seconds.secondsBetween(now, deadline).getSeconds() * 1000L),
                                    String.valueOf(jsm.getAccountInfo())));
                        }
                    }
                    // The callback will receive a clone of the schedule together with the deadline
                    // and account.
                    scheduledRunsCallbackList
                            .add(new CallbackRunRequest(callback, Schedule.clone(schedule), deadline, jsm.getAccountInfo()));
                    jsm.incrementRunCount();
                } else {
                    if (schedule.canChat()) {
                        alerter.warn(LangPlatformComponents.get("services.schedule.missed", schedule.getName(),
                                ScheduleConstants.GRACE_PERIOD, nextRunTz, String.valueOf(jsm.getAccountInfo())));
                    }
                    jsm.incrementSkipCount();
                }
                // even though we skip we should calculate next run period - it can depend on current one
                if (schedule.isRunOnce()) {
                    // remove so it does not execute again.
                    // one-time only runs should be removed first so they do not run again if next run date    
                    // calculation fails (it is not entirely correct to leave dead schedules in schedule list)
                    it.remove();
                    // A run-once schedule is removed whether it ran or was missed, and its
                    // callback is told the next run date is null.
                    scheduledNotificationsCallbackList.add(new CallbackNotifyRequest(callback, null, jsm.getAccountInfo()));
                    // makes no sense to keep it since keep generating
                    if (schedule.canChat()) {
                        alerter.info(LangPlatformComponents.get("services.schedule.self.destructed", schedule.getName(),
                                String.valueOf(jsm.getAccountInfo())));
                    }
                } else {
                    try {
                        // calculate next run date 
                        DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(schedule.resolveTimezone());
                        // The previous next run date is passed as the reference time, alongside
                        // the current time in the schedule's timezone.
                        DateTime newNextRunTz = scheduleCalculationService.getNextRunDate(schedule, nowTz, nextRunTz);
                        jsm.setNextRunTz(newNextRunTz);
                        if (schedule.canChat()) {
                            alerter.info(LangPlatformComponents.get("services.schedule.calculating.next.run2", schedule.getName(), newNextRunTz,
                                    RenderingUtils.prettyMilliseconds(Seconds.secondsBetween(now, newNextRunTz).getSeconds() * 1000L).toEnglishString(),
                                    String.valueOf(jsm.getAccountInfo())));
                        }
                        scheduledNotificationsCallbackList.add(new CallbackNotifyRequest(callback, newNextRunTz, jsm.getAccountInfo()));
                    } catch (Throwable t) {
                        alerter.error(t);
                        alerter.warn(LangPlatformComponents.get("services.schedule.cannot.find", schedule.getName(),
                                String.valueOf(jsm.getAccountInfo()), schedule.toString()));
                        // On failure the schedule stays in the map with a null date, so it is
                        // skipped from then on and no notification is sent for it.
                        jsm.setNextRunTz(null);
                    }
                }
            }
        }
        // fire all next run date notifications
        for (CallbackNotifyRequest dto : scheduledNotificationsCallbackList) {
            // Notifications with an account go through runAsService, those without call the
            // callback directly on this thread; all notifications fire before any execution.
            if (dto.getAccountInfo() != null) {
                onNextRunDetermined(dto.getCallback(), dto.getNewNextRunTz(), dto.getAccountInfo());
            } else {
                dto.getCallback().onNextRunDateDetermined(dto.getNewNextRunTz());
            }
        }
        // execute callbacks now
        for (CallbackRunRequest dto : scheduledRunsCallbackList) {
            // Executions follow the same account rule, each with the deadline computed in the
            // loop.
            if (dto.getAccountInfo() != null) {
                runAsService.runAsNoException(() -> dto.getCallback().execute(dto.getDeadline()),
                        dto.getAccountInfo());
            } else {
                dto.getCallback().execute(dto.getDeadline());
            }
        }
    }

    /**
     * Returns the holder for one tenant; in this class it is used only by add when an account is
     * given.
     */
    protected abstract ScheduleHolder getScheduleHolder(String tenantIdentifier);

    /**
     * Default holder, used by every lookup, removal, enable or disable call, the count and
     * runSchedules.
     */
    protected abstract ScheduleHolder getScheduleHolder();

    private void onNextRunDetermined(ScheduleCallback callback, @N DateTime newNextRunTz,
                                     AccountInfo accountInfo) {
        // Wraps the callback in runAsService with the given account; newNextRunTz may be null when
        // no next run was found.
        runAsService.runAsNoException(() -> callback.onNextRunDateDetermined(newNextRunTz),
                accountInfo);
     
    }
    
    @Override
    public void disableAll() {
        synchronized (LOCK) {
            Map<String, ScheduleMetadata> uuidToSchedule = getScheduleHolder().getUuidToSchedule();
            // Only schedules in the default holder are flagged; runSchedules checks the flag
            // before a schedule can fire.
            uuidToSchedule.values().forEach(it -> it.setEnabled(false));
        } 
        alerter.info(LangPlatformComponents.get("services.schedule.disabled"));
    }

    @Override
    public void enableAll() {
        synchronized (LOCK) {
            Map<String, ScheduleMetadata> uuidToSchedule = getScheduleHolder().getUuidToSchedule();
            uuidToSchedule.values().forEach(it -> it.setEnabled(true));
        } 
        alerter.info(LangPlatformComponents.get("services.schedule.enabled"));
    }

    @Override
    public void enable(List<String> uuidList) {
        synchronized (LOCK) {
            Map<String, ScheduleMetadata> uuidToSchedule = getScheduleHolder().getUuidToSchedule();
            // Unknown uuids are skipped silently, yet the log line lists every uuid passed, found
            // or not; an empty list writes no log.
            uuidList.forEach(uuid -> {
                ScheduleMetadata metadata = uuidToSchedule.get(uuid);
                if (metadata != null) {
                    metadata.setEnabled(true);    
                }
            });
        } 
        if (!uuidList.isEmpty()) {
            alerter.info(LangPlatformComponents.get("services.schedule.enabled.some", String.join(",", uuidList)));    
        }
    }

    @Override
    public void disable(List<String> uuidList) {
        synchronized (LOCK) {
            Map<String, ScheduleMetadata> uuidToSchedule = getScheduleHolder().getUuidToSchedule();
            // Same rules as enable: unknown uuids are ignored and an empty list writes no log.
            uuidList.forEach(uuid -> {
                ScheduleMetadata metadata = uuidToSchedule.get(uuid);
                if (metadata != null) {
                    metadata.setEnabled(false);    
                }
            });
        } 
        if (!uuidList.isEmpty()) {
            alerter.info(LangPlatformComponents.get("services.schedule.disabled.some", String.join(",", uuidList)));    
        }
    }
    @Override
    public int getJobScheduleInQueueCount(String prefixJobScheduleUuid) {
        int count = 0;
    	 
              synchronized (LOCK) {                 
                  Map<String, ScheduleMetadata> uuidToSchedule = getScheduleHolder().getUuidToSchedule();
                // Counts keys of the default holder that start with the prefix; for example, keys
                // job-1, job-2 and other with prefix job- give 2. An empty prefix counts every
                // key, and a null prefix throws NullPointerException once the map has any key.
                count =(int) uuidToSchedule.keySet().stream()
                         .filter(item -> item.startsWith(prefixJobScheduleUuid)).count(); 
            } 
         
    	return count;
    }

}
