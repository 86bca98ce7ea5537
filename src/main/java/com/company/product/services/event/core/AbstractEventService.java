/*
 * Records, logs and dispatches events described by annotated event objects, and manages stored
 * events and alarms. Each event class is scanned once for its @EventObject annotation into an
 * EventMetadata cached in eventMetadataMap, which also holds that class's typed and per-instance
 * listeners; raw listeners that hear every event live in rawListeners. generateEvent is the
 * central path: it checks severity, snapshots listeners, builds and saves an Event unless
 * transient, logs it, asks the subclass to send an external notification, then invokes listeners.
 * Job context comes from the event or from a per-thread stack filled by setJobInfo and emptied by
 * resetJobInfo. Query, dismiss, clear and remove methods turn event classes into their metadata id
 * and delegate to GenericResolver or EventDao.
 */
package com.company.product.services.event.core;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventActionContext;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.dto.EventMetadata;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.interfaces.DescriptionAware;
import com.company.product.services.event.core.interfaces.EventGenerator;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.LogAware;
import com.company.product.services.event.core.interfaces.NameAware;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.interfaces.TitleAware;
import com.company.product.services.event.core.interfaces.TransientAware;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.clazz.ClassUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Subclasses supply the current user, item types, job execution lookup and the save and
 * notification decisions through the abstract hooks; E is the source enum whose ordinal is stored
 * on each saved event.
 */
public abstract class AbstractEventService<E extends Enum> implements EventGenerator<E> {

	/**
	 * Default target for errors from failing listeners and DAO calls, and for event logging when
	 * an event class has no custom alerter.
	 */
	@Autowired
	@Qualifier("AlerterEvent")
	protected Alerter alerter;

	@Autowired
	protected GenericResolver gr;

	@Autowired
	protected EventDao eventDao;

	/**
	 * Static, so one stack per thread is shared by every instance of every subclass; setJobInfo
	 * pushes and resetJobInfo pops, so calls must nest. Example: setJobInfo(A), setJobInfo(B),
	 * then getJobInfo() gives B, and after resetJobInfo() it gives A again.
	 */
	protected static final ThreadLocal<Stack<EventJobInfo>> jobInfo = new ThreadLocal<>();

	/**
	 * Keyed by event class and filled lazily. The wrapper is synchronized, but every
	 * check-then-put and every change to the listener collections inside a metadata also holds
	 * this map's monitor, since the wrapper covers neither those compound steps nor the inner
	 * collections.
	 */
	final protected Map<Class, EventMetadata> eventMetadataMap = Collections.synchronizedMap(new HashMap<>(20));
	/**
	 * Listeners registered for Event.class; on every dispatch they are appended after the class's
	 * typed listeners, whatever the event class.
	 */
	final protected List<GenericEventListener> rawListeners = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Volatile so a change made on one thread is seen by dispatching threads; it gates only
	 * listener notification, not saving, logging or external notification.
	 */
	private volatile Boolean suspendListeners = false;

	@Override
	public void addListenersForInstance(Object instance) {
		if (instance == null)
			return;

		Class clazz = instance.getClass();
		Method[] classMethods = ClassUtils.getAllMethods(clazz);

		for (Method m : classMethods) {
			EventListener annotation = m.getAnnotation(EventListener.class);

			if (null != annotation) {
				Class[] paramClasses = m.getParameterTypes();
				Collection<Method> instanceListeners = null;
				boolean hasFoundAtLeastOne = false;
				synchronized (eventMetadataMap) {
					for (Class paramClass : paramClasses) {
						// The source enum parameter is bound at dispatch; getMetadata throws
						// IllegalArgumentException for any other parameter class without @EventObject.
						if (Enum.class.equals(paramClass)) {
							continue;
						}
						EventMetadata eventMetadata = getMetadata(paramClass);

						// Since getMetadata throws rather than returning null, the flag stays
						// false only for a method with no parameters other than Enum.
						if (eventMetadata != null) {
							hasFoundAtLeastOne = true;
							// Methods are grouped per listening instance, so
							// removeListenersFromInstance can drop the whole group by that key.
							instanceListeners = eventMetadata.getInstanceListeners().computeIfAbsent(instance, (k) -> new HashSet<>(5));

							// The contains check keeps duplicates out when the same instance is
							// registered twice; static methods are skipped here without an error.
							if (!instanceListeners.contains(m) && !Modifier.isStatic(m.getModifiers())) {
								// Made accessible now so non-public methods can later be invoked
								// reflectively in notifyInstanceListeners.
								m.setAccessible(true);
								instanceListeners.add(m);
							}
						}
					}
				}
				// Rejecting a method aborts the loop over the remaining methods; methods
				// registered before it stay registered.
				if (!hasFoundAtLeastOne) {
					throw new FeatureNotSupportedException("the supplied class contains a method with @EventListener annotation, but "
							+ "  1) the method parameters are NOT of proper class (for example, the event class itself is not annotated with @Event) or "
							+ "2) the method is static");
				}
			}
		}
	}

