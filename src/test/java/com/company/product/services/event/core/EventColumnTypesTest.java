/*
 * Checks how the Event entity's columns are mapped in the H2 test context. A Joda DateTime is
 * stored as a plain number of milliseconds, a StringList custom type keeps a list of strings in
 * one delimited text column, and the binary type constant resolves to byte arrays. All tests share
 * one application context, its GenericResolver for writes and reads, and the SessionFactory for
 * native SQL and type lookups. Native queries run inside gr.readAndReturn so that
 * getCurrentSession has an open session to return.
 */
package com.company.product.services.event.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.PlatformConstants;
import com.company.product.TestContext;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.model.Event;
import com.company.product.utils.hibernate.list.string.StringList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class EventColumnTypesTest {

    private final ApplicationContext context = TestContext.h2();

    private final GenericResolver gr = context.getBean(GenericResolver.class);

    private final SessionFactory sessionFactory = context.getBean(SessionFactory.class);

    @Test
    void dateTimeStoredAsMillis() throws Exception {
        // a moment in 1971, distinct per run
        long base = 31_536_000_000L + System.nanoTime() % 1000 * 10_000;
        Event[] events = new Event[3];
        for (int i = 0; i < 3; i++) {
            // Three events share one name and sit one millisecond apart (base-1, base, base+1).
            // Reading back only the middle one shows the match is exact, not to the nearest
            // second.
            events[i] = gr.save(new Event().setName("col-" + base).setAdded(new DateTime(base + i - 1)));
        }
        // The native query reads the raw column and skips Hibernate's mapping, so comparing
        // longValue with base proves the column holds epoch milliseconds.
        Number raw = gr.readAndReturn(() -> (Number) sessionFactory.getCurrentSession()
                .createNativeQuery("SELECT added FROM Events WHERE id = :id").setParameter("id", events[1].getId()).uniqueResult());
        assertEquals(base, raw.longValue());
        // The same row loaded as an entity must turn the number back into a DateTime with the
        // identical instant.
        assertEquals(base, gr.get(Event.class, events[1].getId()).getAdded().getMillis());
        // A DateTime passed as a query value is converted the same way: base+1 finds the third
        // event.
        assertTrue(gr.exists(Event.class, "added", new DateTime(base + 1)));
        // All three rows are removed so repeated runs don't pile up rows named col-<base>.
        gr.remove(events);
    }

    @Test
    void stringListInOneColumn() throws Exception {
        Type type = sessionFactory.getTypeHelper().custom(StringList.class);
        // Binding the list through the custom type writes its column form. Reading that value once
        // as a plain string and once through the type checks both directions: ["a", "b c"] becomes
        // "a;b c", and the space inside an element survives.
        Object[] row = gr.readAndReturn(() -> sessionFactory.getCurrentSession()
                .createNativeQuery("SELECT CAST(:v AS VARCHAR(255)) AS raw, CAST(:v AS VARCHAR(255)) AS list")
                .addScalar("raw", StringType.INSTANCE).addScalar("list", type)
                .setParameter("v", Arrays.asList("a", "b c"), type).uniqueResult());
        assertEquals("a;b c", row[0]);
        assertEquals(Arrays.asList("a", "b c"), row[1]);

        // mutable: the snapshot Hibernate keeps for dirty checking is a copy, so a change in place is seen
        List<String> list = new ArrayList<>(Arrays.asList("replaced"));
        Object snapshot = type.deepCopy(list, (SessionFactoryImplementor) sessionFactory);
        list.add("added in place");
        // isMutable being true is what makes Hibernate keep a deepCopy snapshot at all; with an
        // immutable type the in-place add would go unnoticed.
        assertTrue(type.isMutable());
        assertTrue(type.isDirty(snapshot, list, null));
        // A null value copies to null, so an empty column needs no special case.
        assertNull(type.deepCopy(null, (SessionFactoryImplementor) sessionFactory));
    }

    @Test
    void binaryTypeMapsBytes() {
        // heuristicType resolves the type name held in the constant, and the Java class it maps to
        // must be byte[].
        assertEquals(byte[].class, sessionFactory.getTypeHelper().heuristicType(PlatformConstants.HIBERNATE_BINARY_TYPE).getReturnedClass());
    }
}
