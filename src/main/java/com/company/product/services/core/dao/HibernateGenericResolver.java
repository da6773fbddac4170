/*
 * Builds HQL strings for lookups, counts, sums, deletes and scrolls, and runs them on the session
 * bound to the current transaction. Each query method fills a Where with conditions and named
 * parameters p0, p1 and so on, and splices it into the HQL through select or from plus an ordering
 * helper. query() then binds exactly the parameters that Where collected, and limit or filterQuery
 * add paging. Because of this, a Where must be complete before its text is used. Filter-based
 * methods also hand the filter's aliases to Where, so that criterion and sort paths can name
 * joined entities.
 */
package com.company.product.services.core.dao;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.model.Identifiable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.proxy.HibernateProxyHelper;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * GenericResolver on the Spring-managed Hibernate SessionFactory: every method runs in the current
 * Spring transaction (one is started when there is none), the "InNew" ones in a new transaction.
 * Queries are HQL with the entity aliased "e"; attribute varargs are name/value pairs compared with
 * "=" (a null value with IS NULL), and every value is bound as a parameter.
 */
@Repository
@Transactional(rollbackFor = Exception.class)
public class HibernateGenericResolver implements GenericResolver {

    /**
     * session() asks this factory for the current session on every call instead of keeping one, so
     * each call works in whatever transaction is running.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    protected Session session() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public <T> T get(Class<T> clazz, Long id) {
        // Session.get returns null when no row has this id.
        return session().get(clazz, id);
    }

    @Override
    public <T> List<T> get(Class<T> clazz, Long... ids) {
        // An empty varargs call returns an empty list without querying.
        return get(clazz, Arrays.asList(ids));
    }

    @Override
    public <T> List<T> get(Class<T> clazz, Collection<Long> ids) {
        // Empty ids return a new list without a query, so no empty IN list is ever sent. Results
        // come in database order, not in the order of the ids, and ids that match no row are
        // simply absent.
        return ids.isEmpty() ? new ArrayList<>() : list(clazz, new Where().in(Identifiable.ID_ATTRIBUTE, ids), null);
    }

    @Override
    public <T extends Identifiable> T getByName(Class<T> clazz, String name) {
        // With a null restriction there is no order, so when several rows share the name, the
        // database decides which one comes back.
        return getSingleByAttribute(clazz, null, Identifiable.NAME_ATTRIBUTE, name);
    }

    @Override
    public <T extends Identifiable> T getByUuid(Class<T> clazz, String uuid) throws NonUniqueItemException {
        // Fetches all matches rather than one, so duplicates can be counted; e.g. two rows with
        // the same uuid throw with "matches 2 items".
        List<T> list = getMultipleByAttribute(clazz, null, "uuid", uuid);
        if (list.size() > 1) {
            throw new NonUniqueItemException(clazz.getSimpleName() + " uuid " + uuid + " matches " + list.size() + " items");
        }
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true, rollbackFor = Exception.class)
    public <T extends Identifiable> T getByUuidInNew(Class<T> clazz, String uuid) throws NonUniqueItemException {
        // getByUuid runs inside this method's new read-only transaction, because the internal call
        // goes straight to the object and not through the proxy.
        return getByUuid(clazz, uuid);
    }

    @Override
    public <T extends Identifiable> List<T> getAllSortedBy(Class<T> clazz, String sortField) {
        // An empty Where matches every row; the rows are sorted ascending by the field.
        return sorted(clazz, new Where(), sortField);
    }

    @Override
    public <T extends Identifiable> List<T> getAllSortedByName(Class<T> clazzValue) {
        return getAllSortedBy(clazzValue, Identifiable.NAME_ATTRIBUTE);
    }

    @Override
    public <T extends Identifiable> void iterateAllSortedByName(Class<T> clazz, IteratorCallback<T> callback) {
        Where where = new Where();
        // Scrolls instead of listing, so rows reach the callback one at a time in name order.
        iterate(query(select("e", clazz, where, ascending(Identifiable.NAME_ATTRIBUTE)), clazz, where), callback);
    }

    @Override
    public <T extends Identifiable> List<T> getSortedByName(Class<T> clazz, Object... names) {
        // Names are matched exactly with IN; an empty array returns an empty list without a query.
        return names.length == 0 ? new ArrayList<>() : sorted(clazz, new Where().in(Identifiable.NAME_ATTRIBUTE, Arrays.asList(names)), Identifiable.NAME_ATTRIBUTE);
    }

    @Override
    public <T extends Identifiable> List<T> getSortedByName(Class<T> clazz, Collection<Long> ids) {
        // Ids select the rows, but the result is sorted by name.
        return ids.isEmpty() ? new ArrayList<>() : sorted(clazz, new Where().in(Identifiable.ID_ATTRIBUTE, ids), Identifiable.NAME_ATTRIBUTE);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true, rollbackFor = Exception.class)
    public <T extends Identifiable> List<T> getAllSortedByNameInNew(Class<T> clazz) {
        return getAllSortedByName(clazz);
    }

    @Override
    public <T> List<T> getAll(Class<T> clazzValue) {
        // Null restriction and no attribute pairs: all rows, with no order and no limit.
        return getMultipleByAttribute(clazzValue, null);
    }

    @Override
    public <T> void iterateAll(Class<T> clazz, IteratorCallback<T> callback) {
        iterateMultipleByAttribute(clazz, callback, null);
    }

    @Override
    public <T> Integer getInstanceCount(Class<T> clazz) {
        // The cast picks the Restriction overload over the Filter one, since a bare null would
        // match both.
        return getInstanceCount(clazz, (Restriction) null);
    }

    @Override
    public <T> List<T> searchByPartialName(Class<T> clazz, String name) {
        return searchByPartial(clazz, name, null);
    }

    /**
     * Case-insensitive "contains" match of the name attribute, with the attribute pairs and the
     * restriction.
     */
    @Override
    public <T> List<T> searchByPartial(Class<T> clazz, String name, Restriction restriction, Object... values) {
        // E.g. name "Ab" binds "%ab%" as p0; attribute pairs follow as p1, p2 and so on, and the
        // restriction orders and limits the result.
        return list(clazz, new Where().like(Identifiable.NAME_ATTRIBUTE, "%" + name + "%").attributes(values), restriction);
    }

