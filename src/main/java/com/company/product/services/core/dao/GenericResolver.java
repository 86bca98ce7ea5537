/*
 * Declares the persistence operations of the DAO layer: lookups by id, name or uuid, listing and
 * iterating whole types, partial-name searches, filtered and counted queries, removal, saving, and
 * running closures for reading or writing. Queries take their conditions in three forms: a Filter
 * such as FilterUtils.convertCriteria builds, a Restriction carrying order, limit, aliases and
 * matching flags, or trailing varargs that alternate attribute names and values. Iterate methods
 * hand each result to an IteratorCallback instead of returning a list. Two methods have default
 * bodies; every other one is abstract.
 */
package com.company.product.services.core.dao;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.model.Identifiable;

import java.util.Collection;
import java.util.List;

public interface GenericResolver {

    //basic operations and extensions

    <T> T get(Class<T> clazz, Long id);
    <T> List<T> get(Class<T> clazz, Long... id);
    <T> List<T> get(Class<T> clazz, Collection<Long> idCollection);

    // --- byName section ---
    <T extends Identifiable> T getByName(Class<T> clazz, String name);
    <T extends Identifiable> T getByUuid(Class<T> clazz, String uuid) throws NonUniqueItemException;
    <T extends Identifiable> T getByUuidInNew(Class<T> clazz, String uuid) throws NonUniqueItemException;

    // --- getAll methods ---
    <T extends Identifiable> List<T> getAllSortedBy(Class<T> clazz, String fieldName);
    <T extends Identifiable> List<T> getAllSortedByName(Class<T> clazz);
    <T extends Identifiable> void iterateAllSortedByName(Class<T> clazz, IteratorCallback<T> callback);
    <T extends Identifiable> List<T> getSortedByName(Class<T> clazz, Object... values);
    <T extends Identifiable> List<T> getSortedByName(Class<T> clazz, Collection<Long> ids);
    <T extends Identifiable> List<T> getAllSortedByNameInNew(Class<T> clazz);
    <T> List<T> getAll(Class<T> clazz);
    <T> void iterateAll(Class<T> clazz, IteratorCallback<T> callback);
    <T> void iterateAllWithUpdate(Class<T> clazz, IteratorCallback<T> callback);
    <T> Integer getInstanceCount(Class<T> clazz);

    // --- search methods ---
    <T> List<T> searchByPartialName(Class<T> clazz, String filter);
    //note: order matters for the varargs
    <T> List<T> searchByPartial(Class<T> clazz, String filter, Restriction restriction, Object... attrNameValuePairs);
    <T> List<T> searchByPartialName(Class<T> clazz, String filter, Object... attrNameValuePairs);

    /**
     * Both default methods throw UnsupportedOperationException, so paging and counting by partial
     * name work only where an implementation overrides them.
     */
    default <T> List<T> searchPageByPartialName(Class<T> clazz, String filter, int start, int count, Object... attrNameValuePairs) {
        throw new UnsupportedOperationException();
    }
    default <T> int countByPartialName(Class<T> clazz, String filter, Object... attrNameValuePairs) {
        throw new UnsupportedOperationException();
    }

    <T> List<T> searchByPartialSortedByName(Class<T> clazz, String filter, String fieldName);
    <T> List<T> searchByStartingSortedByName(Class<T> clazz, String filter, String fieldName);
    <T> List<T> searchByEndingSortedByName(Class<T> clazz, String filter, String fieldName);

    // Filter support
    <T> Integer getInstanceCount(Class<T> clazz, Filter filter);
    //note: order matters for the varargs
    int getInstanceCount(Class clazz, @N Restriction restriction, Object... attrNameValuePairs);
    /**
     * Returns untyped Object[] rows instead of entities, so callers must know the row layout the
     * implementation produces.
     */
    List<Object[]> getInstanceCountByCategory(Class clazz, @N Restriction restriction, String categoryAttr, Object... attrNameValuePairs);
    /**
     * Same shape as the single-category form, but takes a list of category attributes, placed
     * before the name/value varargs.
     */
    List<Object[]> getInstanceCountByCategories(Class clazz, @N Restriction restriction, List<String> categoryAttrs, Object... attrNameValuePairs);
    <T> List<T> getUniqueValues(Class clazz, String attrName);

