package com.company.product.services.util.schedule;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;

import java.util.List;

/**
 * Provide schedule facility: make next run calculations for {@link Schedule}s, stores them, invoke callbacks.
 * <p>
 * If instance of this object is shared among several tenants then {@link AccountInfo} parameter in
 * {@link #add(Schedule, AccountInfo, ScheduleCallback)}  method will help to distinct them.
 */
public interface ScheduleService {
    /**
     * Retrieve {@link Schedule} stored previously by {@link #add(Schedule, AccountInfo, ScheduleCallback)} method.
     * @param uuid schedule uuid
     * @return retrieved schedule or null
     */
    Schedule get(String uuid);
    
    /**
     * Retrieve {@link Schedule} stored previously by {@link #add(Schedule, AccountInfo, ScheduleCallback)} method.
     * @param uuidList schedule uuid list
     * @return retrieved schedule or empty list if nothing found
     */
    List<Schedule> get(List<String> uuidList);

    /**
     * Add/overwrite schedule into the schedule service.
     * @param schedule        schedule descriptor
     * @param accountInfo     account info module provided to distinct schedules if several tenants shares one instance
     *                        of this object. If implementation does not make such distinction then it should use
     *                        default one. For stateful implementations it should be used to pass it into {@link
     *                        RunAsService}
     * @param scheduleCallback will be called on next runs
     */
    void add(Schedule schedule, @N AccountInfo accountInfo,  ScheduleCallback scheduleCallback);
    
    /**
     * Remove schedule registered in {@link #add(Schedule, AccountInfo, ScheduleCallback)}
     * @param uuid   schedule uuid
     * @return {@code true} if schedule existed
     */
    boolean remove(String uuid);
    
    /**
     * Remove schedules registered in {@link #add(Schedule, AccountInfo, ScheduleCallback)}
     * @param uuidList   schedule uuid list
     */
    void remove(List<String> uuidList);
    
    /**
     * Execute schedules that need to be run (and in order).
     */
    void doNextRuns();
    /**
     * Disable running (and next date calculation) for all stored schedules.
     */
    void disableAll();
    /**
     * Enable running (and next date calculation) for all stored schedules.
     */
    void enableAll();
    /**
     * Enable running (and next date calculation) for some schedules.
     */
    void enable(List<String> uuidList);
    /**
     * Disable running (and next date calculation) for some schedules.
     */
    void disable(List<String> uuidList);
    
    /**
     * Get number of job schedules in queue
     *
     * @param prefixJobScheduleUuid - prefix Job schedule uuid
     * @return Number of job schedules in queue
     */
    int getJobScheduleInQueueCount(String prefixJobScheduleUuid);

}