    @Override
    public <T> List<T> searchByPartialName(Class<T> clazz, String name, Object... values) {
        return searchByPartial(clazz, name, null, values);
    }

    /**
     * The three searches below match the given field case-insensitively and sort by it.
     */
    @Override
    public <T> List<T> searchByPartialSortedByName(Class<T> clazz, String name, String fieldName) {
        // like() lower-cases the pattern, so e.g. "Ab" matches a value "xaby".
        return sorted(clazz, new Where().like(fieldName, "%" + name + "%"), fieldName);
    }

    @Override
    public <T> List<T> searchByStartingSortedByName(Class<T> clazz, String name, String fieldName) {
        // Prefix match: "ab" becomes "ab%".
        return sorted(clazz, new Where().like(fieldName, name + "%"), fieldName);
    }

    @Override
    public <T> List<T> searchByEndingSortedByName(Class<T> clazz, String name, String fieldName) {
        // Suffix match: "ab" becomes "%ab".
        return sorted(clazz, new Where().like(fieldName, "%" + name), fieldName);
    }

    @Override
    public <T> Integer getInstanceCount(Class<T> clazz, Filter filter) {
        // Uses the filter's criteria, aliases and unique-results flag; its start and count do not
        // apply.
        return count(clazz, filter);
    }

    /**
     * The restriction's row limit caps the count; its order does not apply.
     */
    @Override
    public int getInstanceCount(Class clazz, Restriction restriction, Object... values) {
        Where where = new Where().attributes(values);
        // count arrives as a Long and intValue narrows it, so totals above Integer.MAX_VALUE wrap.
        int count = query("SELECT count(e) FROM " + clazz.getName() + " e" + where, Long.class, where).uniqueResult().intValue();
        // E.g. 250 matching rows with max(100) return 100; maxRows 0 returns 250.
        return restriction != null && restriction.getMaxRows() > 0 ? Math.min(count, restriction.getMaxRows()) : count;
    }

