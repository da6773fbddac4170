/*
 * Tests turning API filter criteria into query filters and running them through the generic
 * resolver. One test works on events in the shared H2 context; the other uses a private in-memory
 * schema whose host-to-disk association exercises joins by alias. Each test checks results by ids
 * or names through the ids helper.
 */
package com.company.product.services.core.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.TestContext;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.model.Event;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

class FilterQueryTest {

    /**
     * Maps API criterion and sort names to entity fields; HOST reaches the name of a disk's host,
     * and UNMAPPED has no field at all.
     */
    enum EventFilter implements BasicFilter {
        NAME("name", null), SOURCE("source", null), PROGRESS("progress", null), HOST("host", "name"), UNMAPPED(null, null);

        private final String field;

        private final String subField;

        EventFilter(String field, String subField) {
            this.field = field;
            this.subField = subField;
        }

        @Override
        public String getField() {
            return field;
        }

        @Override
        public String getSubField() {
            return subField;
        }

        @Override
        public Object castValue(String value) throws NoSuchFieldException {
            // Picks Event as the owning class or, for a sub-field, Disk through its association,
            // and has FilterUtils convert the text to that field's type.
            return FilterUtils.getBasicFilterValue(value, FilterUtils.getClassFilter(field, subField, (Class<?>) (subField == null ? Event.class : Disk.class)));
        }
    }

    private static DataFilterCriterion criterion(FilterCriterion.TYPE type, String name, Object value, DataFilterCriterion... children) {
        DataFilterCriterion criterion = new DataFilterCriterion();
        criterion.setType(type);
        criterion.setName(name);
        criterion.setValue(value);
        // No children gives a null list, not an empty one, as a leaf criterion has.
        criterion.setCriteria(children.length == 0 ? null : Arrays.asList(children));
        return criterion;
    }

    private static List<Object> ids(List<? extends Object> entities) {
        // Events compare by id and disks by name; any other type fails the cast.
        return entities.stream().map(e -> e instanceof Event ? ((Event) e).getId() : ((Disk) e).name).collect(Collectors.toList());
    }

