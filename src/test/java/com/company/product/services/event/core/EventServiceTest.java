/*
 * Drives EventService through a real Spring context and checks the Event rows, log lines and
 * listener calls it produces. Every test event class extends Base, which supplies lParam/rParam
 * from an Item, a fixed title, optional job info and a transient flag. The @EventObject on each
 * subclass gives the stored name and its rules: allowed severities, uniqueness, dismissibility and
 * job support. Tests call start first to choose the database and delete rows left by earlier runs.
 * They then read rows back by id through row and count them with attribute pairs through count,
 * while Capture hooks into named log4j loggers to record messages.
 */
package com.company.product.services.event.core;

import static com.company.product.services.event.PlatformEventConstants.SEVERITY.DEBUG;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.ERROR;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.INFO;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.WARNING;
import static com.company.product.services.event.PlatformEventConstants.SOURCE.SCHEDULING;
import static com.company.product.services.event.PlatformEventConstants.SOURCE.SYSTEM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.TitleAware;
import com.company.product.services.event.core.interfaces.TransientAware;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.ApplicationContext;

/**
 * The rules of the event service and the alerters, through the Spring context of the start, on H2 and PostgreSQL.
 */
class EventServiceTest {

    /**
     * The fields are package-visible so a test can set them directly; for example, transientEvent
     * is set to true before an event is raised.
     */
    static class Base implements BasicEvent, ParameterAware, TitleAware, JobAware, TransientAware {
        Long l;
        Long r;
        EventJobInfo job;
        Boolean transientEvent;

        /**
         * The item's id becomes lParam and its type uuid becomes rParam. The cast means the item
         * must also implement HasTypeId, as Item does. It returns this so an event can be built
         * and raised in one expression.
         */
        Base on(Identifiable item) {
            l = item.getId();
            r = ((HasTypeId) item).getTypeUuid();
            return this;
        }

        @Override
        public Long getLParam() {
            return l;
        }

        @Override
        public Long getRParam() {
            return r;
        }

        @Override
        public String getTitle() {
            // The title comes from the simple class name, so A gives "title of A", the value
            // asserted for the saved warning.
            return "title of " + getClass().getSimpleName();
        }

        @Override
        public BasicEvent setTitle(String title) {
            // The argument is not stored, so getTitle keeps returning the class-derived text
            // whatever the service passes in.
            return this;
        }

        @Override
        public EventJobInfo getJobInfo() {
            return job;
        }

        @Override
        public void setJobInfo(EventJobInfo jobInfo) {
            job = jobInfo;
        }

        @Override
        public Boolean getTransient() {
            return transientEvent;
        }

        @Override
        public String toString() {
            // This text turns up as the saved description and as the logged message. An event
            // built with on(item) shows "A l=7"; one never given an item shows "l=null".
            return getClass().getSimpleName() + " l=" + l;
        }
    }

    /**
     * INFO, WARNING and ERROR are listed but DEBUG is not, so event(DEBUG, ..., new A()) is
     * refused with an IllegalArgumentException.
     */
    @EventObject(uuid = "evtest-a", id = "evtest.a", supportedSeverities = {INFO, WARNING, ERROR})
    static class A extends Base {
    }

    @EventObject(uuid = "evtest-b", id = "evtest.b")
    static class B extends Base {
    }

    /**
     * With unique = true, a second open alarm for the same lParam is not saved again.
     */
    @EventObject(uuid = "evtest-u", id = "evtest.u", unique = true)
    static class U extends Base {
    }

    /**
     * With dismissible = false, clearing by item leaves N's alarm open, though removing by item
     * still deletes it.
     */
    @EventObject(uuid = "evtest-n", id = "evtest.n", dismissible = false)
    static class N extends Base {
    }

    /**
     * supportsJobs lets the event's or the thread's job info reach the row's jobId and
     * jobExecutionId.
     */
    @EventObject(uuid = "evtest-j", id = "evtest.j", supportsJobs = true)
    static class J extends Base {
    }

    static class Plain implements BasicEvent {
    }

    /**
     * id and type uuid are set independently. getName gives "item7", which appears in the log
     * prefix built from Options.prefixedBy.
     */
    static class Item implements Identifiable, HasTypeId {
        final long id;
        final long type;

