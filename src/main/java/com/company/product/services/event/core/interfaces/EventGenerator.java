package com.company.product.services.event.core.interfaces;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.Event;

import java.util.List;

/**
 * Generates events and alarms typed by enum E and dispatches them to listeners registered per
 * event class.
 */
public interface EventGenerator<E extends Enum> {

    /**
     * Adds listeners to the instance based on method annotations
     *
     * @param instance
     */
    void addListenersForInstance(Object instance);

    /**
     * Removes the listeners added for the instance
     *
     * @param instance
     */
    void removeListenersFromInstance(Object instance);

    /**
     * Adds listener for event type e.g. .on(CriticalAlarm.class, new
     * GenericEventListener<CriticalAlarm>() {...});
     *
     * @param clz
     * @param listener
     */
    void on(Class clz, GenericEventListener listener);

    /**
     * remove Listener for event type
     *
     * @param clz
     * @param listener
     */
    void un(Class clz, GenericEventListener listener);


    /**
     * Updates progress and description in both event and model (if item is
     * not new persists changes into DB)
     *
     * @param event the event to update
     * @param progress the new progress. Can be {@literal null} to reset the progress
     * @param description the new description
     * @throws EventServiceException
     */
    void updateProgressAndDescription(Event event, @N Integer progress, @N String description) throws EventServiceException;

    /**
     * Arbitrary event creation
     *
     * @param severity
     * @param type
     * @param basicEvent
     * @return Event
     */
    Event event(PlatformEventConstants.SEVERITY severity, E type, BasicEvent basicEvent);

    /**
     * Creates SEVERITY.INFO event
     *
     * @param type
     * @param basicEvent
     * @return Event
     */
    Event eventInfo(E type, BasicEvent basicEvent);

    /**
     * Creates SEVERITY.WARNING event
     *
     * @param type
     * @param basicEvent
     * @return Event
     */
    Event eventWarning(E type, BasicEvent basicEvent);

    /**
     * Creates SEVERITY.ERROR event
     *
     * @param type
     * @param basicEvent
     * @return Event
     */
    Event eventError(E type, BasicEvent basicEvent);

    /**
     * Creates SEVERITY.INFO alarm, preserve transient, so that it is removed
     * after acknowledge, if lParam and rParam is set to BasicEvent after
     * creation
     * alarm is dismissed if created alarm with same lParam/rParam exists
     *
     * @param type
     * @param basicEvent
     * @return Event
     */
    Event alarmInfo(E type, BasicEvent basicEvent);

    /**
     * Creates SEVERITY.WARNING alarm, preserve transient, so that it is removed
     * after acknowledge, if lParam and rParam is set to BasicEvent after
     * creation
     * alarm is dismissed if created alarm with same lParam/rParam exists
     *
     * @param type
     * @param basicEvent
     * @return Event
     */
    Event alarmWarning(E type, BasicEvent basicEvent);

    /**
     * Creates SEVERITY.WARNING later (on .persist() call) alarm, preserve
     * transient, so that it is removed after acknowledge, if lParam and rParam
     * is set
     * to BasicEvent after creation
     * alarm is dismissed if created alarm with same lParam/rParam exists
     *
     * @param type
     * @param basicEvent
     * @return Event
     */
    Event alarmWarningLazy(E type, BasicEvent basicEvent);

    /**
     * Creates SEVERITY.ERROR alarm, preserve transient, so that it is removed
     * after acknowledge, if lParam and rParam is set to BasicEvent
     * after creation
     * alarm is dismissed if created alarm with same lParam/rParam exists
     *
     * @param type
     * @param basicEvent
     * @return Event
     */
    Event alarmError(E type, BasicEvent basicEvent);


    /**
     * Creates SEVERITY.ERROR alarm lazy (on .persist() call) preserve transient, so that it is removed
     * after acknowledge, if lParam and rParam is set to BasicEvent
     * after creation
     * alarm is dismissed if created alarm with same lParam/rParam exists
     *
     * @param type
     * @param basicEvent
     * @return Event
     */
    Event alarmErrorLazy(E type, BasicEvent basicEvent);

    /**
     * Mark one alarm as dismissed
     *
     * @param event
     */
    void dismissAlarm(Event event);

    /**
     * Mask set of alarms, all changes are persisted in DB
     *
     * @param ids
     */
    void dismissAlarms(List<Long> ids);

    /**
     * @see #clearAlarmsForItem(Identifiable)
     */
    void dismissAlarmsWithName(Identifiable item, Class... alarmClasses);