    /**
     * Unlike the other Filter-based methods, this one takes trailing name/value pairs as well as a
     * Filter.
     */
    Long getSum(Class clazz, Filter filter, String attrName, Object... attrNameValuePairs);

    <T> T getSingleByAttribute(Class<T> clazz, @N Restriction restriction, Object... attrNameValuePairs);
    <T> ListResult getList(Class<T> clazz, Filter filter);
    <T> ListResult getListNoTotalCount(Class<T> clazz, Filter filter);

    <T> ListResult getIdList(Class<T> clazz, Filter filter);
    <T> ListResult getIdListNoTotalCount(Class<T> clazz, Filter filter);

    <T> List<T> getMultipleByAttribute(Class<T> clazz, @N Restriction restriction, Object... attrNameValuePairs);
    <T> void iterateMultipleByAttribute(Class<T> clazz, IteratorCallback<T> callback, @N Restriction restriction, Object... attrNameValuePairs);
    <T> void iterateMultipleByFilter(Class<T> clazz, IteratorCallback<T> callback, Filter filter);
    <T> int removeByAttribute(Class<T> clazz, @N Restriction restriction, Object... attrNameValuePairs);
    <T> int removeByAttribute(Class<T> clazz, @N IteratorCallback<T> itemCallback, @N Restriction restriction, Object... attrNameValuePairs);


    /**
     * @param attrNameValuePairs attr1, val1, attr2, val2...
     */
    boolean exists(Class clazz, Object... attrNameValuePairs);

    /**
     * A Long argument makes Java pick this fixed-arity overload over the varargs exists above, so
     * exists(c, 5L) is an id check. An int literal cannot box to Long, so exists(c, 5) goes to the
     * varargs form instead.
     */
    boolean exists(Class clazz, Long id);

    <T> void remove(Class<T> clazz, Collection<Long> ids);
    void remove(Identifiable... identifiables);
    void removeAndFlush(Identifiable... identifiables);
    void removeAndFlushWithoutH2UndoLog(Identifiable... identifiables);
    void flush();

    void runWithoutH2UndoLog(ExecuteClosure closure);
    void remove(Collection<? extends Identifiable> objects);
    void removeAndFlush(Collection<? extends Identifiable> objects);
    void removeInNew(Collection<? extends Identifiable> objects);
    <T extends Identifiable> List<T> reattach(List<T> models);
    <T extends Identifiable> T reattach(T model);

    // --- utility methods ---
    void initialize(Object initializeObject);
    <T> T unProxy(T obj);

    <T> T save(T entity);
    <T> Collection<T> save(Collection<T> entities);
    <T> T saveInNew(T entity);
    <T> T saveAndFlush(T entity);

    /**
     * read and write each come in four forms: plain, InNew, with a result, and InNew with a
     * result. All declare throws Exception, so callers must handle a checked Exception.
     */
    void read(ExecuteClosure closure) throws Exception;

    void readInNew(ExecuteClosure closure) throws Exception;

    <T> T readAndReturn(ExecuteAndReturnClosure closure) throws Exception;

    <T> T readAndReturnInNew(ExecuteAndReturnClosure closure) throws Exception;

    /**
     * The result forms are named in different orders: writeInNewAndReturn here against
     * readAndReturnInNew above.
     */
    void write(ExecuteClosure closure) throws Exception;

    void writeInNew(ExecuteClosure closure) throws Exception;

    <T> T writeAndReturn(ExecuteAndReturnClosure closure) throws Exception;

    <T> T writeInNewAndReturn(ExecuteAndReturnClosure closure) throws Exception;

    void detach(List<?> objectsList);

    /**
     * Returns the current maximum value of the <code>attr</code> column within the <code>table</code>
     * table.
     *
     * @param table row type to get max value from
     * @param attr the attribute name inside <code>table</code>
     * @return maximum value of attribute in table
     */
    Long max(Class<?> table, String attr);
}
