/*
 * Records, logs and broadcasts application events and alarms, and offers queries and bulk updates
 * over the stored Event rows. Event classes carry an @EventObject annotation; its attributes are
 * read once into EventMetadata and cached per class in eventMetadataMap, which also holds the
 * listeners registered through on and addListenersForInstance. Every event and alarm entry point
 * funnels into generateEvent, which builds an Event from the optional capability interfaces the
 * event object implements, saves it unless it is transient or refused, logs it, sends an external
 * notification and finally calls the listeners. Query and clearing methods turn event classes into
 * their metadata id, which is stored as the Event name, and delegate to EventDao or
 * GenericResolver. Subclasses supply the current user, item type, job execution and notification
 * policy through the abstract hooks.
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
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.dto.EventMetadata;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.interfaces.DescriptionAware;
import com.company.product.services.event.core.interfaces.EventGenerator;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.NameAware;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.interfaces.TitleAware;
import com.company.product.services.event.core.interfaces.TransientAware;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.LangPlatform;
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

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.services.event.PlatformEventConstants.SEVERITY.ERROR;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.INFO;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.WARNING;

/**
 * E is the enum whose constants identify where an event came from; generateEvent persists only the
 * constant's ordinal as the Event source.
 */
public abstract class AbstractEventService<E extends Enum> implements EventGenerator<E> {

    @Autowired
    @Qualifier("AlerterEvent")
    protected Alerter alerter;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected EventDao eventDao;

    /**
     * Job context for the current thread, shared by every instance of every subclass because the
     * field is static. getEventJobInfo falls back to it when an event carries no job info of its
     * own, and a value stays on the thread until setJobInfo replaces it.
     */
    protected static ThreadLocal<EventJobInfo> jobInfo = new ThreadLocal<>();

    /**
     * Per-class cache of annotation metadata together with that class's generic and instance
     * listeners. Every access to the map in this class goes through a block synchronized on the
     * map itself, so the synchronizedMap wrapper and the explicit locks share one monitor. Entries
     * are created lazily and never removed.
     */
    protected final Map<Class, EventMetadata> eventMetadataMap = Collections.synchronizedMap(new HashMap<Class, EventMetadata>(20));

    @Override
    public void addListenersForInstance(final Object instance) {
        if(instance == null){
            return;
        }
        final Class clazz = instance.getClass();
        final Method[] classMethods = ClassUtils.getAllMethods(clazz);

        for(Method m : classMethods){
            EventListener annotation = m.getAnnotation(EventListener.class);
            if(annotation != null){
                final Class[] paramClasses = m.getParameterTypes();
                Collection<Method> instanceListeners = null;
                boolean hasFoundAtLeastOne = false;
                // One lock covers the scan of all parameters, so a method with several event
                // parameters is registered under each of them in one step.
                synchronized (eventMetadataMap){
                    for(Class paramClass : paramClasses) {
                        // Only parameter types annotated with @EventObject are looked up, so
                        // getMetadata cannot throw here. Other parameter types, such as the source
                        // enum, are ignored, and a method taking two event classes is registered
                        // under both.
                        EventMetadata eventMetadata = paramClass.isAnnotationPresent(EventObject.class) ? getMetadata(paramClass) : null;
                        if (eventMetadata != null) {
                            hasFoundAtLeastOne = true;
                            instanceListeners = eventMetadata.getInstanceListeners().get(instance);
                            if (instanceListeners == null) {
                                // Methods are grouped per instance in a HashSet, so registering
                                // the same instance twice does not add a method twice.
                                eventMetadata.getInstanceListeners().put(instance, instanceListeners = new HashSet<>(5));
                            }
                            if (!instanceListeners.contains(m)) {
                                // Static methods are not registered, yet they still count as
                                // found, so they do not raise the exception below.
                                if (Modifier.isStatic(m.getModifiers())) {
                                    // we won't track static methods
                                } else {
                                    // setAccessible lets notifyInstanceListeners invoke private or
                                    // otherwise inaccessible listener methods through reflection.
                                    m.setAccessible(true);
                                    instanceListeners.add(m);
                                }
                            }
                        }
                    }
                }
                // Raised for an annotated method none of whose parameter types is an @EventObject
                // class, for example one whose only parameter is the source enum. Methods
                // registered earlier in this loop stay registered.
                if(!hasFoundAtLeastOne){
                    throw new FeatureNotSupportedException("the supplied class contains a method with @EventListener annotation, but " +
                            "  1) the method parameters are NOT of proper class (for example, the event class itself is not annotated with @Event) " +
                            "or 2) the method is static");
                }
            }
        }
    }

