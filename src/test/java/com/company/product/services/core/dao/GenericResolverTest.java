/*
 * Tests the generic resolver's entity access, counting, aggregation, search, iteration and
 * removal, and its transaction closures, on events in the shared H2 context. Each test tags its
 * rows with a run-specific source value and deletes them at the end.
 */
package com.company.product.services.core.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestContext;
import com.company.product.services.event.core.model.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class GenericResolverTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own source value while the
     * context itself is shared.
     */
    private final GenericResolver gr = TestContext.h2().getBean(GenericResolver.class);

    private final int source = (int) (System.nanoTime() % 1_000_000) + 1000;

    private Event event(String name, int progress, boolean dismissed) {
        return new Event().setName(name).setSource(source).setProgress(progress).setDismissed(dismissed)
                .setAdded(new DateTime(1_600_000_000_000L + progress));
    }

    private List<String> names(List<Event> events) {
        return events.stream().map(Event::getName).collect(Collectors.toList());
    }

    @Test
    void entityAccess() throws Exception {
        String p = "ga" + source + "-";
        // alpha has progress 10 and is not dismissed, beta has 20 and is dismissed, gamMA has 30
        // and is not dismissed; the mixed case in gamMA checks the case-insensitive search below.
        Event a = gr.save(event(p + "alpha", 10, false));
        Event b = gr.save(event(p + "beta", 20, true));
        gr.save(Arrays.asList(event(p + "gamMA", 30, false)));

        assertEquals(p + "beta", gr.get(Event.class, b.getId()).getName());
        // A lookup by several ids returns both events.
        assertEquals(2, gr.get(Event.class, a.getId(), b.getId()).size());
        assertEquals(b.getId(), gr.getByName(Event.class, p + "beta").getId());
        // exists takes attribute name and value pairs, and all of them must match.
        assertTrue(gr.exists(Event.class, "dismissed", false, "name", p + "alpha"));
        assertFalse(gr.exists(Event.class, "dismissed", true, "name", p + "alpha"));
        assertTrue(gr.exists(Event.class, a.getId()));
        assertNull(gr.getSingleByAttribute(Event.class, null, "name", p + "none"));

        // Newest added first, limited to one, gives gamMA, which has the largest progress.
        assertEquals(Arrays.asList(p + "gamMA"), names(gr.getMultipleByAttribute(Event.class, Restriction.desc("added").max(1), "source", source)));
        assertEquals(3, gr.getInstanceCount(Event.class, null, "source", source));
        List<Object[]> byCategory = gr.getInstanceCountByCategory(Event.class, Restriction.desc("dismissed"), "dismissed", "source", source);
        // Counts grouped by dismissed, with true first from the descending sort: one dismissed
        // (beta) and two not.
        assertEquals(Arrays.asList(true, 1L, false, 2L), Arrays.asList(byCategory.get(0)[0], byCategory.get(0)[1], byCategory.get(1)[0], byCategory.get(1)[1]));
        // 10 + 20 + 30, returned as a long.
        assertEquals(60L, gr.getSum(Event.class, Filter.create("source", FilterCriterion.TYPE.EQ, source), "progress"));
        // Only beta is dismissed, so the sum is 20.
        assertEquals(20L, gr.getSum(Event.class, null, "progress", "source", source, "dismissed", true));
        // At least 30, because other rows in the shared database may hold a larger progress.
        assertTrue(gr.max(Event.class, "progress") >= 30);
        assertTrue(gr.getUniqueValues(Event.class, "source").contains(source));

        // A case-insensitive substring search: A<source> matches the a that ends the ga prefix, so
        // all three names match, and the dismissed filter removes beta.
        assertEquals(new HashSet<>(Arrays.asList(p + "alpha", p + "gamMA")), new HashSet<>(names(gr.searchByPartialName(Event.class, "A" + source, "dismissed", false))));
        // Names starting with the prefix, sorted by name.
        assertEquals(Arrays.asList(p + "alpha", p + "beta", p + "gamMA"), names(gr.searchByStartingSortedByName(Event.class, p, "name")));

        List<String> iterated = new ArrayList<>();
        // Descending progress: 30, 20, 10.
        gr.iterateMultipleByAttribute(Event.class, e -> iterated.add(e.getName()), Restriction.desc("progress"), "source", source);
        assertEquals(Arrays.asList(p + "gamMA", p + "beta", p + "alpha"), iterated);

        List<String> removed = new ArrayList<>();
        // Returns the number of rows removed and passes each removed entity to the closure.
        assertEquals(1, gr.removeByAttribute(Event.class, e -> removed.add(e.getName()), null, "source", source, "dismissed", true));
        assertEquals(Arrays.asList(p + "beta"), removed);
        gr.remove(a);
        // After removal, reattach finds nothing and returns null.
        assertNull(gr.reattach(a));
        assertEquals(Arrays.asList(p + "gamMA"), names(gr.getMultipleByAttribute(Event.class, null, "source", source)));
        gr.removeByAttribute(Event.class, null, "source", source);
        // All rows of this test are gone.
        assertEquals(0, gr.getInstanceCount(Event.class, null, "source", source));
    }

    @Test
    void closuresAndTransactions() throws Exception {
        String p = "gt" + source + "-";
        Event saved = gr.save(event(p + "kept", 1, false));
        // changes to a managed instance inside write are committed without a save call
        gr.write(() -> gr.get(Event.class, saved.getId()).setTitle("changed"));
        assertEquals("changed", (String) gr.readAndReturn(() -> gr.get(Event.class, saved.getId()).getTitle()));
        // a read closure does not write back
        gr.read(() -> gr.reattach(saved).setTitle("lost"));
        assertEquals("changed", gr.get(Event.class, saved.getId()).getTitle());

        // a failing write is rolled back, except what ran in its own new transaction
        Exception failure = assertThrows(Exception.class, () -> gr.write(() -> {
            // Commits in its own transaction before the outer one fails.
            gr.writeInNewAndReturn(() -> gr.save(event(p + "inner", 2, false)));
            gr.save(event(p + "outer", 3, false));
            // The outer save is visible inside its own transaction before the rollback.
            assertTrue(gr.exists(Event.class, "name", p + "outer"));
            throw new Exception("undo");
        }));
        // The caller sees the closure's own exception message.
        assertEquals("undo", failure.getMessage());
        assertFalse(gr.exists(Event.class, "name", p + "outer"));
        assertTrue(gr.exists(Event.class, "name", p + "inner"));

        Event inNew = gr.saveInNew(event(p + "new", 4, false));
        // A read in a new transaction sees what saveInNew committed.
        assertEquals(inNew.getId(), ((Event) gr.readAndReturnInNew(() -> gr.getByName(Event.class, p + "new"))).getId());
        // Removes every remaining row of this test (kept, inner and new) in a new transaction.
        gr.removeInNew(gr.getMultipleByAttribute(Event.class, null, "source", source));
        assertEquals(0, gr.getInstanceCount(Event.class, null, "source", source));
    }
}
