/*
 * Builds the alerter on named loggers and forwards every event, alarm, listener and job-info call
 * to the event generator given by setEventGenerator. The generator is a plain field set after
 * construction, so it has to be set before any forwarding call. Only resolveItemVid has logic of
 * its own: it works out the text form of an item. Exceptions thrown by the generator pass through
 * unchanged.
 */
package com.company.product.services.util.logging;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.EventGenerator;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;

import java.util.List;

/**
 * The program's alerter: logs through its named logger and raises events through the event service.
 */
public class AlerterImpl extends AbstractAlerter<Enum> {
    /**
     * Not final and not set by the constructor; a forwarding call on an alerter whose generator
     * was never set throws NullPointerException.
     */
    private EventGenerator<Enum> eventGenerator;

    /**
     * @param exceptionLoggerName the logger that gets the stack traces, or null to write them to the main logger
     */
    public AlerterImpl(String loggerName, @N String exceptionLoggerName) {
        // Both loggers come from the same named-logger lookup, and a null exception logger name is
        // never looked up.
        super(AbstractLoggingService.getLoggerByName(loggerName),
                exceptionLoggerName == null ? null : AbstractLoggingService.getLoggerByName(exceptionLoggerName));
    }

    public AlerterImpl setEventGenerator(EventGenerator<Enum> eventGenerator) {
        this.eventGenerator = eventGenerator;
        // Returns this so the alerter can be built and wired in one chained expression.
        return this;
    }

    /**
     * The uuid of an item that has one, else its id, else its text.
     */
    @Override
    protected String resolveItemVid(Object item) {
        // An item with uuid "a1" and id 7 gives "a1"; a uuid-bearing item whose uuid is null falls
        // through to the id check below.
        if (item instanceof IdentifiableUuid && ((IdentifiableUuid) item).getUuid() != null) {
            return ((IdentifiableUuid) item).getUuid();
        }
        if (item instanceof Identifiable) {
            // An Identifiable with id 7 gives "7"; String.valueOf turns a null id into "null"
            // rather than failing.
            return String.valueOf(((Identifiable) item).getId());
        }
        // Any other object gives its toString, and a null item gives "null".
        return String.valueOf(item);
    }

    @Override
    public void addListenersForInstance(Object instance) {
        // Listener registration goes to the generator; the alerter keeps no listener state of its
        // own.
        eventGenerator.addListenersForInstance(instance);
    }

    @Override
    public void removeListenersFromInstance(Object instance) {
        eventGenerator.removeListenersFromInstance(instance);
    }

    @Override
    public void on(Class clz, GenericEventListener listener) {
        eventGenerator.on(clz, listener);
    }

    @Override
    public void un(Class clz, GenericEventListener listener) {
        eventGenerator.un(clz, listener);
    }

    @Override
    public void updateProgressAndDescription(Event event, Integer progress, String description) throws EventServiceException {
        // Progress and description go to the generator unchanged; an EventServiceException it
        // throws reaches the caller as is.
        eventGenerator.updateProgressAndDescription(event, progress, description);
    }

    @Override
    public Event event(PlatformEventConstants.SEVERITY severity, Enum type, BasicEvent basicEvent) {
        // Here the caller chooses the severity; the named variants below leave it to the matching
        // generator method.
        return eventGenerator.event(severity, type, basicEvent);
    }

    @Override
    public Event eventInfo(Enum type, BasicEvent basicEvent) {
        return eventGenerator.eventInfo(type, basicEvent);
    }

    @Override
    public Event eventWarning(Enum type, BasicEvent basicEvent) {
        return eventGenerator.eventWarning(type, basicEvent);
    }

    @Override
    public Event eventError(Enum type, BasicEvent basicEvent) {
        return eventGenerator.eventError(type, basicEvent);
    }

    @Override
    public Event alarmInfo(Enum type, BasicEvent basicEvent) {
        return eventGenerator.alarmInfo(type, basicEvent);
    }

    @Override
    public Event alarmWarning(Enum type, BasicEvent basicEvent) {
        return eventGenerator.alarmWarning(type, basicEvent);
    }

    @Override
    public Event alarmWarningLazy(Enum type, BasicEvent basicEvent) {
        // The lazy variants are forwarded as calls of their own, so whatever the generator does
        // differently for them is kept.
        return eventGenerator.alarmWarningLazy(type, basicEvent);
    }

    @Override
    public Event alarmError(Enum type, BasicEvent basicEvent) {
        return eventGenerator.alarmError(type, basicEvent);
    }

