/*
 * Checks the schedule service from the H2 test context by calling runSchedules with chosen times
 * and doNextRuns at the real clock. A Recorder callback records which runs happen, the account
 * each runs under, and every next run date the service reports. Each test adds its own
 * every-minute schedule with a random uuid, so the tests share the service but never a schedule.
 * runAt always calls runSchedules while holding service.LOCK.
 */
package com.company.product.services.util.schedule.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * The schedule service of the start's context, driven with explicit times far in the future, so that
 * SchedulerThread's own passes (at the real now) leave these schedules alone.
 */
class ScheduleServiceTest {

    /**
     * Joda's DateTime.equals compares the zone as well as the instant, so every expected date is
     * built from this Berlin-zoned value.
     */
    private static final DateTime T0 = new DateTime("2040-06-04T10:00", DateTimeZone.forID("Europe/Berlin"));

    private final ApplicationContext context = TestContext.h2();
    private final ScheduleServiceImpl service = (ScheduleServiceImpl) context.getBean(ScheduleService.class);

    /**
     * One Recorder belongs to one schedule, and both lists keep the order in which the service
     * calls back.
     */
    private static class Recorder implements ScheduleCallback {
        final List<AccountInfo> runs = new ArrayList<>();
        final List<DateTime> nextRuns = new ArrayList<>();

        @Override
        public void execute(DateTime deadline) {
            // The account that RunAsService reports during execute shows which account the service
            // ran the callback under.
            runs.add(RunAsService.getCurrentAccount());
        }

        @Override
        public void onNextRunDateDetermined(DateTime nextRun) {
            // Dates are moved into T0's zone so list equality with T0-based values holds. A null
            // is kept as null, and the second test shows that a run-once schedule reports null
            // once it is done.
            nextRuns.add(nextRun == null ? null : nextRun.withZone(T0.getZone()));
        }
    }

    /**
     * Each call builds a new every-one-minute schedule starting at T0 in the Berlin zone, with a
     * fresh random uuid.
     */
    private Schedule everyMinute() {
        return Schedule.createPeriodical(UUID.randomUUID().toString(), "every minute", EveryType.MINUTE, 1, T0, null,
                Time.valueOf("00:00:00"), "Europe/Berlin");
    }

    private void runAt(DateTime now) {
        synchronized (service.LOCK) {
            service.runSchedules(now);
        }
    }

    @Test
    void runsEachDueRunOnceAndTellsTheNextRun() {
        // The background thread is running, and its passes at the real time leave alone these
        // schedules, which start far ahead.
        assertTrue(context.getBean(SchedulerThread.class).isAlive());
        Schedule schedule = everyMinute();
        Recorder recorder = new Recorder();
        service.add(schedule, null, recorder);
        String uuid = schedule.getUuid();

        // The run due at T0 fires here, 30 seconds late. The pass at T0+70s then fires the T0+1m
        // run.
        runAt(T0.plusSeconds(30));
        runAt(T0.plusSeconds(40)); // not due again
        runAt(T0.plusSeconds(70));
        assertEquals(2, recorder.runs.size());
        // The first date is reported when the schedule is added, and each of the two runs then
        // reports the next minute.
        assertEquals(List.of(T0, T0.plusMinutes(1), T0.plusMinutes(2)), recorder.nextRuns);

        runAt(T0.plusMinutes(5)); // missed by more than the grace period: counted, not run
        assertEquals(2, recorder.runs.size());
        // The stored schedule's skip count rises from 0 to 1 for the missed T0+2m run.
        assertEquals(1, service.getScheduleHolder().getUuidToSchedule().get(uuid).getSkipCount().get());
        // After the skip, the fourth reported date moves straight to T0+3m.
        assertEquals(T0.plusMinutes(3), recorder.nextRuns.get(3));

        // An unknown uuid in the list is passed over, and the known one is still disabled.
        service.disable(List.of("not added", uuid));
        // The T0+3m run is due at this time, but while the schedule is disabled no run happens.
        runAt(T0.plusMinutes(3).plusSeconds(5));
        assertEquals(2, recorder.runs.size());
        service.enable(List.of("not added", uuid));
        // The same time passed again after enabling now fires the held-back run, bringing the
        // count to 3.
        runAt(T0.plusMinutes(3).plusSeconds(5));
        assertEquals(3, recorder.runs.size());
        service.disableAll();
        // Under disableAll the T0+4m run, due here, does not fire, even though enableAll follows
        // right after.
        runAt(T0.plusMinutes(4).plusSeconds(5));
        service.enableAll();
        assertEquals(3, recorder.runs.size());

        assertEquals(schedule, service.get(uuid));
        // remove returns true only when the uuid was present, so the second call returns false.
        assertTrue(service.remove(uuid));
        assertNull(service.get(uuid));
        assertFalse(service.remove(uuid));
    }

    @Test
    void runOnceRunsAsItsAccountAndRemovesItself() throws InterruptedException {
        AccountInfo account = new AccountInfo("0", 42L);
        Schedule schedule = everyMinute().runOnce().runNow();
        Recorder recorder = new Recorder();
        service.add(schedule, account, recorder);

        Thread.sleep(20);
        service.doNextRuns(); // at the real now
        service.doNextRuns();
        assertEquals(1, recorder.runs.size());
        assertSame(account, recorder.runs.get(0));
        assertNull(RunAsService.getCurrentAccount());
        assertEquals(2, recorder.nextRuns.size());
        assertNull(recorder.nextRuns.get(1));
        assertNull(service.get(schedule.getUuid()));

        context.getBean(RunAsService.class).runAsNoException(() -> {
            throw new IllegalStateException("logged, not thrown");
        }, account);
        assertNull(RunAsService.getCurrentAccount());
    }
}