        Item(long id, long type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return "item" + id;
        }

        @Override
        public Long getTypeUuid() {
            return type;
        }
    }

    /**
     * The annotated method takes the source enum and an A. It records both in order, which is why
     * the expected list is [SYSTEM, event].
     */
    public static class Listener {
        final List<Object> received = new ArrayList<>();

        @EventListener
        void onA(Enum source, A event) {
            received.add(source);
            received.add(event);
        }
    }

    /**
     * The only parameter is a String rather than an event, so registering this instance throws
     * FeatureNotSupportedException.
     */
    public static class StringListener {
        @EventListener
        void onString(String s) {
        }
    }

    /** Collects the messages of the named loggers while a test runs. */
    static class Capture extends AbstractAppender implements AutoCloseable {
        /**
         * Each entry reads "<logger> <level> <message>", for example "Events WARN evtest.a: A
         * l=7". has() looks for a substring in any entry.
         */
        final List<String> lines = new ArrayList<>();
        final String[] loggers;

        Capture(String... loggers) {
            // The appender is named "capture" and has no filter or layout. start() must run before
            // it accepts events.
            super("capture", null, null, true, Property.EMPTY_ARRAY);
            this.loggers = loggers;
            start();
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            for (String name : loggers) {
                ctx.getConfiguration().getLoggerConfig(name).addAppender(this, null, null);
            }
            // updateLoggers makes the running loggers pick up the changed configuration; without
            // it nothing would reach this appender.
            ctx.updateLoggers();
        }

        @Override
        public synchronized void append(LogEvent event) {
            lines.add(event.getLoggerName() + " " + event.getLevel() + " " + event.getMessage().getFormattedMessage());
        }

        synchronized boolean has(String part) {
            return lines.stream().anyMatch(l -> l.contains(part));
        }

        @Override
        public void close() {
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            for (String name : loggers) {
                // The appender is removed by its name, "capture", from every logger it was added
                // to, and updateLoggers applies the change.
                ctx.getConfiguration().getLoggerConfig(name).removeAppender(getName());
            }
            ctx.updateLoggers();
        }
    }