    @Override
    public List<Object[]> getInstanceCountByCategory(Class clazz, Restriction restriction, String categoryField, Object... values) {
        Where where = new Where().attributes(values);
        // Each row is [category value, count]; a restriction's maxRows caps the number of groups
        // returned.
        return limit(query("SELECT e." + categoryField + ", count(e) FROM " + clazz.getName() + " e" + where
                + " GROUP BY e." + categoryField + orderBy(restriction), Object[].class, where), restriction).list();
    }

    @Override
    public <T> List<T> getUniqueValues(Class clazz, String field) {
        // There is no WHERE, so the distinct values span the whole table, and nulls in the column
        // come back as one null entry.
        return (List<T>) query("SELECT DISTINCT e." + field + " FROM " + clazz.getName() + " e", Object.class, new Where()).list();
    }

    /**
     * Sums the field over the rows matching both the filter's criteria and the attribute pairs; 0
     * when no row matches. The filter's paging and sorts do not apply.
     */
    @Override
    public Long getSum(Class clazz, Filter filter, String field, Object... values) {
        // Criteria are added first, so their parameters take the low numbers and the attribute
        // pairs continue after them.
        Where where = new Where().criteria(filter).attributes(values);
        // from() adds the filter's alias joins, so criteria on alias paths resolve.
        Number sum = query("SELECT sum(e." + field + ")" + from(clazz, filter) + where, Number.class, where).uniqueResult();
        return sum == null ? 0L : sum.longValue();
    }