    @Override
    public void removeListenersFromInstance(final Object instance) {
        if(instance == null){
            return;
        }
        // Removes the instance from every cached event class. Classes that were never scanned hold
        // no listeners, so nothing is lost by skipping them.
        synchronized (eventMetadataMap) {
            for (EventMetadata eventMetadata : eventMetadataMap.values()) {
                eventMetadata.getInstanceListeners().remove(instance);
            }
        }
    }

    @Override
    public void on(final Class eventClass, final GenericEventListener listener) {
        // getMetadata creates the cache entry when it is missing, so registering on a class
        // without @EventObject fails with IllegalArgumentException.
        synchronized (eventMetadataMap) {
            EventMetadata metadata = getMetadata(eventClass);
            metadata.getGenericListeners().add(listener);
        }
    }

    @Override
    public void un(final Class eventClass, final GenericEventListener listener) {
        synchronized (eventMetadataMap) {
            // Uses a plain get rather than getMetadata, so unregistering from a class that was
            // never used is a no-op and creates no entry.
            EventMetadata metadata = eventMetadataMap.get(eventClass);
            if(metadata != null){
                metadata.getGenericListeners().remove(listener);
            }
        }
    }

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateProgressAndDescription(final Event event, final Integer progress, final String description) throws EventServiceException {
        try {
            // Any failure, unchecked ones included, is wrapped in EventServiceException; with
            // rollbackFor Throwable the transaction is rolled back for it.
            eventDao.updateProgressAndDescription(event.getId(), progress, description);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public boolean existNotDismissed(final Class clazz) throws EventServiceException {
        try {
            // The metadata id is what generateEvent stores as the Event name when the event object
            // supplies no name of its own, so only events named that way are matched here.
            final EventMetadata metadata = getMetadata(clazz);
            return gr.exists(Event.class, "dismissed", false, "name", metadata.getId());
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public boolean existNotDismissed(final Identifiable job, final Class clazz) throws EventServiceException {
        try {
            final EventMetadata metadata = getMetadata(clazz);
            // Same check as above, further restricted to rows whose jobId equals the given job's
            // id.
            return gr.exists(Event.class, "dismissed", false, "jobId", job.getId(), "name", metadata.getId());
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public boolean exist(final Class clazz) throws EventServiceException {
        try {
            final EventMetadata metadata = getMetadata(clazz);
            return gr.exists(Event.class, "name", metadata.getId());
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Event getLastEventFor(final Identifiable item, final Class clazz) throws EventServiceException {
        try {
            final EventMetadata metadata = getMetadata(clazz);
            // Items are matched the way ParameterAware events store them: lParam holds the item id
            // and rParam the type uuid returned by the subclass's resolveType.
            final Long rParam = resolveType(item).getTypeUuid();
            final Long lParam = item.getId();
            // Rows are sorted newest first by the added timestamp and limited to one, so the first
            // element, if any, is the latest event; a null or empty list yields null.
            final List<Event> list = gr.getMultipleByAttribute(Event.class, Restriction.desc("added").max(1), "name", metadata.getId(), "lParam", lParam, "rParam", rParam);
            return list != null && list.size() > 0 ? list.get(0) : null;
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Override
    public void updateTitleAndDescriptionNotDismissed(final Class clazz, final String title, final String description) throws EventServiceException {
        try {
            final EventMetadata metadata = getMetadata(clazz);
            // Fetches a single non-dismissed event of this class and writes only if one exists.
            // This method carries no @Transactional annotation of its own.
            final Event existingEvent = gr.getSingleByAttribute(Event.class, null, "dismissed", false, "name", metadata.getId());
            if(existingEvent != null){
                existingEvent.setTitle(title)
                        .setDescription(description)
                        .setUpdated(DateTime.now());
                gr.save(existingEvent);
            }
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Override
    public void updateTitleAndDescriptionAndResetDismissed(Event event, String title, String description) throws EventServiceException {
        try {
            // If reattach returns null, the update is skipped without error.
            event = gr.reattach(event);
            if(event != null) {
                // Clearing dismissed re-opens the event as an active alarm, and the updated
                // timestamp is refreshed.
                event.setTitle(title).setDescription(description).setDismissed(false).setUpdated(DateTime.now());
                gr.save(event);
            }
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * REQUIRES_NEW runs the work in its own transaction, so it commits or fails independently of
     * any transaction the caller has open; the other clearing methods below use the same setting.
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void clearJobAlarms(final PlatformEventConstants.SEVERITY severity, final boolean dismissibleOnly, final Long... id) throws EventServiceException {
        try {
            eventDao.clearJobAlarms(severity, dismissibleOnly, id);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void clearAllJobAlarms(final boolean dismissibleOnly) throws EventServiceException {
        try {
            eventDao.clearAllJobAlarms(dismissibleOnly);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void clearAlarms(final HasTypeId type, @N final Long id,
                            @N final SEVERITY severity, final boolean dismissibleOnly) throws EventServiceException {
        try {
            // The id fills the lParam position and the type uuid the rParam position, matching how
            // getLastEventFor identifies items; the two trailing nulls mean no exclude list and no
            // include list of names.
            eventDao.clearAlarms(id, type.getTypeUuid(), severity, dismissibleOnly, null, null);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void dismissAlarmWithSource(final Integer source, final List<PlatformEventConstants.SEVERITY> severities, final Long lParam) throws EventServiceException {
        try {
            eventDao.clearAlarmsWithSource(source, severities, lParam);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void removeAlarmsWithName(final Class... eventClass) {
        // Failures in this group of methods are reported to the alerter and swallowed rather than
        // thrown, so callers cannot tell from the call whether anything was removed.
        try {
            // One class goes through the single-name DAO overload; any other count, zero included,
            // goes through the array overload via collectEventNames, which returns an empty array
            // for zero classes.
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

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void dismissAlarmsWithName(final Identifiable job, final Class... eventClass) {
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

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void dismissAlarmsWithName(final Class... eventClass) {
        try {
            if (eventClass.length == 1) {
                EventMetadata metadata = getMetadata(eventClass[0]);
                // An unannotated class makes getMetadata throw IllegalArgumentException, which
                // ends in the alerter below like any DAO failure.
                eventDao.clearAlarmsWithName(metadata.getId());
            } else {
                eventDao.clearAlarmsWithName(collectEventNames(eventClass));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void dismissAlarmsWithName(final String... eventNames) {
        try {
            eventDao.clearAlarmsWithName(eventNames);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void clearAlarmsByLRParam(final Long lParam, final Long rParam) {
        try {
            // Passes no severity, dismissibleOnly true and neither an exclude nor an include list
            // of names, so only the item's lParam and rParam narrow the call.
            eventDao.clearAlarms(lParam, rParam, null, true, null, null);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void removeAlarmsByLRParam(final Long lParam, final Long rParam) {
        try {
            eventDao.removeAlarms(lParam, rParam);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void clearAlarmsWithPreservedEventsForItem(final Identifiable item, final Class... preserveEventClass) {
        try {
            // The names of the preserved classes go in the exclude position of clearAlarms; the
            // include variant further down uses the last position instead.
            final String[] excludeList = new String[preserveEventClass.length];
            for (int i = 0; i < preserveEventClass.length; i++) {
                excludeList[i] = getMetadata(preserveEventClass[i]).getId();
            }
            final Long rParam = resolveType(item).getTypeUuid();
            final Long lParam = item.getId();
            eventDao.clearAlarms(lParam, rParam, null, true, excludeList, null);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public void clearAlarmsForItem(final Identifiable item) {
        // Resolves the item to its id and type uuid and reuses clearAlarmsByLRParam, which reports
        // its own failures to the alerter. A failure in getId or resolveType happens before that
        // call and is thrown to the caller.
        clearAlarmsByLRParam(item.getId(), resolveType(item).getTypeUuid());
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void clearAlarmsForItem(final Identifiable item, final Class... eventClass) {
        try {
            // Only the listed classes are targeted: their names go in the last, include position
            // of clearAlarms.
            final String[] includeList = new String[eventClass.length];
            for (int i = 0; i < eventClass.length; i++) {
                includeList[i] = getMetadata(eventClass[i]).getId();
            }
            final Long rParam = resolveType(item).getTypeUuid();
            final Long lParam = item.getId();
            eventDao.clearAlarms(lParam, rParam, null, true, null, includeList);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void dismissAlarm(Event event) {
        try {
            // A null event, or one that reattach cannot return, ends the call without saving.
            if(event == null){
                return;
            }
            event = gr.reattach(event);
            if(event == null){
                return;
            }
            event.setDismissed(true);
            gr.save(event);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void dismissAlarms(List<Long> eventIds) {
        try {
            // A null or empty list returns before the DAO is touched.
            if(eventIds == null || eventIds.isEmpty()){
                return;
            }
            eventDao.clearAlarms(eventIds);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Maps each class to its metadata id, keeping the order of the input. An unannotated class
     * throws IllegalArgumentException, which every caller in this class reports to the alerter.
     */
    private String[] collectEventNames(final Class[] eventClass) {
        final String[] targetIds = new String[eventClass.length];
        for (int i = 0; i < eventClass.length; i++) {
            targetIds[i] = getMetadata(eventClass[i]).getId();
        }
        return targetIds;
    }

    /**
     * Lazily scans and caches a class's metadata. The monitor is reentrant, so callers that
     * already hold it, such as on or addListenersForInstance, can call this freely.
     */
    private EventMetadata getMetadata(final Class eventClass) {
        synchronized (eventMetadataMap) {
            EventMetadata cachedMetadata = eventMetadataMap.get(eventClass);
            if (cachedMetadata == null) {
                cachedMetadata = scanEventClass(eventClass, false);
                eventMetadataMap.put(eventClass, cachedMetadata);
            }
            return cachedMetadata;
        }
    }

    @Override
    public Event event(final SEVERITY severity, final E source, final BasicEvent event) {
        // The last two flags are isAlarm and isLazy. Plain events are never lazy, so their save
        // always goes through writeInNewAndReturn.
        return generateEvent(severity, source, event, false, false);
    }

    @Override
    public Event eventInfo(final E source, final BasicEvent event) {
        return generateEvent(INFO, source, event, false, false);
    }

    @Override
    public Event eventWarning(final E source, final BasicEvent event) {
        return generateEvent(WARNING, source, event, false, false);
    }

    @Override
    public Event eventError(final E source, final BasicEvent event) {
        return generateEvent(ERROR, source, event, false, false);
    }

    @Override
    public Event alarmInfo(final E source, final BasicEvent event) {
        // An INFO alarm is still stored with dismissed set, because generateEvent marks every INFO
        // event dismissed, alarm or not.
        return generateEvent(INFO, source, event, true, false);
    }

    @Override
    public Event alarmWarning(final E source, final BasicEvent event) {
        return generateEvent(WARNING, source, event, true, false);
    }

    @Override
    public Event alarmWarningLazy(final E source, final BasicEvent event) {
        return generateEvent(WARNING, source, event, true, true);
    }

    @Override
    public Event alarmError(final E source, final BasicEvent event) {
        return generateEvent(ERROR, source, event, true, false);
    }

    @Override
    public Event alarmErrorLazy(final E source, final BasicEvent event) {
        return generateEvent(ERROR, source, event, true, true);
    }

    @Override
    public void setJobInfo(@N EventJobInfo info) {
        // Stores the job context for the calling thread only. It applies to later events on this
        // thread whose metadata supports jobs and which carry no job info of their own; passing
        // null makes those events fall back to EventJobInfo.EMPTY.
        jobInfo.set(info);
    }

    @Override
    public EventJobInfo getJobInfo() {
        return jobInfo.get();
    }

    private Event generateEvent(final PlatformEventConstants.SEVERITY severity, final E source, final BasicEvent event,
                                final boolean isAlarm, final boolean isLazy) {

        // A null source or event is rejected before any metadata is looked up or anything is
        // saved.
        if (source == null || event == null) {
            throw new IllegalArgumentException("null source or event");
        }
        final Class eventClass = event.getClass();
        List<GenericEventListener> genericListeners = Collections.emptyList();
        Map<Object, Collection<Method>> instanceListeners = Collections.emptyMap();
        EventMetadata metadata;

        // Under the lock the metadata is fetched or created, the severity is checked, and the
        // outer listener collections are copied. Listeners are called later without holding the
        // lock, and registrations made in the meantime do not affect this event.
        synchronized (eventMetadataMap) {
            metadata = eventMetadataMap.get(eventClass);
            if (metadata == null) {
                metadata = scanEventClass(eventClass, false);
                eventMetadataMap.put(eventClass, metadata);
            }
            // A severity missing from the annotation's supportedSeverities throws
            // IllegalArgumentException to the caller; nothing is saved, logged or notified.
            if (!metadata.getSupportedSeverities().contains(severity)) {
                throw new IllegalArgumentException("The severity level for " + eventClass.getSimpleName() + " event is wrong. Please add it to the supported severities list.");
            }
            if (metadata.getGenericListeners().size() > 0) {
                genericListeners = new ArrayList<>(metadata.getGenericListeners());
            }
            if (metadata.getInstanceListeners().size() > 0) {
                instanceListeners = new HashMap<>(metadata.getInstanceListeners());
            }
        }

        Event persistedEvent = null;
        boolean hasToBeSkipped = false;
        // Events whose metadata does not support jobs always get EventJobInfo.EMPTY, ignoring both
        // JobAware and the thread-local context.
        final EventJobInfo currentJobInfo = metadata.isSupportsJobs() ? getEventJobInfo(event) : EventJobInfo.EMPTY;

        // A TransientAware event can override the annotation per instance; a null from
        // getTransient falls back to the metadata flag. Transient events are never built or saved,
        // so the method returns null for them and sends no external notification, while logging
        // and listeners still run.
        final Boolean isTransientInstance = event instanceof TransientAware ? ((TransientAware) event).getTransient() : null;
        final boolean transientEvent = isTransientInstance == null ? metadata.isTransient() : isTransientInstance;
        boolean eventPersisted = false;

        if (!transientEvent) {
            persistedEvent = new Event();

            String title = null;
            // Events that are not TitleAware get an empty title; a TitleAware event that returns
            // null keeps null.
            if (event instanceof TitleAware) {
                title = ((TitleAware) event).getTitle();
            } else {
                title = "";
            }

            String description = null;
            if (event instanceof DescriptionAware) {
                description = ((DescriptionAware) event).getDescription();
            }
            // The description falls back to toString both for events that are not DescriptionAware
            // and for those that return null.
            if (description == null) {
                description = event.toString();
            }

            String name = null;
            if (event instanceof NameAware) {
                name = ((NameAware) event).getName();
            }
            // Without a name of its own, the event is stored under the metadata id, which is what
            // the class-based query and clearing methods match on.
            if (name == null) {
                name = metadata.getId();
            }

            if (event instanceof ParameterAware) {
                persistedEvent.setlParam( ((ParameterAware) event).getLParam())
                        .setrParam(((ParameterAware) event).getRParam());
            }

            if (event instanceof CustomInfoAware) {
                persistedEvent.setCustomInfo(((CustomInfoAware) event).getCustomInfo());
            }

            // copyRelatedEntitiesToEvent throws for more than five related ids. That exception is
            // not caught here and reaches the caller before anything is saved.
            if (event instanceof RelatedEntityAware) {
                copyRelatedEntitiesToEvent(persistedEvent, (RelatedEntityAware) event);
            }

            // dismissed is !isAlarm || INFO, so eventError stores true, alarmWarning false and
            // alarmInfo true. The job execution id comes from the job info if it is set, else from
            // getJobExecutionId when a job id exists, else null. The source is stored as the enum
            // ordinal, so the position of each constant determines the stored value.
            persistedEvent.setType(isAlarm ? PlatformEventConstants.TYPE.ALARM : PlatformEventConstants.TYPE.EVENT)
                    .setJobId(currentJobInfo.getJobId())
                    .setName(name)
                    .setTitle(title)
                    .setHidden(false)
                    .setDescription(description)
                    .setProgress(0)
                    .setSource(source.ordinal())
                    .setSeverity(severity)
                    .setTriggeredByUserId(getCurrentUserId())
                    .setDismissed(!isAlarm || severity.equals(INFO))
                    .setDismissible(metadata.isDismissible())
                    .setCritical(metadata.isCritical())
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setJobExecutionId(currentJobInfo.getJobExecutionId() != null ? currentJobInfo.getJobExecutionId() : (currentJobInfo.getJobId() != null ? getJobExecutionId(currentJobInfo.getJobId()) : null))
                    .setJobScheduleName(currentJobInfo.getJobScheduleName());

            // If isSaveAllowed refuses, the event is not stored but is still returned, is logged
            // as not saved unless the metadata is transient, and may be passed to
            // sendExternalNotification.
            if (isSaveAllowed(persistedEvent)) {
                try {
                    final EventMetadata finalMetadata = metadata;
                    final Event finalEvent = persistedEvent;
                    final ExecuteAndReturnClosure closure = new ExecuteAndReturnClosure() {
                        @Override
                        public Pair<Boolean, Event> execute() throws Exception {
                            // For unique event classes, an existing non-dismissed event with the
                            // same name, job and parameters suppresses the save. The pair's first
                            // element flags that skip, and the second is then the unsaved event.
                            // The check and the save run inside one closure, in a single call to
                            // gr.
                            if (finalMetadata.isUnique() && eventDao.existsNotDismissed(finalEvent.getName(), finalEvent.getJobId(), finalEvent.getlParam(), finalEvent.getrParam())) {
                                alerter.l7debug("services.event.skipping.not.unique", finalEvent.getName());
                                return new ImmutablePair<Boolean, Event>(Boolean.TRUE, finalEvent);
                            } else {
                                return new ImmutablePair<Boolean, Event>(Boolean.FALSE, gr.save(finalEvent));
                            }
                        }
                    };
                    // Lazy alarms run the closure through writeAndReturn; all other events go
                    // through writeInNewAndReturn.
                    final Pair<Boolean, Event> result =
                            isLazy ?
                                    gr.writeAndReturn(closure) :
                                    gr.writeInNewAndReturn(closure);

                    hasToBeSkipped = result.getOne();
                    persistedEvent = result.getTwo();
                    // eventPersisted is set even when a unique duplicate was skipped; in that case
                    // hasToBeSkipped suppresses logging and notification anyway.
                    eventPersisted = true;
                } catch (Exception e) {
                    // A failed save is logged and not rethrown: the unsaved event is returned,
                    // hasToBeSkipped stays false, and logEvent marks it as not saved.
                    alerter.error(e);
                }
            }
        }
        // Silent classes are not logged, and skipped duplicates are neither logged nor externally
        // notified.
        if (!hasToBeSkipped && !metadata.isSilent()) {
            logEvent(severity, event, metadata, eventPersisted);
        }
        if (!hasToBeSkipped && persistedEvent != null && isNotificationAllowed(severity)) {
            sendExternalNotification(persistedEvent, event, currentJobInfo);
        }
        // Listeners run for every event that passed validation, including transient, refused,
        // failed and skipped duplicate ones, using the copies taken under the lock.
        notifyGenericListeners(source, event, genericListeners);
        notifyInstanceListeners(source, event, eventClass, instanceListeners);
        return persistedEvent;
    }

    /**
     * Fills the related-id columns in order: for three ids, slots 1 to 3 are set while 4 and 5
     * keep the new Event's values. A null or empty array sets nothing, and six or more ids throw
     * IllegalArgumentException.
     */
    private void copyRelatedEntitiesToEvent(final Event event, final RelatedEntityAware eventObject) {
        final String[] relatedVids = eventObject.getRelatedVids();
        if (relatedVids != null && relatedVids.length > 0) {
            if (relatedVids.length > 5) {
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

    private void notifyGenericListeners(final E source, final BasicEvent event, final List<GenericEventListener> genericListeners) {
        for (final GenericEventListener listener : genericListeners) {
            // Each listener has its own try, so a failing listener is reported and the rest still
            // run.
            try {
                listener.handleEvent(source, event);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void notifyInstanceListeners(final E source, final BasicEvent event,
                                         final Class eventClass,
                                         final Map<Object, Collection<Method>> listeners) {
        for (final Object instance : listeners.keySet()) {
            for (final Method m : listeners.get(instance)) {
                try {
                    // Arguments are bound by declared parameter type: exactly Enum receives the
                    // source, exactly the event's own class receives the event, and anything else
                    // gets null. A listener declared as (Enum, the event class) gets (source,
                    // event), while a parameter typed as a specific enum receives null. A
                    // primitive parameter makes invoke fail on the null, and that failure is
                    // reported below.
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
                    // Exceptions thrown by the listener arrive wrapped by reflection and, like
                    // argument errors, go to the alerter without stopping the remaining listeners.
                    m.invoke(instance, paramValues.toArray());
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    private void logEvent(final SEVERITY severity, final BasicEvent event, final EventMetadata metadata, boolean eventPersisted) {
        // A custom alerter set through setCustomAlerterFor replaces the injected one for this
        // class's events.
        Alerter targetAlerter = metadata.getCustomAlerter() == null ? alerter : metadata.getCustomAlerter();
        // For metadata id X and a saved event, the message is X, a colon and the event's toString.
        // An unsaved event of a non-transient class gets the localized not-saved text inserted
        // after the id.
        final String message = metadata.getId() +
                (eventPersisted || metadata.isTransient() ? "" : " " + LangPlatform.get("services.event.not.saved")) +
                ": " + event.toString();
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
            // Any severity other than DEBUG, INFO or WARNING, ERROR included, is logged as an
            // error.
            default:
                targetAlerter.error(message);
        }
    }

    /**
     * Priority is the event's own job info, then the thread-local value, then EventJobInfo.EMPTY.
     * When the thread-local value is used, it is written back into a JobAware event, so that event
     * carries it afterwards.
     */
    private EventJobInfo getEventJobInfo(final BasicEvent event) {
        EventJobInfo currentJobInfo = null;
        if (event instanceof JobAware) {
            currentJobInfo = ((JobAware) event).getJobInfo();
        }
        if (currentJobInfo == null) {
            currentJobInfo = jobInfo.get();
            if (currentJobInfo != null && event instanceof JobAware) {
                ((JobAware) event).setJobInfo(currentJobInfo);
            }
        }
        if (currentJobInfo == null) {
            currentJobInfo = EventJobInfo.EMPTY;
        }
        return currentJobInfo;
    }

    public void setCustomAlerterFor(final Alerter alerter, final Class... eventClasses) {
        // All classes are updated under one lock, and missing metadata entries are created so the
        // alerter also applies to classes not yet used. An unannotated class throws
        // IllegalArgumentException and leaves the classes before it in the array already updated.
        synchronized (eventMetadataMap) {
            for (final Class eventClass : eventClasses) {
                final EventMetadata metadata = getMetadata(eventClass);
                metadata.setCustomAlerter(alerter);
            }
        }
    }

    /**
     * Stored as triggeredByUserId on every event that is built for saving.
     */
    protected abstract Long getCurrentUserId();

    /**
     * Gate for sendExternalNotification, checked for each non-transient event that was not skipped
     * as a duplicate.
     */
    protected abstract boolean isNotificationAllowed(PlatformEventConstants.SEVERITY severity);

    /**
     * Called with the fully built event; returning false keeps it out of storage without stopping
     * logging, notification or listeners.
     */
    protected abstract boolean isSaveAllowed(Event newEvent);

    /**
     * Called only with a non-null Event that was not skipped as a duplicate; that Event may not
     * have been saved.
     */
    protected abstract void sendExternalNotification(@N Event persistedEvent, BasicEvent event, EventJobInfo currentJobInfo);

    /**
     * Supplies the type uuid used as rParam when events are looked up or cleared for an item.
     */
    protected abstract HasTypeId resolveType(Identifiable item);

    /**
     * Consulted only when the job info has a job id but no execution id.
     */
    protected abstract Long getJobExecutionId(Long jobId);

    /**
     * Every call site passes false for ignoreUnannotated, so an unannotated class throws
     * IllegalArgumentException instead of caching null.
     */
    private EventMetadata scanEventClass(Class clazz, boolean ignoreUnannotated) {
        EventObject anno = (EventObject) clazz.getAnnotation(EventObject.class);

        if (anno == null) {
            if (ignoreUnannotated) {
                return null;
            } else {
                throw new IllegalArgumentException("The event is not properly annotated. Use @EventObject.");
            }
        }
        // The annotation attributes are copied once; the listeners and custom alerter added later
        // live on this metadata object, not on the annotation.
        return new EventMetadata(anno.uuid(),
                anno.id(), CollectionUtils.set(anno.supportedSeverities()),
                anno.isTransient(),
                anno.dismissible(),
                anno.unique(),
                anno.isCritical(),
                anno.isSilent(),
                anno.supportsJobs());
    }

    /**
     * Uses the default propagation, unlike the REQUIRES_NEW clearing methods, so it joins a
     * transaction the caller already has; any failure is wrapped and, through rollbackFor
     * Throwable, rolls it back.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void toggleJobAlarms(boolean hidden, Long jobId) throws EventServiceException {
        try {
            eventDao.toggleJobNonDismissedAlarms(hidden, jobId);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeOlderThan(final DateTime killAllBefore) throws EventServiceException {
        try {
            // killAllBefore is passed unchanged to the DAO; failures are wrapped in
            // EventServiceException and roll back the transaction.
            eventDao.removeOlderThan(killAllBefore);
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }
}