    /**
     * @see #clearAlarmsForItem(Identifiable)
     */
    void dismissAlarmsWithName(Class... alarmClasses);

    /**
     * @see #clearAlarmsForItem(Identifiable)
     */
    void dismissAlarmsWithName(String... names);

    /**
     * Clear alarms for left and right parameter
     *
     * @param lParam may be {@literal null}
     * @param rParam may be {@literal null}
     */
    void clearAlarmsByLRParam(Long lParam, Long rParam);

    /**
     * Clear alarms for item(delete this alarms from database) If there is alarm on the same topic it will be deleted. Call this method manually only if item is not {@link Identifiable} persistable or there is no
     * lParam/rParam on alarm<br> For diff purposes also error percentage is checked, only different
     */
    void clearAlarmsForItem(Identifiable item);

    /**
     * @see #clearAlarmsForItem(Identifiable)
     */
    void clearAlarmsForItem(Identifiable item, Class... alarmClasses);

    /**
     * Clear alarms for item with the specified type
     *
     * @param lParam
     * @param type
     * @param clazz optional
     */
    void clearAlarmsForItemByLParamAndType(Long lParam, HasTypeId type, Class clazz);

    /**
     * Check if  exist not dismissed alarm of the specified alarm type
     *
     * @param alarm
     * @return
     * @throws EventServiceException
     */
    boolean existNotDismissed(Class alarm) throws EventServiceException;

    /**
     * Check if exist not dismissed alarm of the specified alarm type
     *
     * @param item
     * @param alarm
     * @return
     * @throws EventServiceException
     */
    boolean existNotDismissed(Identifiable item, Class alarm) throws EventServiceException;

    /**
     * Check if exist not dismissed alarm of the specified alarm type
     *
     * @param lParam
     * @param rParam
     * @param alarm
     * @return
     * @throws EventServiceException
     */
    boolean existNotDismissed(Long lParam, Long rParam, Class alarm) throws EventServiceException;

    /**
     * Check if exist event of the specified alarm type
     *
     * @param alarm
     * @return
     * @throws EventServiceException
     */
    boolean exist(Class alarm) throws EventServiceException;

    /**
     * Returns latest (added) event for the specified item and event type.
     *
     * @param item
     * @param eventType
     * @return
     * @throws EventServiceException
     */
    Event getLastEventFor(Identifiable item, Class eventType) throws EventServiceException;

    /**
     * Returns latest (added) event for the specified event type.
     *
     * @param eventType
     * @return
     * @throws EventServiceException
     */
    default Event getLastEvent(Class eventType) throws EventServiceException {
        // Default returns null, so a generator that does not override this reports no last event
        // even when one exists.
        return null;
    }

    /**
     * Updates title and description for not dismissed event. Title and descriptions are localized in english.
     *
     * @param eventType
     * @param title
     * @param descriptionLocalizationToken
     * @throws EventServiceException
     */
    void updateTitleAndDescriptionNotDismissed(Class eventType, String title, String descriptionLocalizationToken)
            throws EventServiceException;

    /**
     * Updates title and description for event and updates dismissed state. Title and descriptions are localized in english.
     *
     * @param event
     * @param title
     * @param descriptionLocalizationToken
     * @throws EventServiceException
     */
    void updateTitleAndDescriptionAndResetDismissed(Event event, String title, String descriptionLocalizationToken)
            throws EventServiceException;

    /**
     * Set job info in alarm, event generator has to have method listener
     * annotated with @Subscribe
     *
     * @param jobInfo
     */
    void setJobInfo(@N EventJobInfo jobInfo);

    /**
     * Returns the job info set by setJobInfo until resetJobInfo is called.
     */
    EventJobInfo getJobInfo();

    /**
     * Clears the job info so later events are not attached to the previous job.
     */
    void resetJobInfo();

    /**
     * Similar to {@link #clearAlarmsForItem(Identifiable item, Class... alarmClasses)}, but with keeping event history - no delete/hard remove (DatabaseEventGenerator).
     *
     * @param item
     * @param alarmClasses
     */
    void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class... alarmClasses);

    /**
     * Hard delete other than CriticalAlarm, events by lr param
     *
     * @param lParam may be {@literal null}
     * @param rParam may be {@literal null}
     */
    void removeAlarmsByLRParam(Long lParam, Long rParam);

    /**
     * @see #dismissAlarmsWithName(Class[])
     */
    void removeAlarmsWithName(Class... alarmClasses);

    /**
     * Suspend all listeners associated with the generator
     */
    void suspendListeners();

    /**
     * Resume all listeners associated with the generator
     */
    void resumeListeners();
}