    private ApplicationContext ctx;
    private EventService events;
    private GenericResolver gr;
    /**
     * A random positive value stays unique per test instance, so rParam rows from other runs don't
     * match. It doubles as the job id later on.
     */
    private final long type = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE / 2);
    /**
     * Both items share the type and differ only in id (7 and 8), so per-item rules can be told
     * apart.
     */
    private final Item item = new Item(7, type);
    private final Item other = new Item(8, type);

    private void start(String db) {
        // Any value other than "h2" selects the PostgreSQL context.
        ctx = "h2".equals(db) ? TestContext.h2() : TestContext.postgres();
        events = ctx.getBean(EventService.class);
        gr = ctx.getBean(GenericResolver.class);
        // Rows with the test names left by earlier runs are deleted, so existence checks and
        // counts start from zero.
        for (String name : new String[] {"evtest.a", "evtest.b", "evtest.u", "evtest.n", "evtest.j"}) {
            gr.removeByAttribute(Event.class, null, "name", name);
        }
    }

    private Event row(Event event) {
        return gr.get(Event.class, event.getId());
    }

    /**
     * attributes alternate name and value, for example count("name", "evtest.u", "lParam", 7L).
     */
    private long count(Object... attributes) {
        return gr.getInstanceCount(Event.class, null, attributes);
    }

    @ParameterizedTest
    @ValueSource(strings = {"h2", "postgres"})
    void eventsAreSavedLoggedAndNotified(String db) throws Exception {
        start(db);
        try (Capture log = new Capture("Events", "Main")) {
            Event info = events.eventInfo(SYSTEM, new A().on(item));
            Event warning = events.alarmWarning(SCHEDULING, new A().on(item));
            Event error = events.alarmError(SYSTEM, new A());
            Event lazy = events.alarmWarningLazy(SYSTEM, new B());
            Event lazyError = events.alarmErrorLazy(SYSTEM, new B());
            Event alarmInfo = events.alarmInfo(SYSTEM, new B());
            Event debug = events.event(DEBUG, SYSTEM, new B());

            // Each entry is the expected type name, severity and dismissed flag. Plain events and
            // the INFO alarm are saved already dismissed, while warnings and errors stay open.
            Object[][] expected = {{info, "EVENT", INFO, true}, {warning, "ALARM", WARNING, false}, {error, "ALARM", ERROR, false},
                {lazy, "ALARM", WARNING, false}, {lazyError, "ALARM", ERROR, false}, {alarmInfo, "ALARM", INFO, true},
                {debug, "EVENT", DEBUG, true}};
            for (Object[] e : expected) {
                Event saved = row((Event) e[0]);
                assertEquals(Arrays.asList(e[1], e[2], e[3]), Arrays.asList(saved.getType().name(), saved.getSeverity(), saved.getDismissed()));
            }
            Event saved = row(warning);
            // The description is Base.toString, source is stored as the enum's ordinal, and with
            // no account the user id is 0. Dismissible defaults to true and progress starts at 0.
            assertEquals(Arrays.asList("evtest.a", "title of A", "A l=7", 7L, type, SCHEDULING.ordinal(), 0L, true, 0),
                    Arrays.asList(saved.getName(), saved.getTitle(), saved.getDescription(), saved.getlParam(), saved.getrParam(),
                            saved.getSource(), saved.getTriggeredByUserId(), saved.getDismissible(), saved.getProgress()));
            assertTrue(saved.getAdded().isAfter(DateTime.now().minusMinutes(1)));

            // logged under the class id, and warnings/errors notified on the main log
            assertTrue(log.has("Events INFO evtest.a: A l=7"));
            assertTrue(log.has("Events WARN evtest.a: A l=7"));
            assertTrue(log.has("Events ERROR evtest.b: B l=null"));
            // Four lines go to Main: the warning, the error and the two lazy alarms, which are the
            // four WARNING/ERROR events of the seven.
            assertEquals(4, log.lines.stream().filter(l -> l.startsWith("Main")).count());
        }

        // the current account's user, the thread's job execution id, a transient event is not saved
        Event[] byUser = new Event[1];
        // runAs makes user id 42 the current account for the call, and the saved row records it.
        ctx.getBean(RunAsService.class).runAsNoException(() -> byUser[0] = events.eventInfo(SYSTEM, new B()), new AccountInfo("0", 42L));
        assertEquals(42L, row(byUser[0]).getTriggeredByUserId());
        long jobId = type;
        // The thread-level job info holds execution id 99 and is cleared again in finally.
        events.setJobInfo(EventJobInfo.create(jobId, 99L));
        try {
            J own = new J();
            // The event's own job info has no execution id, yet the row gets 99 from the thread's
            // info.
            own.setJobInfo(EventJobInfo.create(jobId));
            Event jobAlarm = row(events.alarmWarning(SYSTEM, own));
            assertEquals(Arrays.asList(jobId, 99L), Arrays.asList(jobAlarm.getJobId(), jobAlarm.getJobExecutionId()));
            J fromThread = new J();
            assertEquals(99L, row(events.eventInfo(SYSTEM, fromThread)).getJobExecutionId());
            // An event that supports jobs but has no job info of its own is handed the thread's
            // object itself, which is why assertSame is used.
            assertSame(events.getJobInfo(), fromThread.getJobInfo());
            // B does not support jobs, so its row gets no job id even while thread job info is
            // set.
            assertNull(row(events.eventInfo(SYSTEM, new B())).getJobId());
        } finally {
            // Without this reset, later events on this thread would carry the job info.
            events.setJobInfo(null);
        }
        B transientEvent = new B();
        transientEvent.transientEvent = true;
        // A transient event returns null and no row is saved.
        assertNull(events.eventInfo(SYSTEM, transientEvent));

        // an alarm raised in a transaction that has written an event commits in a transaction of its own
        Event[] inside = new Event[1];
        gr.write(() -> {
            gr.save(new Event().setName("evtest.b"));
            inside[0] = events.alarmWarning(SYSTEM, new A());
        });
        // The alarm's row is still present after the outer write returns.
        assertEquals(1, count("id", inside[0].getId()));

        // a unique alarm is saved once while it is open
        events.alarmWarning(SYSTEM, new U().on(item));
        events.alarmError(SYSTEM, new U().on(item));
        events.alarmWarning(SYSTEM, new U().on(other));
        // The warning and then the error for item 7 leave one row. Item 8 gets its own row because
        // lParam differs.
        assertEquals(1, count("name", "evtest.u", "lParam", 7L));
        assertEquals(1, count("name", "evtest.u", "lParam", 8L));

        // an unannotated class and an unsupported severity fail before anything is saved
        long before = count("name", "evtest.a");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> events.alarmWarning(SYSTEM, new Plain())).getMessage().contains("@EventObject"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> events.event(DEBUG, SYSTEM, new A())).getMessage().contains("severity"));
        // For a class without the annotation, existNotDismissed throws EventServiceException
        // rather than IllegalArgumentException.
        assertThrows(EventServiceException.class, () -> events.existNotDismissed(Plain.class));
        // The count is unchanged, showing that the failing calls saved nothing.
        assertEquals(before, count("name", "evtest.a"));
    }

    @Test
    void listenersReceiveEvents() {
        start("h2");
        List<Object> generic = new ArrayList<>();
        // A generic listener receives only the source and the event. Here it records the event.
        GenericEventListener<A> listener = (source, event) -> generic.add(event);
        Listener instance = new Listener();
        events.on(A.class, listener);
        events.addListenersForInstance(instance);
        A first = new A();
        // Only this A is raised while both listeners are registered. After un and
        // removeListenersFromInstance, the second A reaches neither, so each list holds just
        // first.
        events.alarmWarning(SYSTEM, first);
        events.un(A.class, listener);
        events.removeListenersFromInstance(instance);
        events.alarmWarning(SYSTEM, new A());
        assertEquals(Arrays.asList(first), generic);
        assertEquals(Arrays.asList(SYSTEM, first), instance.received);
        assertThrows(FeatureNotSupportedException.class, () -> events.addListenersForInstance(new StringListener()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"h2", "postgres"})
    void alarmsAreDismissedClearedAndRemoved(String db) throws Exception {
        start(db);
        // The job item's id equals type, so alarms created with this job id can be looked up by
        // the item.
        Item job = new Item(type, type);
        // start deleted earlier A rows, so nothing exists yet.
        assertFalse(events.exist(A.class));
        Event a1 = events.alarmWarning(SYSTEM, new A().on(item));
        Event a2 = events.alarmError(SYSTEM, new A().on(item));
        Event b1 = events.alarmWarning(SYSTEM, new B().on(item));
        Event n1 = events.alarmWarning(SYSTEM, new N().on(item));
        Event bOther = events.alarmWarning(SYSTEM, new B().on(other));
        J jobEvent = new J();
        jobEvent.setJobInfo(EventJobInfo.create(job.getId()));
        Event j1 = events.alarmWarning(SYSTEM, jobEvent);
        assertTrue(events.exist(A.class));
        // existNotDismissed(item, class) matches the job id. Item 7 carries no job alarm, so it
        // gives false.
        assertTrue(events.existNotDismissed(job, J.class));
        assertFalse(events.existNotDismissed(item, J.class));

        events.dismissAlarm(a1);
        // Dismissing by a list of ids has the same effect as dismissing the loaded row.
        events.dismissAlarms(Arrays.asList(a2.getId()));
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(row(a1).getDismissed(), row(a2).getDismissed(), row(b1).getDismissed()));
        assertFalse(events.existNotDismissed(A.class));
        // exist still counts dismissed rows, unlike existNotDismissed.
        assertTrue(events.exist(A.class));

        // Updating the title and description also sets dismissed back to false, which reopens a1.
        events.updateTitleAndDescriptionAndResetDismissed(row(a1), "t2", "d2");
        assertEquals(Arrays.asList("t2", "d2", false), Arrays.asList(row(a1).getTitle(), row(a1).getDescription(), row(a1).getDismissed()));
        // Only open A rows are updated: the reopened a1 gets t3, but after a1 is dismissed again
        // t4 changes nothing.
        events.updateTitleAndDescriptionNotDismissed(A.class, "t3", "d3");
        assertEquals("t3", row(a1).getTitle());
        events.dismissAlarm(a1);
        events.updateTitleAndDescriptionNotDismissed(A.class, "t4", "d4");
        assertEquals("t3", row(a1).getTitle());

        // A null argument leaves that column alone, so the two calls together set progress 50 and
        // description "half".
        events.updateProgressAndDescription(b1, 50, null);
        events.updateProgressAndDescription(b1, null, "half");
        assertEquals(Arrays.asList(50, "half"), Arrays.asList(row(b1).getProgress(), row(b1).getDescription()));
        Event last = events.alarmWarning(SYSTEM, new B().on(item));
        // last's added time is set one minute after b1's, so getLastEventFor decides between them
        // by that time.
        gr.save(row(last).setAdded(row(b1).getAdded().plusMinutes(1)));
        assertEquals(last.getId(), events.getLastEventFor(item, B.class).getId());

        // job alarms: hidden, then dismissed by job (and severity); the job-less ones stay
        Event j2 = events.alarmError(SYSTEM, jobEvent);
        // toggleJobAlarms hides only the rows with that job id; b1 stays visible.
        events.toggleJobAlarms(true, job.getId());
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(row(j1).getHidden(), row(j2).getHidden(), row(b1).getHidden()));
        // Dismissing by class name without a job leaves the job alarm j1 open.
        events.dismissAlarmsWithName(J.class);
        assertFalse(row(j1).getDismissed());
        // Only the WARNING alarm of the job is dismissed: j1 closes and the ERROR alarm j2 stays
        // open.
        events.clearJobAlarms(WARNING, true, job.getId());
        assertEquals(Arrays.asList(true, false), Arrays.asList(row(j1).getDismissed(), row(j2).getDismissed()));
        // Passing the job item closes j2 as well.
        events.dismissAlarmsWithName(job, J.class);
        assertTrue(row(j2).getDismissed());

        // by item: with classes only those, preserving classes all others, plain all dismissible ones
        events.clearAlarmsForItem(item, B.class);
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(row(b1).getDismissed(), row(n1).getDismissed(), row(bOther).getDismissed()));
        Event a3 = events.alarmWarning(SYSTEM, new A().on(item));
        Event b2 = events.alarmWarning(SYSTEM, new B().on(item));
        // The listed class is kept and every other class is cleared: a3 is dismissed, b2 is not.
        events.clearAlarmsWithPreservedEventsForItem(item, B.class);
        assertEquals(Arrays.asList(true, false), Arrays.asList(row(a3).getDismissed(), row(b2).getDismissed()));
        // With no classes given, every dismissible alarm of the item closes, which leaves the
        // non-dismissible n1 open.
        events.clearAlarmsForItem(item);
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(row(b2).getDismissed(), row(n1).getDismissed(), row(bOther).getDismissed()));
        events.dismissAlarmsWithName(B.class);
        assertTrue(row(bOther).getDismissed());
        Event scheduled = events.alarmWarning(SCHEDULING, new B().on(item));
        // The arguments are the source ordinal, the severities and lParam. The scheduled alarm
        // matches all three.
        events.dismissAlarmWithSource(SCHEDULING.ordinal(), Arrays.asList(WARNING, ERROR), item.getId());
        assertEquals(Arrays.asList(true, false), Arrays.asList(row(scheduled).getDismissed(), row(n1).getDismissed()));

        // removal by name and by item (native SQL), and by date
        Event b3 = events.alarmWarning(SYSTEM, new B().on(other));
        // Removal by lParam and rParam deletes the item's alarms, the non-dismissible N included.
        // b3 on item 8 survives.
        events.removeAlarmsByLRParam(item.getId(), type);
        assertEquals(Arrays.asList(0L, 0L, 1L), Arrays.asList(count("lParam", 7L, "rParam", type, "type", PlatformEventConstants.TYPE.ALARM),
                count("name", "evtest.n"), count("id", b3.getId())));
        // Every B alarm goes, while the J alarm j1 remains.
        events.removeAlarmsWithName(B.class);
        assertEquals(Arrays.asList(0L, 1L), Arrays.asList(count("name", "evtest.b", "type", PlatformEventConstants.TYPE.ALARM), count("id", j1.getId())));
        // The added times are 5 ms and 20 ms after the epoch. A cutoff of 10 ms removes only the
        // older row.
        Event old = gr.save(row(j1).setAdded(new DateTime(5L)));
        Event newer = gr.save(row(events.alarmWarning(SYSTEM, new J())).setAdded(new DateTime(20L)));
        events.removeOlderThan(new DateTime(10L));
        assertEquals(Arrays.asList(0L, 1L), Arrays.asList(count("id", old.getId()), count("id", newer.getId())));

        // every job's alarms, and an item's alarms of one severity
        Event j3 = events.alarmWarning(SYSTEM, jobEvent);
        Event a4 = events.alarmWarning(SYSTEM, new A().on(item));
        Event a5 = events.alarmError(SYSTEM, new A().on(item));
        // Every job's alarms are dismissed, here j3.
        events.clearAllJobAlarms(true);
        // For item 7 only ERROR alarms close, so a5 is dismissed and the warning a4 stays open.
        events.clearAlarms(item, item.getId(), ERROR, true);
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(row(j3).getDismissed(), row(a4).getDismissed(), row(a5).getDismissed()));
    }

    @Test
    void alertersWriteToTheirLoggers() throws Exception {
        // A second context is built here, and the local events is an Alerter that hides the
        // EventService field of the same name.
        ApplicationContext context = TestContext.h2();
        Alerter events = context.getBean("AlerterEvent", Alerter.class);
        Alerter scheduling = context.getBean("AlerterScheduling", Alerter.class);
        try (Capture log = new Capture("Events", "Scheduling")) {
            scheduling.info("plain");
            // The {0} placeholder is filled with the argument, which produces "formatted 5".
            scheduling.warn("formatted {0}", 5);
            scheduling.l7error("services.event.not.saved");
            // l7 methods take a message key. Options.prefixedBy(item) adds "[<type uuid>-<id>
            // <name>]" in front of the message.
            events.l7(WARNING, Options.prefixedBy(item), "services.event.not.saved");
            // The prefix applies to every later message, both plain and l7, until resetLogPrefix.
            scheduling.setLogPrefix("[job]");
            scheduling.info("inside");
            // Options("name", "vid-3") adds its own bracket after the alerter prefix, with the two
            // values in reverse order.
            scheduling.l7info(new Options("name", "vid-3"), "services.event.not.saved");
            scheduling.resetLogPrefix();
            scheduling.error(new IllegalStateException("broken"));
            assertEquals(Arrays.asList("Scheduling INFO plain", "Scheduling WARN formatted 5", "Scheduling ERROR (not saved)",
                    "Events WARN [" + type + "-7 item7] (not saved)", "Scheduling INFO [job] inside", "Scheduling INFO [job][vid-3 name] (not saved)"),
                    log.lines.subList(0, 6));
            // Only the start is checked, because text after the exception's class and message is
            // not fixed here.
            assertTrue(log.lines.get(6).startsWith("Scheduling ERROR java.lang.IllegalStateException: broken"));
        }

        // the alerter's event methods reach the event service
        events.removeAlarmsWithName(A.class);
        // The scheduling alerter answers from the same event service.
        assertFalse(scheduling.existNotDismissed(A.class));
        events.alarmWarning(SYSTEM, new A().on(item));
        assertTrue(context.getBean(EventService.class).existNotDismissed(A.class));

        // a per-class alerter takes that class's messages
        EventService service = context.getBean(EventService.class);
        // From here on, A's messages go to the Scheduling logger while B stays on Events.
        service.setCustomAlerterFor(scheduling, A.class);
        try (Capture log = new Capture("Events", "Scheduling")) {
            service.eventInfo(SYSTEM, new A());
            service.eventInfo(SYSTEM, new B());
            assertEquals(Arrays.asList("Scheduling INFO evtest.a: A l=null", "Events INFO evtest.b: B l=null"), log.lines);
        } finally {
            // The reset runs in finally so A does not keep the custom alerter if the assertion
            // fails.
            service.setCustomAlerterFor(null, A.class);
        }
    }
}
