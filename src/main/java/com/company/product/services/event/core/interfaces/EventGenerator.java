/*
 * Contract for a service that emits events and alarms typed by an enum E and lets objects
 * subscribe to them through GenericEventListener. It also manages existing alarms: they can be
 * dismissed, cleared or removed by event id, name, event class, owning Identifiable item or
 * lParam/rParam pair. Existing events can be checked for existence, looked up, and updated in
 * title, description and progress. A job context held as an EventJobInfo can be set and read back.
 */
package com.company.product.services.event.core.interfaces;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.Event;

import java.util.List;

/**
 * E is the enum passed as the type to each emitting method.
 */
public interface EventGenerator<E extends Enum> {

    void addListenersForInstance(Object object);

    void removeListenersFromInstance(Object listenerInstance);

    void on(Class eventClass, GenericEventListener listener);

    void un(Class eventClass, GenericEventListener listener);

    void updateProgressAndDescription(Event event, @N Integer progress, @N String description) throws EventServiceException;

    /**
     * The only emitting method that takes the severity as an argument; the others below carry it
     * in their names.
     */
    Event event(PlatformEventConstants.SEVERITY severity, E type, BasicEvent info);

    Event eventInfo(E type, BasicEvent info);

    Event eventWarning(E type, BasicEvent info);

    Event eventError(E type, BasicEvent info);

    Event alarmInfo(E type, BasicEvent info);

    Event alarmWarning(E type, BasicEvent info);

    Event alarmWarningLazy(E type, BasicEvent info);

    Event alarmError(E type, BasicEvent info);

    Event alarmErrorLazy(E type, BasicEvent info);

    void dismissAlarm(Event event);

    void dismissAlarms(List<Long> eventIds);

    void dismissAlarmsWithName(Identifiable job, Class... eventClass);

    void dismissAlarmsWithName(Class... eventClass);

    void dismissAlarmsWithName(String... name);

    void clearAlarmsByLRParam(Long lParam, Long rParam);

    void clearAlarmsForItem(Identifiable item);

    void clearAlarmsForItem(Identifiable item, Class... eventClass);

    /**
     * These existence checks declare the checked EventServiceException, as do the lookup and
     * update methods that follow.
     */
    boolean existNotDismissed(Class eventClass) throws EventServiceException;

    boolean existNotDismissed(Identifiable job, Class eventClass) throws EventServiceException;

    boolean exist(Class eventClass) throws EventServiceException;

    Event getLastEventFor(Identifiable item, Class eventClass) throws EventServiceException;

    void updateTitleAndDescriptionNotDismissed(Class eventClass, String title, String description) throws EventServiceException;

    void updateTitleAndDescriptionAndResetDismissed(Event event, String title, String description) throws EventServiceException;

    void setJobInfo(@N EventJobInfo jobInfo);

    EventJobInfo getJobInfo();

    void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class... eventClass);

    void removeAlarmsByLRParam(Long lParam, Long rParam);

    void removeAlarmsWithName(Class... eventClass);
}