    @Test
    void apiFilterOnEvents() throws Exception {
        GenericResolver gr = TestContext.h2().getBean(GenericResolver.class);
        // A run-specific source value, also used in the names, keeps these rows apart from others
        // in the shared H2 database and lets the test find and delete them.
        int source = (int) (System.nanoTime() % 1_000_000) + 1000;
        String p = "flt" + source + "-";
        Event[] e = new Event[5];
        for (int i = 0; i < 5; i++) {
            // Five events: a0, a1, a2 and b3 on source with progress 0, 10, 20 and 30, and a4 with
            // progress 40 on source + 1.
            e[i] = gr.save(new Event().setName(p + (i == 3 ? "b" : "a") + i).setSource(i == 4 ? source + 1 : source).setProgress(10 * i));
        }

        DataFilter api = new DataFilter();
        api.setSort("progress");
        api.setSortAsc(false);
        api.setCount(2);
        // source EQ and name LIKE <source>-a together match a0, a1 and a2: b3 fails the name and
        // a4 fails the source.
        api.setCriteria(Arrays.asList(criterion(FilterCriterion.TYPE.AND, null, null,
                criterion(FilterCriterion.TYPE.EQ, "source", String.valueOf(source)), criterion(FilterCriterion.TYPE.LIKE, "name", source + "-a"))));
        Filter filter = FilterUtils.convertCriteria(EventFilter.class, api);
        ListResult page = gr.getList(Event.class, filter);
        // Progress descending with two per page gives 20 then 10, while the total still counts all
        // three matches.
        assertEquals(Arrays.asList(e[2].getId(), e[1].getId()), ids(page.getList()));
        assertEquals(3, page.getTotalCount());
        ListResult idPage = gr.getIdList(Event.class, filter);
        assertEquals(ids(page.getList()), idPage.getList());
        assertEquals(3, idPage.getTotalCount());
        assertEquals(3, gr.getInstanceCount(Event.class, filter));
        // setStart changes the filter itself and returns it, so start stays 2 until it is reset
        // below; skipping two rows leaves only a0 with progress 0.
        assertEquals(Arrays.asList(e[0].getId()), ids(gr.getList(Event.class, filter.setStart(2)).getList()));
        // Still at start 2; the variant without a count leaves the total null.
        assertNull(gr.getListNoTotalCount(Event.class, filter).getTotalCount());
        // Back at start 0, the unlimited count overrides the page size of 2 and returns all three
        // ids.
        assertEquals(Arrays.asList(e[2].getId(), e[1].getId(), e[0].getId()), gr.getIdListNoTotalCount(Event.class, filter.setStart(0).setUseUnlimitedCount(true)).getList());

        api.setCriteria(Arrays.asList(criterion(FilterCriterion.TYPE.EQ, "owner", "x")));
        // A name that the enum does not contain is rejected rather than ignored.
        assertThrows(IllegalArgumentException.class, () -> FilterUtils.convertCriteria(EventFilter.class, api));
        // a child without a mapped field is dropped, as at the top level
        api.setCriteria(Arrays.asList(criterion(FilterCriterion.TYPE.AND, null, null,
                criterion(FilterCriterion.TYPE.EQ, "source", String.valueOf(source)), criterion(FilterCriterion.TYPE.EQ, "unmapped", "x"))));
        // Only the mapped child is left inside the AND group.
        assertEquals(Arrays.asList("source"), FilterUtils.convertCriteria(EventFilter.class, api).getCriteria().get(0).getCriteria()
                .stream().map(FilterCriterion::getName).collect(Collectors.toList()));
        // The text is converted to the requested primitive type, here long 7, which comes back
        // boxed.
        assertEquals(7L, FilterUtils.getBasicFilterValue("7", long.class));

        // Criteria built directly bypass the enum, so the names here are entity fields; ofSource
        // matches a0 through b3, progress 0 to 30.
        FilterCriterion ofSource = FilterCriterion.create("source", FilterCriterion.TYPE.EQ, source);
        FilterCriterion or = new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(Arrays.asList(
                FilterCriterion.create("progress", FilterCriterion.TYPE.LT, 10), FilterCriterion.create("progress", FilterCriterion.TYPE.GTE, 30)));
        // progress < 10 OR progress >= 30 matches 0 and 30.
        assertEquals(2, gr.getInstanceCount(Event.class, Filter.create(ofSource, or)));
        // IN (0, 20) matches two events.
        assertEquals(2, gr.getInstanceCount(Event.class, Filter.create(ofSource, FilterCriterion.create("progress", FilterCriterion.TYPE.IN, Arrays.asList(0, 20)))));
        // BETWEEN 5 and 30 includes the upper bound: 10, 20 and 30.
        assertEquals(3, gr.getInstanceCount(Event.class, Filter.create(ofSource, FilterCriterion.create("progress", FilterCriterion.TYPE.BETWEEN, Arrays.asList(5, 30)))));
        // ILIKE ignores case: -A matches a0, a1 and a2 but not b3.
        assertEquals(3, gr.getInstanceCount(Event.class, Filter.create(ofSource, FilterCriterion.create("name", FilterCriterion.TYPE.ILIKE, "-A"))));
        // No event sets a title, so all four match NULL.
        assertEquals(4, gr.getInstanceCount(Event.class, Filter.create(ofSource, FilterCriterion.create("title", FilterCriterion.TYPE.NULL))));
        // Every event except the one with progress 0.
        assertEquals(3, gr.getInstanceCount(Event.class, Filter.create(ofSource, FilterCriterion.create("progress", FilterCriterion.TYPE.NEQ, 0))));
        // NIN is rejected when the query runs, not when the criterion is created.
        assertThrows(FeatureNotSupportedException.class, () -> gr.getList(Event.class, Filter.create("name", FilterCriterion.TYPE.NIN, "x")));

        StringBuilder iterated = new StringBuilder();
        // Ascending progress over the four source events; a4 belongs to another source.
        gr.iterateMultipleByFilter(Event.class, event -> iterated.append(event.getProgress()).append(' '), Filter.create(ofSource).withSort("progress", true));
        assertEquals("0 10 20 30 ", iterated.toString());
        // Cleanup: a4 by its name, then the rest by source.
        gr.removeByAttribute(Event.class, null, "name", p + "a4");
        gr.removeByAttribute(Event.class, null, "source", source);
    }