    /**
     * The first instance in the restriction's order, or null.
     */
    @Override
    public <T> T getSingleByAttribute(Class<T> clazz, Restriction restriction, Object... values) {
        Where where = new Where().attributes(values);
        // setMaxResults(1) makes the database return at most one row.
        List<T> list = query(select("e", clazz, where, orderBy(restriction)), clazz, where).setMaxResults(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public <T> ListResult getList(Class<T> clazz, Filter filter) {
        // Two queries: the count ignores paging and the list applies it, so the total can exceed
        // the page size.
        return new ListResult(count(clazz, filter), filterQuery("e", clazz, clazz, filter).list());
    }

    @Override
    public <T> ListResult getListNoTotalCount(Class<T> clazz, Filter filter) {
        // No count query is run; the total is null.
        return new ListResult(null, filterQuery("e", clazz, clazz, filter).list());
    }

    @Override
    public <T> ListResult getIdList(Class<T> clazz, Filter filter) {
        // Selects only e.id, while the total still counts whole rows under the same criteria.
        return new ListResult(count(clazz, filter), filterQuery("e.id", clazz, Object.class, filter).list());
    }

    @Override
    public <T> ListResult getIdListNoTotalCount(Class<T> clazz, Filter filter) {
        return new ListResult(null, filterQuery("e.id", clazz, Object.class, filter).list());
    }

    @Override
    public <T> List<T> getMultipleByAttribute(Class<T> clazz, Restriction restriction, Object... values) {
        return list(clazz, new Where().attributes(values), restriction);
    }

    @Override
    public <T> void iterateMultipleByAttribute(Class<T> clazz, IteratorCallback<T> callback, Restriction restriction, Object... values) {
        Where where = new Where().attributes(values);
        // Same query as getMultipleByAttribute, but the rows are handed over one at a time instead
        // of as a list.
        iterate(limit(query(select("e", clazz, where, orderBy(restriction)), clazz, where), restriction), callback);
    }

    @Override
    public <T> void iterateMultipleByFilter(Class<T> clazz, IteratorCallback<T> callback, Filter filter) {
        // The filter's paging and sorts apply, as in getList.
        iterate(filterQuery("e", clazz, clazz, filter), callback);
    }

    @Override
    public <T> int removeByAttribute(Class<T> clazz, Restriction restriction, Object... values) {
        return removeByAttribute(clazz, null, restriction, values);
    }

    /**
     * Each matching instance is passed to the callback (when given) and then deleted.
     */
    @Override
    public <T> int removeByAttribute(Class<T> clazz, IteratorCallback<T> callback, Restriction restriction, Object... values) {
        // All matches are loaded first, so the callback sees each entity before its delete.
        List<T> list = getMultipleByAttribute(clazz, restriction, values);
        for (T item : list) {
            if (callback != null) {
                process(callback, item);
            }
            // The delete is queued in the session and reaches the database at flush or commit.
            session().delete(item);
        }
        // This is the count of loaded items, so it never exceeds the restriction's limit.
        return list.size();
    }

    @Override
    public boolean exists(Class clazz, Object... values) {
        // Takes attribute pairs; an odd number of arguments throws IllegalArgumentException.
        return exists(clazz, new Where().attributes(values));
    }

    @Override
    public boolean exists(Class clazz, Long id) {
        // A Long argument resolves to this overload rather than the varargs one, so exists(clazz,
        // 5L) checks the id; a null id compares with IS NULL.
        return exists(clazz, new Where().attributes(Identifiable.ID_ATTRIBUTE, id));
    }

    @Override
    public <T> void remove(Class<T> clazz, Collection<Long> ids) {
        // Rows are loaded first; ids with no row are skipped.
        for (T item : get(clazz, ids)) {
            session().delete(item);
        }
    }

    @Override
    public void remove(Identifiable... entities) {
        remove(Arrays.asList(entities));
    }

    @Override
    public void removeAndFlush(Identifiable... entities) {
        removeAndFlush(Arrays.asList(entities));
    }

    /**
     * Detached instances are deleted through the session's instance of the same row; rows already
     * gone are skipped.
     */
    @Override
    public void remove(Collection<? extends Identifiable> entities) {
        for (Identifiable entity : entities) {
            Object managed = reattach(entity);
            if (managed != null) {
                session().delete(managed);
            }
        }
    }

    @Override
    public void removeAndFlush(Collection<? extends Identifiable> entities) {
        remove(entities);
        // The flush sends the queued deletes now, so database errors surface here rather than at
        // commit.
        session().flush();
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void removeInNew(Collection<? extends Identifiable> entities) {
        // Runs in a new transaction that commits when the method returns, independent of the
        // caller's.
        remove(entities);
    }

    @Override
    public <T extends Identifiable> List<T> reattach(List<T> entities) {
        // Entities whose rows are gone are dropped, so the result can be shorter than the input
        // and positions can shift.
        List<T> result = new ArrayList<>(entities.size());
        for (T entity : entities) {
            T managed = reattach(entity);
            if (managed != null) {
                result.add(managed);
            }
        }
        return result;
    }

    /**
     * A detached entity is replaced by the session's instance of its row, read from the database
     * when the session does not hold it yet; null when the row no longer exists.
     */
    @Override
    public <T extends Identifiable> T reattach(T entity) {
        // Null passes through, and an entity the session already holds is returned as it is.
        if (entity == null || session().contains(entity)) {
            return entity;
        }
        // The proxy's class is resolved without loading the proxy, so get looks up the real entity
        // class; e.g. a proxy of Foo with id 7 becomes get(Foo.class, 7).
        return (T) session().get(HibernateProxyHelper.getClassWithoutInitializingProxy(entity), entity.getId());
    }

    @Override
    public void initialize(Object entity) {
        // Loads a lazy proxy or collection; this needs an open session.
        Hibernate.initialize(entity);
    }

    @Override
    public <T> T unProxy(T proxy) {
        // Returns the entity behind a proxy, loading it if needed; a non-proxy comes back
        // unchanged.
        return (T) Hibernate.unproxy(proxy);
    }

    @Override
    public <T> T save(T entity) {
        // saveOrUpdate inserts a transient entity or attaches a detached one for update; the same
        // instance is returned.
        session().saveOrUpdate(entity);
        return entity;
    }

    @Override
    public <T> Collection<T> save(Collection<T> entities) {
        for (T entity : entities) {
            save(entity);
        }
        // The same collection is returned, with each element saved in iteration order.
        return entities;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public <T> T saveInNew(T entity) {
        // save runs inside this method's new transaction, which commits on return.
        return save(entity);
    }

    @Override
    public <T> T saveAndFlush(T entity) {
        save(entity);
        // The flush executes the insert or update now, so constraint errors appear before the
        // method returns.
        session().flush();
        return entity;
    }

    @Override
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public void read(ExecuteClosure transaction) throws Exception {
        // The transaction is marked read-only; exceptions from the closure propagate and roll it
        // back.
        transaction.execute();
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true, rollbackFor = Exception.class)
    public void readInNew(ExecuteClosure transaction) throws Exception {
        // Suspends any caller transaction while the closure runs.
        transaction.execute();
    }

    @Override
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public <T> T readAndReturn(ExecuteAndReturnClosure transaction) throws Exception {
        // The closure type is raw, so the cast to T is unchecked; a wrong T fails at the caller's
        // assignment.
        return (T) transaction.execute();
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true, rollbackFor = Exception.class)
    public <T> T readAndReturnInNew(ExecuteAndReturnClosure transaction) throws Exception {
        return (T) transaction.execute();
    }

    @Override
    public void write(ExecuteClosure transaction) throws Exception {
        // Uses the class-level transaction: it joins the caller's or starts a writable one, rolled
        // back on any Exception.
        transaction.execute();
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void writeInNew(ExecuteClosure transaction) throws Exception {
        transaction.execute();
    }

    @Override
    public <T> T writeAndReturn(ExecuteAndReturnClosure transaction) throws Exception {
        return (T) transaction.execute();
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public <T> T writeInNewAndReturn(ExecuteAndReturnClosure transaction) throws Exception {
        // A new writable transaction, committed when the closure returns normally.
        return (T) transaction.execute();
    }

    @Override
    public void detach(List<?> list) {
        for (Object entity : list) {
            // Evicted entities are no longer tracked, so later changes to them are not written
            // unless they are passed to save again.
            session().evict(entity);
        }
    }

    /**
     * The largest value of a numeric field, or null when there are no rows.
     */
    @Override
    public Long max(Class<?> clazz, String field) {
        // The aggregate has no WHERE and covers all rows; longValue truncates a decimal maximum.
        Number max = query("SELECT max(e." + field + ") FROM " + clazz.getName() + " e", Number.class, new Where()).uniqueResult();
        return max == null ? null : max.longValue();
    }

    /**
     * Shared path for attribute and IN queries: the restriction's order goes into the HQL and its
     * row limit onto the Query.
     */
    private <T> List<T> list(Class<T> clazz, Where where, Restriction restriction) {
        return limit(query(select("e", clazz, where, orderBy(restriction)), clazz, where), restriction).list();
    }

    private <T> List<T> sorted(Class<T> clazz, Where where, String sortField) {
        // Takes no restriction: always ascending by the field, never limited.
        return query(select("e", clazz, where, ascending(sortField)), clazz, where).list();
    }

    private boolean exists(Class<?> clazz, Where where) {
        // Reads at most one id instead of counting, which is enough to know that a row exists.
        return !query("SELECT e.id FROM " + clazz.getName() + " e" + where, Object.class, where).setMaxResults(1).list().isEmpty();
    }

    private static String select(String what, Class<?> clazz, Where where, String orderBy) {
        // Where's text is empty or " WHERE …" and orderBy is empty or " ORDER BY …", so the pieces
        // join directly, e.g. "SELECT e FROM <class name> e WHERE e.name = :p0".
        return "SELECT " + what + " FROM " + clazz.getName() + " e" + where + orderBy;
    }

    private static String ascending(String field) {
        return " ORDER BY e." + field + " ASC";
    }

    private static String orderBy(Restriction restriction) {
        // A restriction's order is always descending; a null restriction or null order field adds
        // nothing.
        return restriction == null || restriction.getOrderField() == null ? ""
                : " ORDER BY e." + restriction.getOrderField() + " DESC";
    }

    private static <R> Query<R> limit(Query<R> query, Restriction restriction) {
        // A maxRows of 0 or less leaves the query unlimited.
        if (restriction != null && restriction.getMaxRows() > 0) {
            query.setMaxResults(restriction.getMaxRows());
        }
        return query;
    }

    private <R> Query<R> query(String hql, Class<R> resultClass, Where where) {
        Query<R> query = session().createQuery(hql, resultClass);
        where.params.forEach((name, value) -> {
            // Collections from in() or IN criteria are bound as lists, so Hibernate expands them
            // into the IN values; every other value goes through setParameter.
            if (value instanceof Collection) {
                query.setParameterList(name, (Collection) value);
            } else {
                query.setParameter(name, value);
            }
        });
        return query;
    }

    /**
     * FROM clause of a filter query: every alias of the filter is a left join of the entity's
     * field of that name, under the same name.
     */
    private static String from(Class<?> clazz, Filter filter) {
        // E.g. aliases [owner] give " FROM <class name> e LEFT JOIN e.owner owner".
        StringBuilder from = new StringBuilder(" FROM ").append(clazz.getName()).append(" e");
        if (filter != null && filter.getAliases() != null) {
            for (String alias : filter.getAliases()) {
                from.append(" LEFT JOIN e.").append(alias).append(' ').append(alias);
            }
        }
        return from.toString();
    }

    private Integer count(Class<?> clazz, Filter filter) {
        Where where = new Where().criteria(filter);
        // filter must not be null here, unlike in from(). With unique results, DISTINCT keeps the
        // alias joins from counting one entity several times.
        String what = Boolean.TRUE.equals(filter.getUniqueResults()) ? "count(DISTINCT e)" : "count(e)";
        return query("SELECT " + what + from(clazz, filter) + where, Long.class, where).uniqueResult().intValue();
    }

    /**
     * The filter's criteria, sorts (ascending unless the matching sortsAsc entry is false), start,
     * and count (none when unlimited) applied to a select of the given expression.
     */
    private <R> Query<R> filterQuery(String what, Class<?> clazz, Class<R> resultClass, Filter filter) {
        Where where = new Where().criteria(filter);
        // DISTINCT here matches count's count(DISTINCT e), so the page and the total agree.
        StringBuilder hql = new StringBuilder("SELECT ").append(Boolean.TRUE.equals(filter.getUniqueResults()) ? "DISTINCT " : "")
                .append(what).append(from(clazz, filter)).append(where);
        List<String> sorts = filter.getSorts();
        List<Boolean> sortsAsc = filter.getSortsAsc();
        // Sorting follows criteria(filter), which already stored the aliases that path() needs.
        for (int i = 0; sorts != null && i < sorts.size(); i++) {
            // A missing or non-false sortsAsc entry sorts ascending; e.g. sorts [name, added] with
            // sortsAsc [true, false] give " ORDER BY e.name ASC, e.added DESC".
            boolean desc = sortsAsc != null && i < sortsAsc.size() && Boolean.FALSE.equals(sortsAsc.get(i));
            hql.append(i == 0 ? " ORDER BY " : ", ").append(where.path(sorts.get(i))).append(desc ? " DESC" : " ASC");
        }
        Query<R> query = query(hql.toString(), resultClass, where).setFirstResult(filter.getStart());
        // With unlimited count or a count of 0, the page runs open-ended from start.
        if (!filter.isUseUnlimitedCount() && filter.getCount() > 0) {
            query.setMaxResults(filter.getCount());
        }
        return query;
    }

    private static <T> void iterate(Query<T> query, IteratorCallback<T> callback) {
        // try-with-resources closes the cursor even when the callback throws; FORWARD_ONLY reads
        // each row once.
        try (ScrollableResults rows = query.scroll(ScrollMode.FORWARD_ONLY)) {
            while (rows.next()) {
                // Index 0 is the single selected entity of each row.
                process(callback, (T) rows.get(0));
            }
        }
    }

    private static <T> void process(IteratorCallback<T> callback, T item) {
        try {
            callback.process(item);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A WHERE clause under construction and the values bound to its parameters.
     */
    private static final class Where {

        /**
         * The conditions collected so far; this stays empty until the first and() call adds "
         * WHERE ".
         */
        private final StringBuilder hql = new StringBuilder();

        /**
         * Names run p0, p1 and so on in bind order; query() reads this map to bind each one.
         */
        private final Map<String, Object> params = new HashMap<>();

        /**
         * Set by criteria(); it stays null for a Where built without a filter, so path() prefixes
         * every name with "e.".
         */
        private Collection<String> aliases;

        private String bind(Object value) {
            // The name comes from the map size, and entries are never removed, so names stay
            // unique; e.g. the third bind is :p2.
            String name = "p" + params.size();
            params.put(name, value);
            return ":" + name;
        }

        private Where and(String condition) {
            // The first condition opens the clause; later ones are joined with AND.
            hql.append(hql.length() == 0 ? " WHERE " : " AND ").append(condition);
            return this;
        }

        Where attributes(Object... values) {
            // Pairs must be complete; e.g. ("name", "x", "state") throws and names "state".
            if (values.length % 2 != 0) {
                throw new IllegalArgumentException("attribute name without value: " + values[values.length - 1]);
            }
            for (int i = 0; i < values.length; i += 2) {
                // The attribute name is written into the HQL as given and only the value is bound;
                // e.g. ("name", "x", "parent", null) gives " WHERE e.name = :p0 AND e.parent IS
                // NULL".
                and("e." + values[i] + (values[i + 1] == null ? " IS NULL" : " = " + bind(values[i + 1])));
            }
            return this;
        }

        Where in(String field, Collection<?> values) {
            // The whole collection is one parameter, expanded by setParameterList in query().
            return and("e." + field + " IN (" + bind(values) + ")");
        }

        Where like(String field, String pattern) {
            // Both sides are lower-cased, which makes the match case-insensitive; e.g. the pattern
            // "%Ab%" binds "%ab%".
            return and("lower(e." + field + ") LIKE " + bind(pattern.toLowerCase()));
        }

        /**
         * The filter's top criteria joined with AND; null children are skipped.
         */
        Where criteria(Filter filter) {
            // Aliases are stored even when there are no criteria, because filterQuery's sort paths
            // use them too.
            aliases = filter == null ? null : filter.getAliases();
            if (filter != null && filter.getCriteria() != null) {
                for (FilterCriterion criterion : filter.getCriteria()) {
                    String condition = criterion == null ? null : condition(criterion);
                    if (condition != null) {
                        and(condition);
                    }
                }
            }
            return this;
        }

        /**
         * A name whose first part is an alias of the filter stays as it is; others are fields of "e".
         */
        String path(String name) {
            int dot = name.indexOf('.');
            // dot > 0 excludes a leading dot; e.g. with alias "owner", "owner.name" stays as it
            // is, while "name" and "state.code" become "e.name" and "e.state.code".
            return dot > 0 && aliases != null && aliases.contains(name.substring(0, dot)) ? name : "e." + name;
        }

        /**
         * AND/OR nodes join their children's conditions (null when none), leaves compare with
         * FilterUtils' keyword. LIKE and ILIKE match the value anywhere in the field, ILIKE ignoring
         * case; IN takes values (or value), BETWEEN the first two values.
         */
        private String condition(FilterCriterion criterion) {
            FilterCriterion.TYPE type = criterion.getType();
            if (type == FilterCriterion.TYPE.AND || type == FilterCriterion.TYPE.OR) {
                List<String> parts = new ArrayList<>();
                if (criterion.getCriteria() != null) {
                    for (FilterCriterion child : criterion.getCriteria()) {
                        String condition = child == null ? null : condition(child);
                        if (condition != null) {
                            parts.add(condition);
                        }
                    }
                }
                // Parentheses keep an OR group intact inside the outer AND, e.g. "(a OR b)"; a
                // group whose children all yield nothing is dropped.
                return parts.isEmpty() ? null : "(" + String.join(" " + type + " ", parts) + ")";
            }
            String keyword = FilterUtils.convertToHqlKeyword(type);
            String path = path(criterion.getName());
            switch (type) {
                case NULL:
                case NOT_NULL:
                    return path + " " + keyword;
                case IN:
                    // values wins when it is set; otherwise the single value is bound, and query()
                    // uses setParameter for it unless it is itself a collection.
                    return path + " IN (" + bind(criterion.getValues() != null ? criterion.getValues() : criterion.getValue()) + ")";
                case BETWEEN:
                    // Needs at least two values; any beyond the second are ignored.
                    return path + " BETWEEN " + bind(criterion.getValues().get(0)) + " AND " + bind(criterion.getValues().get(1));
                case LIKE:
                    // Case-sensitive contains match; e.g. value "ab" binds "%ab%".
                    return path + " LIKE " + bind("%" + criterion.getValue() + "%");
                case ILIKE:
                    return "lower(" + path + ") LIKE " + bind(("%" + criterion.getValue() + "%").toLowerCase());
                default:
                    // Other types put the keyword between the path and one bound parameter, such
                    // as :p3.
                    return path + " " + keyword + " " + bind(criterion.getValue());
            }
        }

        @Override
        public String toString() {
            // Only the WHERE part; the parameters travel separately in params.
            return hql.toString();
        }
    }
}
