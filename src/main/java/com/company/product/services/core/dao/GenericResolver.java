package com.company.product.services.core.dao;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.model.Identifiable;

import java.util.Collection;
import java.util.List;

/**
 * Entity lookup and persistence, with the entity type always passed as a Class argument.
 */
public interface GenericResolver {

    /**
     * A single Long argument resolves here rather than to the varargs overload, so get(clazz, 5L)
     * returns one entity, not a list.
     */
    public <T> T get(Class<T> clazz, Long id);

    /**
     * Called with no ids, this receives an empty array.
     */
    public <T> List<T> get(Class<T> clazz, Long... ids);

    public <T> List<T> get(Class<T> clazz, Collection<Long> ids);

    public <T extends Identifiable> T getByName(Class<T> clazz, String name);

    /**
     * The signature declares NonUniqueItemException, so callers must allow for more than one
     * entity sharing a uuid.
     */
    public <T extends Identifiable> T getByUuid(Class<T> clazz, String uuid) throws NonUniqueItemException;

    public <T extends Identifiable> T getByUuidInNew(Class<T> clazz, String uuid) throws NonUniqueItemException;

    public <T extends Identifiable> List<T> getAllSortedBy(Class<T> clazz, String sortField);

    public <T extends Identifiable> List<T> getAllSortedByName(Class<T> clazzValue);

    public <T extends Identifiable> void iterateAllSortedByName(Class<T> clazz, IteratorCallback<T> callback);

    public <T extends Identifiable> List<T> getSortedByName(Class<T> clazz, Object... names);

    public <T extends Identifiable> List<T> getSortedByName(Class<T> clazz, Collection<Long> ids);

    public <T extends Identifiable> List<T> getAllSortedByNameInNew(Class<T> clazz);

    public <T> List<T> getAll(Class<T> clazzValue);

    public <T> void iterateAll(Class<T> clazz, IteratorCallback<T> callback);

    public <T> Integer getInstanceCount(Class<T> clazz);

    <T> List<T> searchByPartialName(Class<T> clazz, String name);

    public <T> List<T> searchByPartial(Class<T> clazz, String name, Restriction restriction, Object... values);

    public <T> List<T> searchByPartialName(Class<T> clazz, String name, Object... values);

    public <T> List<T> searchByPartialSortedByName(Class<T> clazz, String name, String fieldName);

    public <T> List<T> searchByStartingSortedByName(Class<T> clazz, String name, String fieldName);

    public <T> List<T> searchByEndingSortedByName(Class<T> clazz, String name, String fieldName);

    /**
     * Returns Integer, unlike the int returned by the Restriction-based count.
     */
    public <T> Integer getInstanceCount(Class<T> clazz, Filter filter);

    /**
     * returns the number of result to the query passed (and translate it to criteria)
     */
    public int getInstanceCount(Class clazz, @N Restriction restriction, Object... values);

    /**
     * Groups by category and gets instance count for each category value
     *
     * @param clazz       entity class
     * @param restriction row restriction
     * @param values  values to restriction (SQL)
     * @return list of arrays, first element is category value, second is count in this category
     */
    public List<Object[]> getInstanceCountByCategory(Class clazz, @N Restriction restriction, String categoryField, Object... values);

    /**
     * returns unique values for a field in the table
     */
    public <T> List<T> getUniqueValues(Class clazz, String field);

    /**
     * use to get the sum of a field in a table
     */
    public Long getSum(Class clazz, Filter filter, String field, Object... values);

    /**
     * returns a single instance matching the restriction
     */
    public <T> T getSingleByAttribute(Class<T> clazz, @N Restriction restriction, Object... values);

    /**
     * Use to retreive a subset of all entities
     */
    public <T> ListResult getList(Class<T> clazz, Filter filter);

    public <T> ListResult getListNoTotalCount(Class<T> clazz, Filter filter);

    public <T> ListResult getIdList(Class<T> clazz, Filter filter);

    public <T> ListResult getIdListNoTotalCount(Class<T> clazz, Filter filter);

    /**
     * returns all T instances matching the restriction
     */
    public <T> List<T> getMultipleByAttribute(Class<T> clazz, @N Restriction restriction, Object... values);

    /**
     * passes each instance matching the restriction to the callback
     */
    public <T> void iterateMultipleByAttribute(Class<T> clazz, IteratorCallback<T> callback, @N Restriction restriction, Object... values);

    /**
     * passes each instance matching the filter to the callback
     */
    public <T> void iterateMultipleByFilter(Class<T> clazz, IteratorCallback<T> callback, Filter filter);

    /**
     * remove all instances of a given criteria
     *
     * @return returns the number of instances removed
     */
    public <T> int removeByAttribute(Class<T> clazz, @N Restriction restriction, Object... values);

    /**
     * Passing an IteratorCallback as the second argument selects this overload over the one
     * without a callback.
     */
    public <T> int removeByAttribute(Class<T> clazz, @N IteratorCallback<T> callback, @N Restriction restriction, Object... values);

    /**
     * A single Long or long argument selects the id overload below, not this varargs one.
     */
    public boolean exists(Class clazz, Object... values);

    public boolean exists(Class clazz, Long id);

    /**
     * Remove all entities of type T and ids
     */
    public <T> void remove(Class<T> clazz, Collection<Long> ids);

    public void remove(Identifiable... entities);

    public void removeAndFlush(Identifiable... entities);

    public void remove(Collection<? extends Identifiable> entities);

    public void removeAndFlush(Collection<? extends Identifiable> entities);

    public void removeInNew(Collection<? extends Identifiable> entities);

    public <T extends Identifiable> List<T> reattach(List<T> entities);

    /**
     * The object is reattached if it is detached;
     * otherwise, nothing is done.
     */
    public <T extends Identifiable> T reattach(T entity);

    public void initialize(Object entity);

    public <T> T unProxy(T proxy);

    public <T> T save(T entity);

    public <T> Collection<T> save(Collection<T> entities);

    public <T> T saveInNew(T entity);

    public <T> T saveAndFlush(T entity);

    /**
     * These closure runners declare Exception, so every caller must catch or rethrow it.
     */
    public void read(ExecuteClosure transaction) throws Exception;

    public void readInNew(ExecuteClosure transaction) throws Exception;

    /**
     * T is inferred at the call site and is not tied to the closure, so a mismatched assignment
     * fails only at run time with ClassCastException.
     */
    public <T> T readAndReturn(ExecuteAndReturnClosure transaction) throws Exception;

    public <T> T readAndReturnInNew(ExecuteAndReturnClosure transaction) throws Exception;

    public void write(ExecuteClosure transaction) throws Exception;

    public void writeInNew(ExecuteClosure transaction) throws Exception;

    public <T> T writeAndReturn(ExecuteAndReturnClosure transaction) throws Exception;

    public <T> T writeInNewAndReturn(ExecuteAndReturnClosure transaction) throws Exception;

    public void detach(List<?> list);

    public Long max(Class<?> clazz, String field);

}