    /**
     * Event has no associations, so the sort by a sub-field (an alias join) runs on two entities of
     * its own, through the same resolver class.
     */
    @Test
    void subFieldSortJoinsAlias() throws Exception {
        // try-with-resources closes this private context and its session factory after the test.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AliasConfig.class)) {
            GenericResolver gr = context.getBean(GenericResolver.class);
            // Saved in this order so that alphabetical host order differs from insertion order.
            Host beta = gr.save(new Host("beta"));
            Host alpha = gr.save(new Host("alpha"));
            // d4 has no host, to check that the join keeps a disk whose association is missing.
            gr.save(Arrays.asList(new Disk("d1", beta), new Disk("d2", alpha), new Disk("d3", beta), new Disk("d4", null)));

            DataFilter api = new DataFilter();
            // Sort by host (its name sub-field) ascending, then by disk name descending.
            api.setSorts(Arrays.asList("host", "name"));
            api.setSortsAsc(Arrays.asList(true, false));
            Filter filter = FilterUtils.convertCriteria(EventFilter.class, api);
            // The sub-field sort registers host as the only alias to join.
            assertEquals(Arrays.asList("host"), Arrays.asList(filter.getAliases().toArray()));
            List<?> sorted = gr.getList(Disk.class, filter).getList();
            // The last three are d2 under alpha, then beta's disks by descending name, d3 before
            // d1; d4, which has no host, comes ahead of them.
            assertEquals(Arrays.asList("d2", "d3", "d1"), ids(sorted.subList(sorted.size() - 3, sorted.size())));
            // Four rows, so the disk without a host survives the join.
            assertEquals(4, sorted.size());

            // The host criterion compares the host's name, and the sorts set above still apply.
            api.setCriteria(Arrays.asList(criterion(FilterCriterion.TYPE.EQ, "host", "beta")));
            ListResult result = gr.getList(Disk.class, FilterUtils.convertCriteria(EventFilter.class, api));
            // Only beta's disks remain, d3 before d1 by the descending name sort.
            assertEquals(Arrays.asList("d3", "d1"), ids(result.getList()));
            assertEquals(2, result.getTotalCount());
        }
    }

    /**
     * Not a @Configuration, so the component scan of the back end's context leaves it out.
     */
    @EnableTransactionManagement
    static class AliasConfig {

        @Bean
        LocalSessionFactoryBean sessionFactory() {
            LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
            factory.setAnnotatedClasses(Host.class, Disk.class);
            Properties properties = new Properties();
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
            // schema created at startup is not lost when the first connection closes.
            properties.setProperty("hibernate.connection.url", "jdbc:h2:mem:aliases;DB_CLOSE_DELAY=-1");
            properties.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
            // Creates the tables for Host and Disk when the factory starts.
            properties.setProperty("hibernate.hbm2ddl.auto", "create");
            factory.setHibernateProperties(properties);
            return factory;
        }

        @Bean
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            HibernateTransactionManager transactionManager = new HibernateTransactionManager();
            // No DataSource is configured here, because the session factory opens its own
            // connections from the URL above, so detection is turned off.
            transactionManager.setAutodetectDataSource(false);
            transactionManager.setSessionFactory(sessionFactory);
            return transactionManager;
        }

        @Bean
        HibernateGenericResolver resolver() {
            // The concrete resolver under test, which the test looks up by its GenericResolver
            // type.
            return new HibernateGenericResolver();
        }
    }

    @Entity
    @Table(name = "test_hosts")
    static class Host {

        @Id
        @GeneratedValue
        Long id;

        String name;

        /**
         * No-arg constructor for Hibernate, which instantiates entities reflectively.
         */
        Host() {
        }

        Host(String name) {
            this.name = name;
        }
    }

    @Entity
    @Table(name = "test_disks")
    static class Disk {

        @Id
        @GeneratedValue
        Long id;

        String name;

        @ManyToOne
        Host host;

        /**
         * No-arg constructor for Hibernate, which instantiates entities reflectively.
         */
        Disk() {
        }

        Disk(String name, Host host) {
            this.name = name;
            this.host = host;
        }
    }
}
