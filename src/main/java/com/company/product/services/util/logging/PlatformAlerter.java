/*
 * Base of the program's alerters. A subclass only chooses its logger. Everything event-related
 * (raising events and alarms, dismissing, clearing, querying and listener registration) is
 * forwarded unchanged to the single EventService bean, so every alerter shares one listener
 * registry and one job info. The only logic of its own is resolveItemVid, which turns an item into
 * a text id.
 */
package com.company.product.services.util.logging;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.PlatformEventConstants.SOURCE;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;

import java.util.List;

import org.hibernate.proxy.HibernateProxyHelper;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * The program's alerters: logging to their own logger, events handed on to the event service
 * (lazily, as the event service itself logs through the "AlerterEvent" alerter).
 */
public abstract class PlatformAlerter extends AbstractAlerter<SOURCE>
	{
	@Autowired
	@Lazy
	private EventService eventService;

	/**
	 * Protected, so only subclasses such as EventAlerter and SchedulingAlerter create alerters,
	 * each with its own logger.
	 */
	protected PlatformAlerter(final Logger logger)
		{
		super(logger, null);
		}

	/**
	 * "type-id": the type id of a HasTypeId item, else its class name; the item's id.
	 */
	@Override
	protected String resolveItemVid(final Object item)
		{
		// Anything not Identifiable falls back to String.valueOf, so null gives "null" and other
		// objects give their toString.
		if (!(item instanceof Identifiable))
			{
			return String.valueOf(item);
			}
		// E.g. a HasTypeId item with type id 7 and id 42 gives "7-42", and an entity of class Task
		// with id 5 gives "task-5". HibernateProxyHelper yields the entity class behind a lazy
		// proxy without loading it, so the generated proxy class name never appears.
		final String type = item instanceof HasTypeId ? String.valueOf(((HasTypeId) item).getTypeUuid())
				: HibernateProxyHelper.getClassWithoutInitializingProxy(item).getSimpleName().toLowerCase();
		return type + "-" + ((Identifiable) item).getId();
		}

	/**
	 * Listener registration goes to the one service bean, so listeners added through any alerter
	 * are seen by all of them.
	 */
	@Override
	public void addListenersForInstance(final Object object)
		{
		eventService.addListenersForInstance(object);
		}

	@Override
	public void removeListenersFromInstance(final Object listenerInstance)
		{
		eventService.removeListenersFromInstance(listenerInstance);
		}

	@Override
	public void on(final Class eventClass, final GenericEventListener listener)
		{
		eventService.on(eventClass, listener);
		}

	@Override
	public void un(final Class eventClass, final GenericEventListener listener)
		{
		eventService.un(eventClass, listener);
		}

	/**
	 * The nullable progress and description are passed on unchanged; what null means is decided by
	 * the service.
	 */
	@Override
	public void updateProgressAndDescription(final Event event, @N final Integer progress, @N final String description) throws EventServiceException
		{
		eventService.updateProgressAndDescription(event, progress, description);
		}

	/**
	 * The event and alarm methods return the service's Event unchanged and do not use this
	 * alerter's logger.
	 */
	@Override
	public Event event(final SEVERITY severity, final SOURCE type, final BasicEvent info)
		{
		return eventService.event(severity, type, info);
		}

	@Override
	public Event eventInfo(final SOURCE type, final BasicEvent info)
		{
		return eventService.eventInfo(type, info);
		}

	@Override
	public Event eventWarning(final SOURCE type, final BasicEvent info)
		{
		return eventService.eventWarning(type, info);
		}

	@Override
	public Event eventError(final SOURCE type, final BasicEvent info)
		{
		return eventService.eventError(type, info);
		}

	@Override
	public Event alarmInfo(final SOURCE type, final BasicEvent info)
		{
		return eventService.alarmInfo(type, info);
		}

	@Override
	public Event alarmWarning(final SOURCE type, final BasicEvent info)
		{
		return eventService.alarmWarning(type, info);
		}

	@Override
	public Event alarmWarningLazy(final SOURCE type, final BasicEvent info)
		{
		return eventService.alarmWarningLazy(type, info);
		}

	@Override
	public Event alarmError(final SOURCE type, final BasicEvent info)
		{
		return eventService.alarmError(type, info);
		}

	@Override
	public Event alarmErrorLazy(final SOURCE type, final BasicEvent info)
		{
		return eventService.alarmErrorLazy(type, info);
		}

	@Override
	public void dismissAlarm(final Event event)
		{
		eventService.dismissAlarm(event);
		}

	@Override
	public void dismissAlarms(final List<Long> eventIds)
		{
		eventService.dismissAlarms(eventIds);
		}

	@Override
	public void dismissAlarmsWithName(final Identifiable job, final Class... eventClass)
		{
		eventService.dismissAlarmsWithName(job, eventClass);
		}

	@Override
	public void dismissAlarmsWithName(final Class... eventClass)
		{
		eventService.dismissAlarmsWithName(eventClass);
		}

	@Override
	public void dismissAlarmsWithName(final String... name)
		{
		eventService.dismissAlarmsWithName(name);
		}

	/**
	 * The LR-param methods take an item id and its type id, the same pair that Event stores in
	 * lParam and rParam.
	 */
	@Override
	public void clearAlarmsByLRParam(final Long lParam, final Long rParam)
		{
		eventService.clearAlarmsByLRParam(lParam, rParam);
		}

	/**
	 * The call goes through the service bean's Spring proxy, so PlatformEventService's
	 * REQUIRES_NEW transaction around clearAlarmsForItem applies here too.
	 */
	@Override
	public void clearAlarmsForItem(final Identifiable item)
		{
		eventService.clearAlarmsForItem(item);
		}

	@Override
	public void clearAlarmsForItem(final Identifiable item, final Class... eventClass)
		{
		eventService.clearAlarmsForItem(item, eventClass);
		}

	/**
	 * The checked EventServiceException from the query methods passes through untouched.
	 */
	@Override
	public boolean existNotDismissed(final Class eventClass) throws EventServiceException
		{
		return eventService.existNotDismissed(eventClass);
		}

	@Override
	public boolean existNotDismissed(final Identifiable job, final Class eventClass) throws EventServiceException
		{
		return eventService.existNotDismissed(job, eventClass);
		}

	@Override
	public boolean exist(final Class eventClass) throws EventServiceException
		{
		return eventService.exist(eventClass);
		}

	@Override
	public Event getLastEventFor(final Identifiable item, final Class eventClass) throws EventServiceException
		{
		return eventService.getLastEventFor(item, eventClass);
		}

	@Override
	public void updateTitleAndDescriptionNotDismissed(final Class eventClass, final String title, final String description) throws EventServiceException
		{
		eventService.updateTitleAndDescriptionNotDismissed(eventClass, title, description);
		}

	@Override
	public void updateTitleAndDescriptionAndResetDismissed(final Event event, final String title, final String description) throws EventServiceException
		{
		eventService.updateTitleAndDescriptionAndResetDismissed(event, title, description);
		}

	/**
	 * Stored by the shared service, where PlatformEventService.getJobExecutionId reads it back, so
	 * job info set through one alerter applies to events raised through any of them.
	 */
	@Override
	public void setJobInfo(@N final EventJobInfo jobInfo)
		{
		eventService.setJobInfo(jobInfo);
		}

	@Override
	public EventJobInfo getJobInfo()
		{
		return eventService.getJobInfo();
		}

	@Override
	public void clearAlarmsWithPreservedEventsForItem(final Identifiable item, final Class... eventClass)
		{
		eventService.clearAlarmsWithPreservedEventsForItem(item, eventClass);
		}

	@Override
	public void removeAlarmsByLRParam(final Long lParam, final Long rParam)
		{
		eventService.removeAlarmsByLRParam(lParam, rParam);
		}

	@Override
	public void removeAlarmsWithName(final Class... eventClass)
		{
		eventService.removeAlarmsWithName(eventClass);
		}
	}