	/**
	 * Removes the instance from every cached metadata; classes not yet scanned cannot hold it, so
	 * nothing is missed.
	 */
	@Override
	public void removeListenersFromInstance(Object instance) {
		if (instance == null)
			return;

		synchronized (eventMetadataMap) {
			for (EventMetadata eventMetadata : eventMetadataMap.values()) {
				eventMetadata.getInstanceListeners().remove(instance);
			}
		}
	}

	@Override
	public void on(Class eventClass, GenericEventListener listener) {
		if (eventClass.equals(Event.class)) {
			addToRawListeners(listener);
		} else {
			addToListeners(eventClass, listener);
		}
	}

	private void addToListeners(Class eventClass, GenericEventListener listener) {
		synchronized (eventMetadataMap) {
			// Scans the class on first use, so a listener can be registered before any event of
			// that class has been raised.
			EventMetadata metadata = getMetadata(eventClass);
			metadata.getGenericListeners().add(listener);
		}
	}

	private void addToRawListeners(GenericEventListener listener) {
		synchronized (rawListeners) {
			// Checked under the list's lock so two threads cannot both pass contains and add the
			// same listener twice.
			if (!rawListeners.contains(listener)) {
				rawListeners.add(listener);
			}
		}
	}

	@Override
	public void un(Class eventClass, GenericEventListener listener) {
		if (eventClass.equals(Event.class)) {
			removeRawListener(listener);
		} else {
			removeListener(eventClass, listener);
		}
	}

	private void removeListener(Class eventClass, GenericEventListener listener) {
		synchronized (eventMetadataMap) {
			// Plain lookup instead of getMetadata, so removing from a never-scanned or unannotated
			// class does nothing rather than throwing.
			EventMetadata metadata = eventMetadataMap.get(eventClass);
			if (metadata != null) {
				metadata.getGenericListeners().remove(listener);
			}
		}
	}

	private void removeRawListener(GenericEventListener listener) {
		synchronized (rawListeners) {
			rawListeners.remove(listener);
		}
	}