    @Override
    public Event alarmErrorLazy(Enum type, BasicEvent basicEvent) {
        return eventGenerator.alarmErrorLazy(type, basicEvent);
    }

    @Override
    public void dismissAlarm(Event event) {
        // Dismissing by event, by id list, by class, by name or by item are separate generator
        // calls with no translation between them here.
        eventGenerator.dismissAlarm(event);
    }

    @Override
    public void dismissAlarms(List<Long> ids) {
        eventGenerator.dismissAlarms(ids);
    }

    @Override
    public void dismissAlarmsWithName(Identifiable item, Class... alarmClasses) {
        eventGenerator.dismissAlarmsWithName(item, alarmClasses);
    }

    @Override
    public void dismissAlarmsWithName(Class... alarmClasses) {
        eventGenerator.dismissAlarmsWithName(alarmClasses);
    }

    @Override
    public void dismissAlarmsWithName(String... names) {
        eventGenerator.dismissAlarmsWithName(names);
    }

    @Override
    public void clearAlarmsByLRParam(Long lParam, Long rParam) {
        // The left and right parameters reach the generator in the same order they were given.
        eventGenerator.clearAlarmsByLRParam(lParam, rParam);
    }

    @Override
    public void clearAlarmsForItem(Identifiable item) {
        eventGenerator.clearAlarmsForItem(item);
    }

    @Override
    public void clearAlarmsForItem(Identifiable item, Class... alarmClasses) {
        eventGenerator.clearAlarmsForItem(item, alarmClasses);
    }

    @Override
    public void clearAlarmsForItemByLParamAndType(Long lParam, HasTypeId type, Class clazz) {
        eventGenerator.clearAlarmsForItemByLParamAndType(lParam, type, clazz);
    }

    @Override
    public boolean existNotDismissed(Class alarm) throws EventServiceException {
        // The existence checks return the generator's answer directly, with no caching here.
        return eventGenerator.existNotDismissed(alarm);
    }

    @Override
    public boolean existNotDismissed(Identifiable item, Class alarm) throws EventServiceException {
        return eventGenerator.existNotDismissed(item, alarm);
    }

    @Override
    public boolean existNotDismissed(Long lParam, Long rParam, Class alarm) throws EventServiceException {
        return eventGenerator.existNotDismissed(lParam, rParam, alarm);
    }

    @Override
    public boolean exist(Class alarm) throws EventServiceException {
        return eventGenerator.exist(alarm);
    }

    @Override
    public Event getLastEventFor(Identifiable item, Class eventType) throws EventServiceException {
        return eventGenerator.getLastEventFor(item, eventType);
    }

    @Override
    public Event getLastEvent(Class eventType) throws EventServiceException {
        return eventGenerator.getLastEvent(eventType);
    }

    @Override
    public void updateTitleAndDescriptionNotDismissed(Class eventType, String title, String descriptionLocalizationToken)
            throws EventServiceException {
        eventGenerator.updateTitleAndDescriptionNotDismissed(eventType, title, descriptionLocalizationToken);
    }

    @Override
    public void updateTitleAndDescriptionAndResetDismissed(Event event, String title, String descriptionLocalizationToken)
            throws EventServiceException {
        eventGenerator.updateTitleAndDescriptionAndResetDismissed(event, title, descriptionLocalizationToken);
    }

    @Override
    public void setJobInfo(EventJobInfo jobInfo) {
        // Job info lives in the generator, so set, get and reset act on the generator's state, not
        // on this object's.
        eventGenerator.setJobInfo(jobInfo);
    }

    @Override
    public EventJobInfo getJobInfo() {
        return eventGenerator.getJobInfo();
    }

    @Override
    public void resetJobInfo() {
        eventGenerator.resetJobInfo();
    }

    @Override
    public void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class... alarmClasses) {
        // Passes the item and classes straight through; which events are preserved is decided by
        // the generator.
        eventGenerator.clearAlarmsWithPreservedEventsForItem(item, alarmClasses);
    }

    @Override
    public void removeAlarmsByLRParam(Long lParam, Long rParam) {
        eventGenerator.removeAlarmsByLRParam(lParam, rParam);
    }

    @Override
    public void removeAlarmsWithName(Class... alarmClasses) {
        eventGenerator.removeAlarmsWithName(alarmClasses);
    }

    @Override
    public void suspendListeners() {
        // Suspend and resume are forwarded separately; nothing here counts or pairs the calls.
        eventGenerator.suspendListeners();
    }

    @Override
    public void resumeListeners() {
        eventGenerator.resumeListeners();
    }
}
