/*
 * Keeps schedules in memory, keyed by UUID, inside ScheduleHolder maps that subclasses supply (a
 * default one and one per tenant), and guards access to them with a single lock. add stores or
 * replaces a schedule, works out its first run time with ScheduleCalculationService and tells the
 * callback. runSchedules scans the default holder for due entries, fires those inside the grace
 * window, drops run-once schedules or computes their next run, and only after the scan invokes the
 * notification and run callbacks. The injected SchedulerThread drives the polling once initialize
 * has started it, and it is shut down when the bean is destroyed.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.CallbackNotifyRequest;
import com.company.product.services.util.schedule.model.CallbackRunRequest;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.model.ScheduleMetadata;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import static com.company.product.services.util.schedule.ScheduleConstants.GRACE_PERIOD;

public abstract class AbstractScheduleService implements ScheduleService {

    @Autowired
    @Qualifier("AlerterScheduling")
    protected Alerter alerter;

    @Autowired
    protected RunAsService runAsService;

    @Autowired
    protected ScheduleCalculationService scheduleCalculationService;

    @Autowired
    protected SchedulerThread schedulerThread;

    /**
     * Shared monitor for every read or change of the holder maps in get, add, remove and the
     * enable/disable methods.
     */
    protected final Object LOCK = new Object();

    /**
     * Starts the polling loop; nothing in this class calls it, so the subclass decides when
     * scheduling begins.
     */
    protected void initialize() {
        this.schedulerThread.start();
    }

    @PreDestroy
    public void destroyMe() {
        // Passes the thread itself and a localized reason to shutdown; SchedulerThread.onShutdown
        // then interrupts it, which wakes it from its sleep.
        schedulerThread.shutdown(schedulerThread, null, LangPlatform.get("services.schedule.shutdown"));
    }

    /**
     * One map per holder, from schedule UUID to the metadata that carries the schedule, its
     * account, callback, next run time and enabled flag.
     */
    protected class ScheduleHolder {

        private Map<String, ScheduleMetadata> uuidToSchedule = new HashMap<>(30);

        public Map<String, ScheduleMetadata> getUuidToSchedule() {
            return uuidToSchedule;
        }
    }

    @Override
    public Schedule get(String uuid) {
        synchronized (LOCK) {
            ScheduleMetadata metadata = getScheduleHolder().getUuidToSchedule().get(uuid);
            return metadata == null ? null : Schedule.clone(metadata.getSchedule()); // clone so can be used clean without risking changing original one
        }
    }

    @Override
    public List<Schedule> get(List<String> uuidList) {
        // Returns one entry per UUID in the same order, with null for unknown UUIDs; the nested
        // get re-enters the same lock, which Java monitors allow.
        synchronized (LOCK) {
            List<Schedule> result = new ArrayList<>(uuidList.size());
            for (String uuid : uuidList)
                result.add(get(uuid));
            return result;
        }
    }

    @Override
    public void add(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback callback) {
        try {
            // The UUID is the map key.
            if (schedule.getUuid() == null || schedule.getUuid().isEmpty())
                throw new FeatureNotSupportedException("schedule UUID is empty");
            synchronized (LOCK) {
                Map<String, ScheduleMetadata> uuidToSchedule;
                // A null account uses the default holder; otherwise the tenant's holder is used.
                // get, remove and the enable/disable methods look only in the default holder.
                if (accountInfo == null) {
                    uuidToSchedule = getScheduleHolder().getUuidToSchedule();
                } else {
                    uuidToSchedule = getScheduleHolder(accountInfo.getTenantIdentifier()).getUuidToSchedule();
                }

                ScheduleMetadata jsm = uuidToSchedule.get(schedule.getUuid());
                DateTime referenceTime = schedule.getReferenceTime();
                DateTime now = DatetimeUtils.getCurrentDatetime();

                // A new UUID gets fresh metadata; a known UUID reuses the existing metadata
                // object, with its schedule, account and callback replaced.
                if (jsm == null) {
                    jsm = new ScheduleMetadata(schedule, accountInfo, callback);
                    uuidToSchedule.put(schedule.getUuid(), jsm);
                } else {
                    jsm
                            .setSchedule(schedule)
                            .setAccountInfo(accountInfo)
                            .setScheduleCallback(callback);
                }

                alerter.info(LangPlatform.get("services.schedule.calculating.next.run",
                        schedule.getName(), String.valueOf(accountInfo), schedule.toString()));

                // Three cases: run-now fires at the current time; a missing or past reference time
                // is handed, with the current time in the schedule's timezone, to the calculation
                // service; a future reference time is used as is, e.g. a reference of tomorrow at
                // 09:00 becomes the next run without any calculation.
                if (schedule.isRunNow()) {
                    jsm.setNextRunTz(now);
                } else if (referenceTime == null || referenceTime.isBeforeNow()) {
                    DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(schedule.resolveTimezone());
                    DateTime nextRunTz = scheduleCalculationService.getNextRunDate(schedule, nowTz, referenceTime);
                    jsm.setNextRunTz(nextRunTz);
                } else {
                    jsm.setNextRunTz(referenceTime);
                }

                // The delay is counted in whole seconds and then multiplied by 1000, because
                // prettyMilliseconds takes milliseconds.
                alerter.info(LangPlatform.get("services.schedule.calculating.next.run2",
                        schedule.getName(), jsm.getNextRunTz(), RenderingUtils.prettyMilliseconds(
                                Seconds.secondsBetween(now, jsm.getNextRunTz()).getSeconds() * 1000L), String.valueOf(accountInfo)));

                // The callback is told the first run time while the lock is still held, and the
                // call is made as the schedule's account.
                onNextRunDetermined(callback, jsm.getNextRunTz(), jsm.getAccountInfo());
            }
        } catch (Throwable t) {
            // Any failure is printed and rethrown unchecked; checked exceptions and Errors are
            // wrapped in a RuntimeException.
            t.printStackTrace();
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        }
    }

    @Override
    public boolean remove(String uuid) {
        ScheduleMetadata schedule;
        synchronized (LOCK) {
            // Only the map removal is done under the lock; logging follows outside it.
            schedule = getScheduleHolder().getUuidToSchedule().remove(uuid);
        }
        if (schedule != null) {
            alerter.info(LangPlatform.get("services.schedule.removed",
                    schedule.getSchedule() == null ? LangPlatform.get("common.na") :
                            schedule.getSchedule().getName(), String.valueOf(schedule.getAccountInfo())));
        }
        return schedule != null;
    }

    @Override
    public void remove(List<String> uuidList) {
        for (String uuid : uuidList)
            remove(uuid);
    }

    /**
     * An entry is due when it has a next run time, is enabled and that time is strictly before
     * now. With the current time 10:00:30 and a one-minute grace window of 09:59:30 to 10:01:30, a
     * run due at 09:59:45 fires, while one due at 09:58:00 is counted as skipped.
     */
    protected void runSchedules(DateTime now) {
        List<CallbackRunRequest> scheduledRunsCallbackList = new ArrayList<>(2);
        List<CallbackNotifyRequest> scheduledNotificationsCallbackList = new ArrayList<>(2);

        Map<String, ScheduleMetadata> uuidToSchedule = getScheduleHolder().getUuidToSchedule();

        Iterator<ScheduleMetadata> iterator = uuidToSchedule.values().iterator();

        while (iterator.hasNext()) {
            ScheduleMetadata jsm = iterator.next();
            DateTime nextRunTz = jsm.getNextRunTz();
            Schedule schedule = jsm.getSchedule();

            // An entry whose next run is null is never due again but stays in the map. A disabled
            // entry keeps its old time, so if it is re-enabled more than GRACE_PERIOD later it is
            // counted as missed on the next pass and then rescheduled.
            if (nextRunTz != null && jsm.isEnabled() && nextRunTz.isBefore(now)) {
                ScheduleCallback callback = jsm.getScheduleCallback();

                //
                // check if the job is in the acceptable grace period
                //
                Interval validRunInterval = new Interval(now.minusMinutes(GRACE_PERIOD), now.plusMinutes(GRACE_PERIOD));
                if (validRunInterval.contains(nextRunTz)) {
                    // The deadline may be null, which only changes the log message; it is still
                    // passed to execute.
                    DateTime deadline = scheduleCalculationService.getDeadline(now, schedule);
                    if (schedule.canChat()) {
                        if (deadline == null) {
                            alerter.info(LangPlatform.get("services.schedule.it.is.time.now",
                                    schedule.getName(), String.valueOf(jsm.getAccountInfo())));
                        } else {
                            alerter.info(LangPlatform.get("services.schedule.it.is.time.deadline",
                                    schedule.getName(), deadline, RenderingUtils.prettyMilliseconds(
                                            Seconds.secondsBetween(now, deadline).getSeconds() * 1000L), String.valueOf(jsm.getAccountInfo())));
                        }
                    }

                    // The callback gets a clone, so it cannot alter the stored schedule.
                    scheduledRunsCallbackList.add(new CallbackRunRequest(callback, Schedule.clone(schedule), deadline, jsm.getAccountInfo()));
                    jsm.incrementRunCount();
                } else {
                    if (schedule.canChat()) {
                        alerter.warn(LangPlatform.get("services.schedule.missed",
                                schedule.getName(), GRACE_PERIOD, nextRunTz, String.valueOf(jsm.getAccountInfo())));
                    }

                    jsm.incrementSkipCount();
                }

                //
                // does it need to destruct?
                //
                if (schedule.isRunOnce()) {
                    // A run-once schedule is removed whether it fired or was missed. Removal goes
                    // through the iterator, because changing the map directly during the loop
                    // would break the iteration. Its listener is then told there is no next run
                    // (null).
                    iterator.remove();
                    scheduledNotificationsCallbackList.add(new CallbackNotifyRequest(callback, null, jsm.getAccountInfo()));

                    if (schedule.canChat()) {
                        alerter.info(LangPlatform.get("services.schedule.self.destructed",
                                schedule.getName(), String.valueOf(jsm.getAccountInfo())));
                    }
                } else {
                    //
                    // determine next run, run count, calculate next run
                    //
                    try {
                        DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(schedule.resolveTimezone());
                        // The next run is calculated from the time just due, not from now, as the
                        // reference time.
                        DateTime newNextRunTz = scheduleCalculationService.getNextRunDate(schedule, nowTz, nextRunTz);

                        jsm.setNextRunTz(newNextRunTz); // updated
                        if (schedule.canChat()) {
                            alerter.info(LangPlatform.get("services.schedule.calculating.next.run2",
                                    schedule.getName(), newNextRunTz, RenderingUtils.prettyMilliseconds(
                                            Seconds.secondsBetween(now, newNextRunTz).getSeconds() * 1000L), String.valueOf(jsm.getAccountInfo())));
                        }

                        scheduledNotificationsCallbackList.add(new CallbackNotifyRequest(callback, newNextRunTz, jsm.getAccountInfo()));
                    } catch (Throwable t) { // this job does not have any future runs
                        t.printStackTrace();

                        // for some reason it will never find it so set to null
                        alerter.warn(LangPlatform.get("services.schedule.cannot.find",
                                schedule.getName(), String.valueOf(jsm.getAccountInfo()), schedule.toString()));
                        jsm.setNextRunTz(null);
                    }
                }

            }
        }

        // run callbacks after iterating over the schedules
        for (CallbackNotifyRequest dto : scheduledNotificationsCallbackList) {
            // Requests with an account run as that account; the others call the callback directly.
            if (dto.getAccountInfo() != null) {
                onNextRunDetermined(dto.getCallback(), dto.getNewNextRunTz(), dto.getAccountInfo());
            } else {
                dto.getCallback().onNextRunDateDetermined(dto.getNewNextRunTz());
            }
        }

        for (CallbackRunRequest dto : scheduledRunsCallbackList) {
            if (dto.getAccountInfo() != null) {
                // runAsNoException is used here, as in onNextRunDetermined, for each run made as
                // an account.
                runAsService.runAsNoException(() -> dto.getCallback().execute(dto.getDeadline()), dto.getAccountInfo());
            } else {
                dto.getCallback().execute(dto.getDeadline());
            }
        }
    }

    protected abstract ScheduleHolder getScheduleHolder(String tenantIdentifier);

    protected abstract ScheduleHolder getScheduleHolder();

    /**
     * The next run time may be null, meaning the schedule has no further runs.
     */
    private void onNextRunDetermined(ScheduleCallback callback, @N DateTime newNextRunTz, AccountInfo accountInfo) {
        runAsService.runAsNoException(() -> callback.onNextRunDateDetermined(newNextRunTz), accountInfo);
    }

    @Override
    public void disableAll() {
        synchronized (LOCK) {
            Map<String, ScheduleMetadata> uuidToSchedule = getScheduleHolder().getUuidToSchedule();
            // This only flips the flag on each schedule in the default holder; schedules and their
            // next run times are kept.
            uuidToSchedule.values().forEach(it -> it.setEnabled(false));
        }
        alerter.info(LangPlatform.get("services.schedule.disabled"));
    }

    @Override
    public void enableAll() {
        synchronized (LOCK) {
            Map<String, ScheduleMetadata> uuidToSchedule = getScheduleHolder().getUuidToSchedule();
            uuidToSchedule.values().forEach(it -> it.setEnabled(true));
        }
        alerter.info(LangPlatform.get("services.schedule.enabled"));
    }

    @Override
    public void enable(List<String> uuidList) {
        synchronized (LOCK) {
            Map<String, ScheduleMetadata> uuidToSchedule = getScheduleHolder().getUuidToSchedule();
            // Unknown UUIDs are skipped without error, but the log line below still lists every
            // UUID requested.
            uuidList.stream().filter(uuidToSchedule::containsKey).forEach(uuid -> uuidToSchedule.get(uuid).setEnabled(true));
        }
        // Nothing is logged for an empty list.
        if (!uuidList.isEmpty()) {
            alerter.info(LangPlatform.get("services.schedule.enabled.some", String.join(",", uuidList)));
        }
    }

    @Override
    public void disable(List<String> uuidList) {
        synchronized (LOCK) {
            Map<String, ScheduleMetadata> uuidToSchedule = getScheduleHolder().getUuidToSchedule();
            uuidList.stream().filter(uuidToSchedule::containsKey).forEach(uuid -> uuidToSchedule.get(uuid).setEnabled(false));
        }
        if (!uuidList.isEmpty()) {
            alerter.info(LangPlatform.get("services.schedule.disabled.some", String.join(",", uuidList)));
        }
    }
}