	/**
	 * Writes by id only, so the Event need not be attached; any failure, including a null event,
	 * is wrapped in EventServiceException and the transaction rolls back.
	 */
	@Override
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void updateProgressAndDescription(Event event, Integer progress, String description) throws EventServiceException {
		try {
			eventDao.updateProgressAndDescription(event.getId(), progress, description);
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public boolean existNotDismissed(Class clazz) throws EventServiceException {
		try {
			EventMetadata metadata = getMetadata(clazz);
			return gr.exists(Event.class, "dismissed", false, "name", metadata.getId());
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public boolean existNotDismissed(Identifiable job, Class clazz) throws EventServiceException {
		try {
			EventMetadata metadata = getMetadata(clazz);
			// Same match, narrowed to the job's id.
			return gr.exists(Event.class, "dismissed", false, "jobId", job.getId(), "name", metadata.getId());
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public boolean existNotDismissed(Long lParam, Long rParam, Class clazz) throws EventServiceException {
		try {
			EventMetadata metadata = getMetadata(clazz);
			return gr.exists(Event.class, "dismissed", false, "lParam", lParam, "rParam", rParam, "name", metadata.getId());
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	/**
	 * Dismissed events count too, unlike existNotDismissed.
	 */
	@Override
	@Transactional(readOnly = true)
	public boolean exist(Class clazz) throws EventServiceException {
		try {
			EventMetadata metadata = getMetadata(clazz);
			return gr.exists(Event.class, "name", metadata.getId());
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public Event getLastEventFor(Identifiable item, Class clazz) throws EventServiceException {
		try {
			EventMetadata metadata = getMetadata(clazz);
			// The item is encoded as lParam = its id and rParam = its type uuid, the same pair the
			// item-based clear methods use.
			Long rParam = resolveType(item).getTypeUuid();
			Long lParam = item.getId();

			// Newest first by added date, limited to one row, so the first element is the latest
			// event.
			List<Event> list = gr.getMultipleByAttribute(Event.class, Restriction.desc("added").max(1), "name", metadata.getId(), "lParam", lParam, "rParam",
					rParam);

			return list != null && list.size() > 0 ? list.get(0) : null;
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public Event getLastEvent(Class clazz) throws EventServiceException {
		try {
			EventMetadata metadata = getMetadata(clazz);
			// Only events stored without a job id are considered.
			List<Event> list = gr.getMultipleByAttribute(Event.class, Restriction.desc("added").max(1), "name", metadata.getId(), "jobId", null);

			return list != null && list.size() > 0 ? list.get(0) : null;
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	@Override
	public void updateTitleAndDescriptionNotDismissed(Class clazz, String title, String description) throws EventServiceException {
		try {
			EventMetadata metadata = getMetadata(clazz);
			// At most one not-dismissed event of this class is fetched and updated; nothing
			// happens when none exists.
			Event existingEvent = gr.getSingleByAttribute(Event.class, null, "dismissed", false, "name", metadata.getId());

			if (existingEvent != null) {
				existingEvent.setTitle(title).setDescription(description).setUpdated(DateTime.now());
				gr.save(existingEvent);
			}
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	@Override
	public void updateTitleAndDescriptionAndResetDismissed(Event event, String title, String description) throws EventServiceException {
		try {
			// Changes are made on the instance returned by reattach; a null result leaves nothing
			// to update.
			event = gr.reattach(event);

			if (event != null) {
				// Resets dismissed so the alarm shows again with the new text.
				event.setTitle(title).setDescription(description).setDismissed(false).setUpdated(DateTime.now());
				gr.save(event);
			}
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	/**
	 * Runs in its own new transaction, committed independently of the caller's; failures are
	 * rethrown as EventServiceException.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public void clearJobAlarms(PlatformEventConstants.SEVERITY severity, boolean dismissibleOnly, Long... id) throws EventServiceException {
		try {
			eventDao.clearJobAlarms(severity, dismissibleOnly, id);
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public void clearAllJobAlarms(boolean dismissibleOnly) throws EventServiceException {
		try {
			eventDao.clearAllJobAlarms(dismissibleOnly);
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public void clearAlarms(HasTypeId type, @N Long id, @N PlatformEventConstants.SEVERITY severity, boolean dismissibleOnly) throws EventServiceException {
		try {
			// Argument order for eventDao.clearAlarms is id, type uuid, severity, dismissibleOnly,
			// then two name arrays: the fifth lists names to keep and the sixth names to restrict
			// to, as the item-based callers below show.
			eventDao.clearAlarms(id, type.getTypeUuid(), severity, dismissibleOnly, null, null);
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public void dismissAlarmWithSource(Integer source, List<PlatformEventConstants.SEVERITY> severities, Long lParam) throws EventServiceException {
		try {
			eventDao.clearAlarmsWithSource(source, severities, lParam);
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	/**
	 * Unlike the methods above, failures here are reported to the alerter and swallowed, so
	 * callers never see them. One class is passed as a single id, several as an array built by
	 * collectEventNames.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void dismissAlarmsWithName(Identifiable job, Class... eventClass) {
		try {
			if (eventClass.length == 1) {
				EventMetadata metadata = getMetadata(eventClass[0]);
				eventDao.clearAlarmsWithName(job, metadata.getId());
			} else {
				eventDao.clearAlarmsWithName(job, collectEventNames(eventClass));
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void dismissAlarmsWithName(Class... eventClass) {
		try {
			if (eventClass.length == 1) {
				EventMetadata metadata = getMetadata(eventClass[0]);
				eventDao.clearAlarmsWithName(metadata.getId());
			} else {
				eventDao.clearAlarmsWithName(collectEventNames(eventClass));
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void dismissAlarmsWithName(String... eventNames) {
		try {
			eventDao.clearAlarmsWithName(eventNames);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void clearAlarmsByLRParam(Long lParam, Long rParam) {
		try {
			// Clears only dismissible alarms, of any severity, for the given pair.
			eventDao.clearAlarms(lParam, rParam, null, true, null, null);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class... preserveEventClass) {
		try {
			// Listed names are kept and every other dismissible alarm of the item is cleared; an
			// unannotated class throws inside the try, so nothing is cleared and the error is only
			// reported.
			String[] excludeList = new String[preserveEventClass.length];

			for (int i = 0; i < preserveEventClass.length; i++) {
				excludeList[i] = getMetadata(preserveEventClass[i]).getId();
			}

			Long rParam = resolveType(item).getTypeUuid();
			Long lParam = item.getId();

			eventDao.clearAlarms(lParam, rParam, null, true, excludeList, null);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void clearAlarmsForItem(Identifiable item) {
		// Delegates through this, so the transaction is this method's own, not
		// clearAlarmsByLRParam's.
		clearAlarmsByLRParam(item.getId(), resolveType(item).getTypeUuid());
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void clearAlarmsForItem(Identifiable item, Class... eventClass) {
		try {
			// Opposite of the preserve variant: only alarms whose names are listed are cleared.
			String[] includeList = new String[eventClass.length];

			for (int i = 0; i < eventClass.length; i++) {
				includeList[i] = getMetadata(eventClass[i]).getId();
			}

			Long rParam = resolveType(item).getTypeUuid();
			Long lParam = item.getId();

			eventDao.clearAlarms(lParam, rParam, null, true, null, includeList);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void clearAlarmsForItemByLParamAndType(Long lParam, HasTypeId type, Class eventClass) {
		try {
			String[] includeList = new String[] { getMetadata(eventClass).getId() };

			eventDao.clearAlarms(lParam, type.getTypeUuid(), null, true, null, includeList);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void dismissAlarm(Event event) {
		try {
			if (event == null) {
				return;
			}

			// The dismissed flag is set on the instance returned by reattach; a null result means
			// there is nothing to dismiss.
			event = gr.reattach(event);

			if (event == null) {
				return;
			}

			event.setDismissed(true);
			gr.save(event);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void dismissAlarms(List<Long> eventIds) {
		try {
			// Null or empty lists skip the DAO call entirely.
			if (eventIds == null || eventIds.isEmpty()) {
				return;
			}

			eventDao.clearAlarms(eventIds);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Ids come back in the same order as the classes; any unannotated class throws before the
	 * array is complete.
	 */
	private String[] collectEventNames(Class[] eventClass) {
		String[] targetIds = new String[eventClass.length];

		for (int i = 0; i < eventClass.length; i++) {
			Class clazz = eventClass[i];
			EventMetadata metadata = getMetadata(clazz);
			targetIds[i] = metadata.getId();
		}
		return targetIds;
	}

	/**
	 * Looks up, or scans and caches, under the map lock so two threads cannot both scan and store
	 * different metadata for one class. Monitors are reentrant, so callers already holding the
	 * lock may call this.
	 */
	private EventMetadata getMetadata(Class eventClass) {
		EventMetadata metadata;
		synchronized (eventMetadataMap) {
			EventMetadata cached = eventMetadataMap.get(eventClass);

			if (cached == null) {
				cached = scanEventClass(eventClass, false);
				eventMetadataMap.put(eventClass, cached);
			}
			metadata = cached;
		}

		return metadata;
	}

	/**
	 * The wrappers differ only in severity and two flags: alarms are stored with type ALARM and
	 * left undismissed unless INFO, and lazy variants save through gr.writeAndReturn instead of
	 * gr.writeInNewAndReturn.
	 */
	@Override
	public Event event(PlatformEventConstants.SEVERITY severity, E source, BasicEvent event) {
		return generateEvent(severity, source, event, false, false);
	}

	@Override
	public Event eventInfo(E source, BasicEvent event) {
		return generateEvent(PlatformEventConstants.SEVERITY.INFO, source, event, false, false);
	}

	@Override
	public Event eventWarning(E source, BasicEvent event) {
		return generateEvent(PlatformEventConstants.SEVERITY.WARNING, source, event, false, false);
	}

	@Override
	public Event eventError(E source, BasicEvent event) {
		return generateEvent(PlatformEventConstants.SEVERITY.ERROR, source, event, false, false);
	}

	@Override
	public Event alarmInfo(E source, BasicEvent event) {
		return generateEvent(PlatformEventConstants.SEVERITY.INFO, source, event, true, false);
	}

	@Override
	public Event alarmWarning(E source, BasicEvent event) {
		return generateEvent(PlatformEventConstants.SEVERITY.WARNING, source, event, true, false);
	}

	@Override
	public Event alarmWarningLazy(E source, BasicEvent event) {
		return generateEvent(PlatformEventConstants.SEVERITY.WARNING, source, event, true, true);
	}

	@Override
	public Event alarmError(E source, BasicEvent event) {
		return generateEvent(PlatformEventConstants.SEVERITY.ERROR, source, event, true, false);
	}

	@Override
	public Event alarmErrorLazy(E source, BasicEvent event) {
		return generateEvent(PlatformEventConstants.SEVERITY.ERROR, source, event, true, true);
	}

	@Override
	public void setJobInfo(@N EventJobInfo info) {
		// Null is refused so resetJobInfo remains the only way to drop context.
		if (info == null) {
			throw new IllegalArgumentException("use resetJobInfo instead of null");
		}
		synchronized (AbstractEventService.jobInfo) {
			if (AbstractEventService.jobInfo.get() == null) {
				AbstractEventService.jobInfo.set(new Stack<>());
			}
			AbstractEventService.jobInfo.get().push(info);
		}
	}

	@Override
	public EventJobInfo getJobInfo() {
		Stack<EventJobInfo> jobInfoStorage = jobInfo.get();

		// Null when nothing was pushed on this thread or every push has been reset.
		return jobInfoStorage == null || jobInfoStorage.isEmpty() ? null : jobInfoStorage.peek();
	}

	@Override
	public void resetJobInfo() {
		Stack<EventJobInfo> jobInfoStorage = jobInfo.get();

		if (jobInfoStorage == null || jobInfoStorage.isEmpty()) {
			return;
		}
		// Pops only the latest entry; earlier entries pushed on this thread stay in effect.
		jobInfoStorage.pop();
	}

	private Event generateEvent(PlatformEventConstants.SEVERITY severity, E source, BasicEvent event, boolean isAlarm, boolean isLazy) {
		if (source == null || event == null) {
			throw new IllegalArgumentException("null source or event");
		}

		Class eventClass = event.getClass();
		List<GenericEventListener> genericListeners = Collections.emptyList();
		Map<Object, Collection<Method>> instanceListeners = Collections.emptyMap();
		EventMetadata metadata;

		// Scanning, the severity check and the listener snapshot share one hold of the lock;
		// listeners are copied so they are called after the lock is released, and registrations
		// made during dispatch affect only later events.
		synchronized (eventMetadataMap) {
			metadata = eventMetadataMap.get(eventClass);
			if (metadata == null) {
				metadata = scanEventClass(eventClass, false);
				eventMetadataMap.put(eventClass, metadata);
			}

			if (!metadata.getSupportedSeverities().contains(severity)) {
				throw new IllegalArgumentException("The severity level for " + eventClass.getSimpleName()
						+ " event is wrong. Please add it to the supported severities list.");
			}

			if (!metadata.getGenericListeners().isEmpty()) {
				genericListeners = new ArrayList<>(metadata.getGenericListeners());
			}
			if (!metadata.getInstanceListeners().isEmpty()) {
				instanceListeners = new HashMap<>();
				for (Map.Entry<Object, Collection<Method>> entry : metadata.getInstanceListeners().entrySet()) {
					instanceListeners.put(entry.getKey(), new ArrayList<>(entry.getValue()));
				}
			}
		}

		Event persistedEvent = null;
		boolean hasToBeSkipped = false;

		// Classes that do not support jobs ignore both the event's and the thread's job info.
		EventJobInfo currentJobInfo = metadata.isSupportsJobs() ? getEventJobInfo(event) : EventJobInfo.EMPTY;
		Boolean isTransientInstance = event instanceof TransientAware ? ((TransientAware) event).getTransient() : null;
		// A non-null getTransient() from the event overrides the class-level flag; null falls back
		// to it.
		boolean transientEvent = isTransientInstance == null ? metadata.isTransient() : isTransientInstance;

		boolean eventPersisted = false;
		if (!transientEvent) {
			persistedEvent = new Event();

			// there's non-transient event - save it

			String title = null;
			// use provided title if such exists
			if (event instanceof TitleAware) {
				title = ((TitleAware) event).getTitle();
			} else { // otherwise leave the title empty
				title = "";
			}

			String description = null;
			if (event instanceof DescriptionAware) {
				description = ((DescriptionAware) event).getDescription();
			}
			// A missing or null description falls back to the event's toString().
			if (description == null) {
				description = event.toString();
			}

			String name = null;

			if (event instanceof NameAware) {
				name = ((NameAware) event).getName();
			}
			// Example: a NameAware event returning null is stored under the @EventObject id, the
			// same value the queries above match.
			if (name == null) {
				name = metadata.getId(); // use class-level id
			}

			if (event instanceof ParameterAware) {
				persistedEvent.setlParam(((ParameterAware) event).getLParam()).setrParam(((ParameterAware) event).getRParam());
			}

			if (event instanceof CustomInfoAware) {
				persistedEvent.setCustomInfo(((CustomInfoAware) event).getCustomInfo());
			}

			// More related entries than RelatedEntityAware.MAX_RELATED_COUNT throws here, outside
			// the save try block, so the exception reaches the caller and no listener is called.
			if (event instanceof RelatedEntityAware) {
				copyRelatedEntitiesToEvent(persistedEvent, (RelatedEntityAware) event);
			}

			// Dismissed is true for plain events and for INFO alarms. Example: alarmWarning gives
			// isAlarm true with WARNING, so dismissed is false; eventError gives isAlarm false, so
			// dismissed is true. The user comes from the thread's job info when it names one, else
			// from getCurrentUserId.
			persistedEvent.setType(isAlarm ? PlatformEventConstants.TYPE.ALARM : PlatformEventConstants.TYPE.EVENT)
					.setJobId(currentJobInfo.getJobId())
					.setName(name)
					.setTitle(title)
					.setHidden(false)
					.setDescription(description)
					.setProgress(0)
					.setSource(source.ordinal())
					.setSeverity(severity)
					.setTriggeredByUserId(resolveInitiatedByUserId())
					.setDismissed(
							!isAlarm ||
									// "info" always dismissed
									severity.equals(PlatformEventConstants.SEVERITY.INFO))
					.setDismissible(metadata.isDismissible())
					.setCritical(metadata.isCritical())
					.setAdded(DatetimeUtils.getCurrentDatetime())
					.setUpdated(DatetimeUtils.getCurrentDatetime())
					.setJobExecutionId(resolveJobExecutionId(currentJobInfo))
					.setJobScheduleName(currentJobInfo.getJobScheduleName());


			// The action execution id fills the fifth related slot only while it is still empty,
			// so it never overwrites a fifth related entry from the event.
			Long actionExecutionId = EventActionContext.actionExecutionIdFor(persistedEvent.getJobExecutionId());
			if (actionExecutionId != null && persistedEvent.getRelatedVid5() == null) {
				persistedEvent.setRelatedVid5(EventActionContext.toVid(actionExecutionId));
			}

			// When saving is refused, persistedEvent stays the built but unsaved Event; it is
			// still returned and may be passed to the external notification.
			if (isSaveAllowed(persistedEvent)) {
				try {
					EventMetadata finalMetadata = metadata;
					Event finalEvent = persistedEvent;
					ExecuteAndReturnClosure closure = new ExecuteAndReturnClosure() {
						@Override
						public Pair<Boolean, Event> execute() throws Exception {
							// For unique classes an existing not-dismissed event with the same
							// name, job id, lParam and rParam wins: the new one is not saved and
							// the pair's first value marks it as skipped.
							if (finalMetadata.isUnique()
									&&
									eventDao.existsNotDismissed(finalEvent.getName(), finalEvent.getJobId(), finalEvent.getlParam(), finalEvent.getrParam())) {

								alerter.l7debug("services.event.skipping.not.unique", finalEvent.getName());

								return new ImmutablePair<>(true, finalEvent);
							}
							Event savedEvent = gr.save(finalEvent);
							// Runs inside the same write, so an exception from onEventSaved fails
							// the whole write and lands in the catch below.
							onEventSaved(savedEvent, finalMetadata);
							return new ImmutablePair<>(false, savedEvent);
						}
					};
					Pair<Boolean, Event> result = isLazy ? gr.writeAndReturn(closure)
							: gr.writeInNewAndReturn(closure);
					hasToBeSkipped = result.getOne();
					persistedEvent = result.getTwo();
					eventPersisted = true;
				} catch (Exception e) {
					// On failure the event is treated as unsaved: null is returned, no external
					// notification is sent and listeners receive null as the stored event.
					alerter.error(e);
					persistedEvent = null;
				}
			}
		}

		// Skipped duplicates are not logged, silent classes never are, and LogAware events can opt
		// out per instance.
		if (!hasToBeSkipped && !metadata.isSilent() && (!(event instanceof LogAware) || ((LogAware) event).shouldBeLogged())) {
			logEvent(severity, event, metadata, eventPersisted);
		}

		// External notification needs a non-null event that was not skipped; the subclass then
		// decides by severity.
		if (!hasToBeSkipped && (null != persistedEvent) && isNotificationAllowed(severity)) {
			sendExternalNotification(persistedEvent, event, currentJobInfo);
		}

		// Listeners still run for skipped, failed and transient events; typed and raw listeners
		// then receive null as the stored event, as they do for silent classes. Instance listeners
		// get only the source and the event.
		if (!suspendListeners) {
			// raw listeners will be notified even if persistedEvent is null
			notifyGenericListeners(source, event, hasToBeSkipped || metadata.isSilent() ? null : persistedEvent, collectRawListeners(genericListeners));
			notifyInstanceListeners(source, event, eventClass, instanceListeners);
		}

		return persistedEvent;
	}

	/**
	 * Typed listeners come first, then raw ones; a listener registered both ways is called twice.
	 */
	private List<GenericEventListener> collectRawListeners(List<GenericEventListener> genericListeners) {
		List<GenericEventListener> list = new ArrayList<>(genericListeners);				
		synchronized(rawListeners) {
			list.addAll(this.rawListeners);
		}
		return list;
	}

	/**
	 * An explicit execution id wins; otherwise a job id is resolved through the subclass, and with
	 * neither the result is null.
	 */
	private Long resolveJobExecutionId(EventJobInfo jobInfo) {
		if (jobInfo.getJobExecutionId() != null) {
			return jobInfo.getJobExecutionId();
		} else if (jobInfo.getJobId() != null) {
			return getJobExecutionId(jobInfo.getJobId());
		}
		return null;
	}

	/**
	 * Each getJobInfo call reads the top of the current thread's stack.
	 */
	private Long	resolveInitiatedByUserId() {
		return (getJobInfo() != null) && (getJobInfo().getInitiatedByUserId() != null)
				? getJobInfo().getInitiatedByUserId()
				: getCurrentUserId()
		;
	}

	/**
	 * Fills related slots 1 to n in array order; a null or empty array leaves every slot
	 * untouched.
	 */
	private void copyRelatedEntitiesToEvent(Event event, RelatedEntityAware eventObject) {
		String[] relatedVids = eventObject.getRelatedVids();
		if (relatedVids != null && relatedVids.length > 0) {
			if (relatedVids.length > RelatedEntityAware.MAX_RELATED_COUNT) {
				throw new IllegalArgumentException("related item count is more than 5");
			}
			event.setRelatedVid1(relatedVids[0]);

			if (relatedVids.length > 1) {
				event.setRelatedVid2(relatedVids[1]);
			}
			if (relatedVids.length > 2) {
				event.setRelatedVid3(relatedVids[2]);
			}
			if (relatedVids.length > 3) {
				event.setRelatedVid4(relatedVids[3]);
			}
			if (relatedVids.length > 4) {
				event.setRelatedVid5(relatedVids[4]);
			}
		}
	}

	/**
	 * Each listener runs in its own try, so one failing listener is reported and the rest still
	 * run.
	 */
	private void notifyGenericListeners(E source, BasicEvent event, @N Event databaseEvent, List<GenericEventListener> genericListeners) {
		for (GenericEventListener listener : genericListeners) {
			try {
				listener.handleEvent(source, event, databaseEvent);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}

	private void notifyInstanceListeners(E source, BasicEvent event, Class eventClass, Map<Object, Collection<Method>> listeners) {
		for (Object instance : listeners.keySet()) {
			// Arguments are built per parameter position: Enum receives the source, the exact
			// event class receives the event, any other type gets null. Dispatch uses the event's
			// runtime class, so a method registered under a superclass parameter is not called for
			// subclass events.
			for (Method m : listeners.get(instance)) {
				try {
					List<Object> paramValues = new ArrayList<>(2);

					for (Class paramClass : m.getParameterTypes()) {
						if (Enum.class.equals(paramClass)) {
							paramValues.add(source);
						} else if (eventClass.equals(paramClass)) {
							paramValues.add(event);
						} else {
							paramValues.add(null);
						}
					}

					m.invoke(instance, paramValues.toArray());
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		}
	}

	private void logEvent(PlatformEventConstants.SEVERITY severity, BasicEvent event, EventMetadata metadata, boolean eventPersisted) {
		// A custom alerter set through setCustomAlerterFor replaces the default for this class.
		Alerter targetAlerter = metadata.getCustomAlerter() == null ? alerter : metadata.getCustomAlerter();
		// The localized not-saved note is added when nothing was stored, unless the class is
		// transient. Example: a failed save of a non-transient class logs the id, the note, then
		// the English text.
		String message = metadata.getId()
				+ (eventPersisted || metadata.isTransient() ? "" : " " + LangPlatformComponents.get("services.event.not.saved"))
				+ ": " + event.toEnglishString();

		switch (severity) {
			case DEBUG:
				targetAlerter.debug(message);
				break;
			case INFO:
				targetAlerter.info(message);
				break;
			case WARNING:
				targetAlerter.warn(message);
				break;
			// ERROR and any other severity log at error level.
			default:
				targetAlerter.error(message);
		}
	}

	/**
	 * Sources are tried in order: the event's own job info, then the top of the thread's stack,
	 * then EventJobInfo.EMPTY.
	 */
	private EventJobInfo getEventJobInfo(BasicEvent event) {
		EventJobInfo currentJobInfo = null;
		if (event instanceof JobAware) {
			currentJobInfo = ((JobAware) event).getJobInfo();
		}
		if (currentJobInfo == null) { // if there's no jobInfo inside the event,
			// let's try get it from current thread
			currentJobInfo = getJobInfo();

			// Writes the thread's job info back into the event, so raising an event can change the
			// event object.
			if (currentJobInfo != null && event instanceof JobAware) { // and if found, let's add it to the event
				((JobAware) event).setJobInfo(currentJobInfo);
			}
		}

		if (currentJobInfo == null) {
			// let's add empty to simplify further checks
			currentJobInfo = EventJobInfo.EMPTY;
		}
		return currentJobInfo;
	}

	/**
	 * Scans any class not yet known; the setting lasts as long as its cached metadata.
	 */
	public void setCustomAlerterFor(Alerter alerter, Class... eventClasses) {
		synchronized (eventMetadataMap) {
			for (Class eventClass : eventClasses) {
				EventMetadata metadata = getMetadata(eventClass);
				metadata.setCustomAlerter(alerter);
			}
		}
	}

	/**
	 * Used only when the thread's job info names no initiating user.
	 */
	protected abstract Long getCurrentUserId();

	/**
	 * Consulted after saving; false suppresses sendExternalNotification.
	 */
	protected abstract boolean isNotificationAllowed(PlatformEventConstants.SEVERITY severity);

	/**
	 * Decides for each built Event whether it is written at all; the unique check runs only when
	 * this returns true.
	 */
	protected abstract boolean isSaveAllowed(Event event);

	protected void onEventSaved(Event event, EventMetadata metadata) {
		// do nothing. Must be implemented in inheritors if needed
	}

	/**
	 * Receives the stored or built Event, the original event object and the resolved job info,
	 * which is EMPTY when none applies.
	 */
	protected abstract void sendExternalNotification(@N Event event, BasicEvent basicEvent, EventJobInfo info);

	/**
	 * Supplies the type uuid used as rParam by the item-based queries and clears.
	 */
	protected abstract HasTypeId resolveType(Identifiable item);

	/**
	 * Called only when job info has a job id but no execution id.
	 */
	protected abstract Long getJobExecutionId(Long jobId);


	private EventMetadata scanEventClass(Class clazz, boolean ignoreUnannotated) {
		EventObject anno = (EventObject) clazz.getAnnotation(EventObject.class);

		if (anno == null) {
			if (ignoreUnannotated) {
				return null;
			}
			throw new IllegalArgumentException("The event is not properly annotated. Use @EventObject.");
		}

		// The behaviour flags used during dispatch all come from the annotation, read once and
		// then cached.
		return new EventMetadata(anno.uuid(), anno.id(), CollectionUtils.set(anno.supportedSeverities()), anno.isTransient(),
				anno.dismissible(), anno.unique(), anno.isCritical(), anno.isSilent(),
				anno.supportsJobs());
	}

	/**
	 * Acts on a job's not-dismissed alarms in a new transaction that rolls back on any throwable.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	public void toggleJobAlarms(boolean hidden, Long jobId) throws
			EventServiceException {
		try {
			eventDao.toggleJobNonDismissedAlarms(hidden, jobId);
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	/**
	 * Joins the caller's transaction rather than starting a new one, and returns the count
	 * reported by the DAO.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public int removeOlderThan(DateTime killAllBefore) throws EventServiceException {
		try {
			return eventDao.removeOlderThan(killAllBefore);
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}

	/**
	 * Failures are reported, not thrown.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void removeAlarmsByLRParam(Long lParam, Long rParam) {
		try {
			eventDao.removeAlarms(lParam, rParam);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Same single-versus-array split as dismissAlarmsWithName, but through the DAO's remove calls.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	@Override
	public void removeAlarmsWithName(Class... eventClass) {
		try {
			if (eventClass.length == 1) {
				EventMetadata metadata = getMetadata(eventClass[0]);
				eventDao.removeAlarmsWithName(metadata.getId());
			} else {
				eventDao.removeAlarmsWithName(collectEventNames(eventClass));
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Affects every thread using this instance until resumeListeners; events raised meanwhile are
	 * not replayed to listeners.
	 */
	@Override
	public void suspendListeners() {
		this.suspendListeners = true;
	}

	@Override
	public void resumeListeners() {
		this.suspendListeners = false;
	}
}
