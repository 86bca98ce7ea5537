/*
 * Generic Hibernate Criteria data access for any mapped entity class: lookups by id, uuid, name or
 * attribute pairs, counts and grouped counts, sums, partial-text searches, paged Filter queries,
 * streaming iteration, saves and deletes. Most public methods take the SessionFactory's current
 * session inside a declared Spring transaction. Shared helpers build the queries: applyRestriction
 * adds joins, order and limit from a Restriction, and applyNameValuePairs turns name/value pairs
 * into an AND or OR junction. A Filter goes through applyFilterRestrictions, applyFilterSort and
 * applyFilterPagination, and extractCriterion converts its criterion tree recursively. Streaming
 * goes through iterateResultSet, which scrolls forward-only and can flush and evict each processed
 * entity, while the InNew variants run the same code under REQUIRES_NEW in a transaction of their
 * own.
 */
package com.company.product.services.core.dao;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.hibernate.HibernateUtils;
import com.company.product.utils.hibernate.restriction.CustomRestrictions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.HibernateProxyHelper;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.sql.JoinType;
import org.springframework.aop.TargetClassAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class   GenericResolverImpl implements GenericResolver {

    /**
     * Every method calls getCurrentSession() on this factory instead of opening a session, so each
     * call works on the session bound to the active transaction; detach has no transaction
     * annotation of its own and so relies on one the caller already holds.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Fetch-size hint passed to the scroll in iterateResultSet, asking the driver to pull rows in
     * batches of about 100 rather than materialising the whole result at once.
     */
    private static final int ITERATION_FETCH_SIZE = 100;

    /**
     * Session.get returns the entity with this primary key or null when no row exists, not an
     * uninitialized proxy; noRollbackFor = Throwable keeps an exception here from rolling back the
     * transaction.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public <T> T get(Class<T> clazz, Long id) {
        return sessionFactory.getCurrentSession().get(clazz, id);
    }

    /**
     * One IN query over the id column; ids without a row are simply missing from the result, and
     * the list follows database order, not necessarily the order of the arguments.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public <T> List<T> get (Class<T> clazz, Long... idList) {
        return sessionFactory.getCurrentSession().createCriteria(clazz).add(Restrictions.in("id", idList)).list();
    }

    /**
     * Collection form of the IN lookup; remove(Class, Collection) reuses it to load the entities
     * it deletes.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public <T>  List<T> get (Class<T> clazz, Collection<Long> idList) {
        return sessionFactory.getCurrentSession().createCriteria(clazz).add(Restrictions.in("id", idList)).list();
    }

    /**
     * Case-insensitive equality on name through getSingleByAttribute, so when several rows differ
     * only in letter case the first row returned wins and no error is raised.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T extends Identifiable> T getByName(Class<T> clazz, String name) {
        return getSingleByAttribute(clazz, Restriction.ignoreCaseEq(), "name", name);
    }

    /**
     * Delegates to _getByUuid; the InNew form below does the same under REQUIRES_NEW, suspending
     * any caller transaction and reading in a transaction of its own.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T extends Identifiable> T getByUuid(Class<T> clazz, String uuid) throws NonUniqueItemException {
        return _getByUuid(clazz, uuid);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public <T extends Identifiable> T getByUuidInNew(Class<T> clazz, String uuid) throws NonUniqueItemException {
        return _getByUuid(clazz, uuid);
    }

    /**
     * Fetches all rows with this uuid instead of the first one so duplicates are detected: zero
     * rows give null, one gives the entity, two or more throw NonUniqueItemException naming the
     * uuid. The null restriction means plain case-sensitive equality.
     */
    private <T extends Identifiable> T _getByUuid(Class<T> clazz, String uuid) throws NonUniqueItemException {
        List<T> items = getMultipleByAttribute(clazz, null, "uuid", uuid);
        if (items.size() == 1) {
            return items.get(0);
        } else if (items.isEmpty()) {
            return null;
        }
        throw new NonUniqueItemException("multiple items found for UUID=" + uuid);
    }

    /**
     * Both delegate to _getAllSortedBy; passing 'id' as the attribute gets no second id order.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public <T extends Identifiable> List<T> getAllSortedBy(Class<T> clazz, String attribute) {
        return _getAllSortedBy(clazz, attribute);
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public <T extends Identifiable> List<T> getAllSortedByName(Class<T> clazz) {
        return _getAllSortedBy(clazz, "name");
    }

    /**
     * Streams instead of listing: entities reach the callback one at a time in name order and are
     * evicted right after it, so the callback must not expect a processed entity to stay managed
     * or its changes to be saved.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T extends Identifiable> void iterateAllSortedByName(Class<T> clazz, IteratorCallback<T> callback) {
        _iterateAllSortedBy(clazz, "name", callback);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T extends Identifiable> List<T> getSortedByName(Class<T> clazz, Object... attrNameValuePairs) {
        // The order calls matter (name first, id second), while the position of the restrictions
        // relative to them does not.
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz)
                .addOrder(Order.asc("name").ignoreCase());
        sortByIdIfNeeded(c, "name");
        Junction target = Restrictions.conjunction();
        // With a null restriction every pair is case-sensitive equality and all pairs must hold.
        applyNameValuePairs(null, target, attrNameValuePairs);
        c.add(target);
        return c.list();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T extends Identifiable> List<T> getSortedByName(Class<T> clazz, Collection<Long> idList) {
        // Same id filter as get(Class, Collection), but the rows come back sorted by name ignoring
        // case with id breaking ties instead of in database order.
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz).add(Restrictions.in("id", idList));
        c.addOrder(Order.asc("name").ignoreCase());
        sortByIdIfNeeded(c, "name");
        return c.list();
    }

    /**
     * REQUIRES_NEW: the listing runs in its own transaction while any caller transaction is
     * suspended.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    @Override
    public <T extends Identifiable> List<T> getAllSortedByNameInNew(Class<T> clazz) {
        return _getAllSortedBy(clazz, "name");
    }

    /**
     * ignoreCase makes 'Alpha' and 'alpha' compare equal, and the id order added next decides
     * between them. Example: rows (5, beta), (2, Alpha), (9, alpha) come back as ids 2, 9, 5.
     */
    private <T extends Identifiable> List<T> _getAllSortedBy(Class<T> clazz, String attribute) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz);
        c.addOrder(Order.asc(attribute).ignoreCase());
        sortByIdIfNeeded(c, attribute);
        return c.list();
    }

    /**
     * Same query as _getAllSortedBy, handed to iterateResultSet with eviction on, no flush and
     * read-only loading, so entities are processed one by one without the session holding all of
     * them.
     */
    private <T extends Identifiable> void _iterateAllSortedBy(Class<T> clazz, String attribute, IteratorCallback<T> callback) {
        Session session = sessionFactory.getCurrentSession();
        Criteria c = session.createCriteria(clazz);
        c.addOrder(Order.asc(attribute).ignoreCase());
        sortByIdIfNeeded(c, attribute);
        iterateResultSet(callback, session, c, true, false, true);
    }

    /** Sort by ID if attribute is not empty or ID */
    private void sortByIdIfNeeded(Criteria c, String sortedAttributeName) {
        // A trailing id order makes the sequence total, so rows with equal sort values never swap
        // between calls and paged reads neither repeat nor skip rows; when the sort already is on
        // id, a second id order would add nothing.
        if (!isIdAttributeOrEmpty(sortedAttributeName)) {
            sortById(c);
        }
    }

    /** Sort by ID - use only if attribute is not empty or ID! */
    private void sortById(Criteria c){
        c.addOrder(Order.asc("id"));
    }

    /**
     * True only for null or for 'id' in any letter case, such as 'Id' or 'ID'.
     */
    private boolean isIdAttributeOrEmpty(String attributeName) {
        return attributeName == null || attributeName.toLowerCase().equals("id");
    }

    /**
     * Loads every row of the class into one in-memory list, unordered; iterateAll is the streaming
     * counterpart.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> List<T> getAll(Class<T> clazz) {
        return sessionFactory.getCurrentSession().createCriteria(clazz).list();
    }

    /**
     * Read-only scroll in no particular order, each entity evicted after the callback, so changes
     * made to it in the callback are neither tracked nor written.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> void iterateAll(Class<T> clazz, IteratorCallback<T> callback) {
        Session session = sessionFactory.getCurrentSession();
        Criteria c = session.createCriteria(clazz);
        iterateResultSet(callback, session, c, true, false, true);
    }

    /**
     * Loads writable entities and flushes after each callback before evicting, so the callback's
     * changes reach the database; evicting without the flush would drop those unwritten changes.
     */
    @Override
    @Transactional(readOnly = false, noRollbackFor = Throwable.class)
    public <T> void iterateAllWithUpdate(Class<T> clazz, IteratorCallback<T> callback) {
        Session session = sessionFactory.getCurrentSession();
        Criteria c = session.createCriteria(clazz);
        iterateResultSet(callback, session, c, true, true, false);
    }

    /**
     * Both overloads go to getInstanceCountInternal; a null filter counts every row.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> Integer getInstanceCount(Class<T> clazz) {
        return getInstanceCountInternal(clazz, null);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> Integer getInstanceCount(Class<T> clazz, Filter filter) {
        return getInstanceCountInternal(clazz, filter);
    }

    /**
     * Counts rows that match the restriction's joins and the pairs, combined with OR when the
     * restriction asks for disjunction and with AND otherwise, including when it is null;
     * getTotalCount turns the criteria into a row count.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public int getInstanceCount(Class clazz, @N Restriction  restriction, Object... attrNameValuePairs) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz);
        applyRestriction(restriction, c);
        // create expression based on restriction type
        Junction junction = restriction != null && restriction.isUseDisjunction() ? Restrictions.disjunction() : Restrictions.conjunction();
        applyNameValuePairs(restriction, junction, attrNameValuePairs);
        c.add(junction);
        return getTotalCount(c);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<Object[]> getInstanceCountByCategory(Class clazz, @N Restriction restriction, String categoryField, Object... attrNameValuePairs) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz);
        applyRestriction(restriction, c);
        // create expression based on restriction type
        Junction junction = restriction != null && restriction.isUseDisjunction() ? Restrictions.disjunction() : Restrictions.conjunction();
        applyNameValuePairs(restriction, junction, attrNameValuePairs);
        c.add(junction);
        c.setProjection(Projections.projectionList()
                .add(Projections.groupProperty(categoryField))
                .add(Projections.rowCount()));
        List result = c.list();
        return result == null ? Collections.emptyList() : result;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<Object[]> getInstanceCountByCategories(Class clazz, @N Restriction restriction, List<String> categoryFields, Object... attrNameValuePairs) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz);
        applyRestriction(restriction, c);
        // create expression based on restriction type
        Junction junction = restriction != null && restriction.isUseDisjunction() ? Restrictions.disjunction() : Restrictions.conjunction();
        applyNameValuePairs(restriction, junction, attrNameValuePairs);
        c.add(junction);
        ProjectionList projections = Projections.projectionList();
        for (String categoryField : categoryFields) {
            projections.add(Projections.groupProperty(categoryField));
        }
        c.setProjection(projections.add(Projections.rowCount()));
        List result = c.list();
        return result == null ? Collections.emptyList() : result;
    }

    /**
     * Returns each distinct value of the attribute once, as plain values rather than entities; the
     * element type T is an unchecked cast of whatever the mapped property holds.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> List<T> getUniqueValues(Class clazz, String attribute) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz).setProjection(
                Projections.distinct(Projections.property(attribute)));
        return c.list();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Long getSum(Class clazz, Filter filter, String attribute, Object... attrNameValuePairs) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz).setProjection(Projections.sum(attribute));
        applyFilterRestrictions(c, filter);
        Junction target = Restrictions.conjunction();
        applyNameValuePairs(null, target, attrNameValuePairs);
        c.add(target);
        List sum = c.list();
        return sum == null || sum.isEmpty() || sum.get(0) == null ? 0 : Long.parseLong(sum.get(0).toString());
    }

    /**
     * Takes the first row of getMultipleByAttribute or null when none matches; further matches are
     * ignored, and without an order in the restriction which row comes first is up to the
     * database.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> T getSingleByAttribute(Class<T> clazz, @N Restriction restriction, Object... attrNameValuePairs) {
        List<T> list = getMultipleByAttribute(clazz, restriction, attrNameValuePairs);
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    /**
     * The four list methods share getListResult and differ only in two flags, whether a total
     * count query runs and whether only ids are selected; any Throwable, including the
     * FeatureNotSupportedException from the paging rules, is printed and reaches the caller as
     * ListResult.emptyResult() instead of an exception.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> ListResult getList(Class<T> clazz, Filter filter) {
        try {
            return getListResult(clazz, filter, true, false);
        } catch (Throwable t) {
            t.printStackTrace();
            return ListResult.emptyResult();
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> ListResult getListNoTotalCount(Class<T> clazz, Filter filter) {
        try {
            return getListResult(clazz, filter, false, false);
        } catch (Throwable t) {
            t.printStackTrace();
            return ListResult.emptyResult();
        }
    }

    /**
     * Same paths as above, but the page holds id values in place of entities.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> ListResult getIdList(Class<T> clazz, Filter filter) {
        try {
            return getListResult(clazz, filter, true, true);
        } catch (Throwable t) {
            t.printStackTrace();
            return ListResult.emptyResult();
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> ListResult getIdListNoTotalCount(Class<T> clazz, Filter filter) {
        try {
            return getListResult(clazz, filter, false, true);
        } catch (Throwable t) {
            t.printStackTrace();
            return ListResult.emptyResult();
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public <T> List<T> getMultipleByAttribute(Class<T> clazz, @N Restriction restriction, Object... attrNameValuePairs) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz);
        applyRestriction(restriction, c);
        // create expression based on restriction type
        Junction junction = restriction != null && restriction.isUseDisjunction() ? Restrictions.disjunction() : Restrictions.conjunction();
        applyNameValuePairs(restriction, junction, attrNameValuePairs);
        c.add(junction);
        return c.list();
    }

    /**
     * Read path for streaming by pairs: eviction on, no flush, read-only loading.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> void iterateMultipleByAttribute(Class<T> clazz, IteratorCallback<T> callback, Restriction restriction, Object... attrNameValuePairs) {
        iterateMultipleByAttributeInternal(clazz, callback, restriction, true, false, true, attrNameValuePairs);
    }

    /**
     * Builds the same criteria as getMultipleByAttribute and scrolls it; the three flags go
     * straight to iterateResultSet, so the read path and the delete path in removeByAttribute
     * share the query building.
     */
    private <T> void iterateMultipleByAttributeInternal(Class<T> clazz, IteratorCallback<T> callback, Restriction restriction,
                                                        boolean evictFromSession, boolean flushOnEvict, boolean readOnly,
                                                        Object... attrNameValuePairs) {
        Session session = sessionFactory.getCurrentSession();
        Criteria c = session.createCriteria(clazz);
        applyRestriction(restriction, c);
        // create expression based on restriction type
        Junction junction = restriction != null && restriction.isUseDisjunction() ? Restrictions.disjunction() : Restrictions.conjunction();
        applyNameValuePairs(restriction, junction, attrNameValuePairs);
        c.add(junction);
        iterateResultSet(callback, session, c, evictFromSession, flushOnEvict, readOnly);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> void iterateMultipleByFilter(Class<T> clazz, IteratorCallback<T> callback, Filter filter) {
        Session session = sessionFactory.getCurrentSession();
        Criteria c = session.createCriteria(clazz);
        applyFilterRestrictions(c, filter);
        applyFilterSort(c, filter);
        applyFilterPagination(c, filter);
        iterateResultSet(callback, session, c, true, false, true);
    }

    /**
     * Passes a null callback to the overload below; rollbackFor = Throwable undoes every delete of
     * the transaction on any exception.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public <T> int removeByAttribute(Class<T> clazz, @N Restriction restriction, Object... attrNameValuePairs) {
        return removeByAttribute(clazz, null, restriction, attrNameValuePairs);
    }

    /**
     * Each match is given to the callback and then deleted; a one-element array holds the count
     * because a lambda cannot assign a local variable. Entities are loaded writable and not
     * evicted, so each delete stays pending in the session until it is flushed; e.g. 3 matches
     * return 3.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public <T> int removeByAttribute(Class<T> clazz, @N IteratorCallback<T> callback, @N Restriction restriction, Object... attrNameValuePairs) {
        int[] removed = {0};
        boolean evictFromSession = false;
        iterateMultipleByAttributeInternal(clazz, item -> {
            if (callback != null) callback.process(item);
            sessionFactory.getCurrentSession().delete(item);
            removed[0]++;
        }, restriction, evictFromSession, false, false, attrNameValuePairs);
        return removed[0];
    }

    /**
     * Pairs must come as name, value, name, value; an odd count is refused before
     * applyNameValuePairs would read past the end of the array. setMaxResults(1) lets uniqueResult
     * return one match instead of failing when several rows match.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public boolean exists(Class clazz, Object... attrNameValuePairs) {
        if (attrNameValuePairs != null && attrNameValuePairs.length % 2 != 0) {
            throw new FeatureNotSupportedException("odd number of attribute pairs");
        }
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz);
        Junction target = Restrictions.conjunction();
        applyNameValuePairs(null, target, attrNameValuePairs);
        c.add(target);
        Object result = c.setMaxResults(1).setReadOnly(true).uniqueResult();
        return result != null;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public boolean exists(Class clazz, Long id) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz)
                .add(Restrictions.idEq(id)).setProjection(Projections.rowCount());
        List totalCount = c.list();
        int count = totalCount != null && !totalCount.isEmpty() ? Integer.parseInt(totalCount.get(0).toString()) : 0;
        return count >0;
    }

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public <T> void remove(Class<T> clazz, Collection<Long> idList) {
        List<T> items = get(clazz, idList);
        for (T item : items)
          sessionFactory.getCurrentSession().delete(item);
    }

    /**
     * Deletes are only scheduled in the session; the SQL runs at the next flush or commit.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(Identifiable... instances) {
        for (Identifiable instance : instances)
            sessionFactory.getCurrentSession().delete(instance);
    }

    /**
     * Flushing right after the deletes runs the DELETE statements now, so constraint violations
     * are thrown from this call rather than at commit.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeAndFlush(Identifiable... instances) {
        remove(instances);
        sessionFactory.getCurrentSession().flush();
    }

    /**
     * Same deletes and flush as removeAndFlush, wrapped in the closure given to
     * HibernateUtils.runWithoutH2UndoLog with the current session; the flush sits inside the
     * closure so the statements execute while that wrapper is in effect.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeAndFlushWithoutH2UndoLog(Identifiable... instances) {
        HibernateUtils.runWithoutH2UndoLog(sessionFactory.getCurrentSession(), () -> {
            remove(instances);
            sessionFactory.getCurrentSession().flush();
        });
    }

    /**
     * Writes the session's pending inserts, updates and deletes to the database without
     * committing.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void flush() {
        sessionFactory.getCurrentSession().flush();
    }

    /**
     * Hands the closure and the current session to HibernateUtils.runWithoutH2UndoLog inside a
     * writable transaction that rolls back on any Throwable.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void runWithoutH2UndoLog(ExecuteClosure closure) {
        HibernateUtils.runWithoutH2UndoLog(sessionFactory.getCurrentSession(), closure);
    }

    /**
     * Collection deletes share removeCollection; the AndFlush form adds an immediate flush.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(Collection<? extends Identifiable> instances) {
        removeCollection(instances);
    }

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeAndFlush(Collection<? extends Identifiable> instances) {
        removeCollection(instances);
        sessionFactory.getCurrentSession().flush();
    }

    /**
     * REQUIRES_NEW: the deletes commit in their own transaction, whatever later happens to the
     * suspended caller transaction.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void removeInNew(Collection<? extends Identifiable> instances) {
        removeCollection(instances);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T extends Identifiable> List<T> reattach(List<T> instances) {
        if (instances == null) return null;
        List<T> resultingList = new ArrayList<>(instances.size());
        for (T instance : instances) {
            resultingList.add(reattach(instance));
        }
        return resultingList;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T extends Identifiable> T reattach(T instance) {
        if (instance == null) return null;
        Long instanceId;
        if (instance instanceof HibernateProxy) {
            LazyInitializer lazyInitializer = ((HibernateProxy) instance).getHibernateLazyInitializer();
            instanceId = (Long) lazyInitializer.getIdentifier();
        } else {
            instanceId = instance.getId();
        }
        // attach new instance with same id
        Class clazz = resolveClass(instance);
        return (T) sessionFactory.getCurrentSession().get(clazz, instanceId);
    }

    @Override
    public void initialize(Object proxy) {
        Hibernate.initialize(proxy);
    }

    @Override
    public <T> T unProxy(T proxy) {
        Object implementation = proxy;
        if (proxy instanceof HibernateProxy) {
            LazyInitializer lazyInitializer = ((HibernateProxy) proxy).getHibernateLazyInitializer();
            implementation = lazyInitializer.getImplementation();
        }
        return (T) implementation;
    }

    @Override
    @Transactional(readOnly = false)
    public <T> T save(T instance) {
        sessionFactory.getCurrentSession().saveOrUpdate(instance);
        return instance;
    }

    @Override
    @Transactional(readOnly = false)
    public <T> Collection<T> save(Collection<T> instances) {
        for (T instance : instances) {
            sessionFactory.getCurrentSession().saveOrUpdate(instance);
        }
        return instances;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public <T> T saveInNew(T instance) {
        sessionFactory.getCurrentSession().saveOrUpdate(instance);
        return instance;
    }

    @Override
    @Transactional(readOnly = false)
    public <T> T saveAndFlush(T instance) {
        sessionFactory.getCurrentSession().saveOrUpdate(instance);
        sessionFactory.getCurrentSession().flush();
        return instance;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> T readAndReturn(ExecuteAndReturnClosure closure) throws Exception {
        return (T) closure.execute();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public <T> T readAndReturnInNew(ExecuteAndReturnClosure closure) throws Exception {
        return (T) closure.execute();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public void read(ExecuteClosure closure) throws Exception {
        closure.execute();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void readInNew(ExecuteClosure closure) throws Exception {
        closure.execute();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> List<T> searchByPartialName(Class<T> clazz, String filter) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz).
                add(CustomRestrictions.ilike("name", filter, MatchMode.ANYWHERE));
        c.addOrder(Order.asc("name").ignoreCase());
        sortByIdIfNeeded(c, "name");
        return c.list();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> List<T> searchByPartial(Class<T> clazz, String filter, Restriction restriction, Object... attrNameValuePairs) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz);
        applyRestriction(restriction, c);
        // create expression based on restriction type
        Junction junction = restriction != null && restriction.isUseDisjunction() ? Restrictions.disjunction() : Restrictions.conjunction();
        String searchByField = restriction.getOrder().getPropertyName(); // assume partial ignorecase always match against attribute that has been sorted by ignorecase as well
        if (restriction.getOrder().isIgnoreCase()) {
            junction.add(CustomRestrictions.ilike(searchByField, filter, MatchMode.ANYWHERE));
        } else {
            junction.add(CustomRestrictions.like(searchByField, filter, MatchMode.ANYWHERE));
        }
        applyNameValuePairs(null, junction, attrNameValuePairs);
        c.add(junction);
        return c.list();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> List<T> searchByPartialName(Class<T> clazz, String filter, Object... attrNameValuePairs) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz);
        Junction target = Restrictions.conjunction();
        target.add(CustomRestrictions.ilike("name", filter, MatchMode.ANYWHERE));
        c.addOrder(Order.asc("name").ignoreCase());
        sortByIdIfNeeded(c, "name");
        applyNameValuePairs(null, target, attrNameValuePairs);
        c.add(target);
        return c.list();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> List<T> searchPageByPartialName(Class<T> clazz, String filter, int start, int count,
            Object... attrNameValuePairs) {
        Criteria c = createPartialNameSearchCriteria(clazz, filter, attrNameValuePairs);
        c.addOrder(Order.asc("name").ignoreCase());
        sortByIdIfNeeded(c, "name");
        c.setFirstResult(start);
        c.setMaxResults(count);
        return c.list();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> int countByPartialName(Class<T> clazz, String filter, Object... attrNameValuePairs) {
        Number result = (Number) createPartialNameSearchCriteria(clazz, filter, attrNameValuePairs)
                .setProjection(Projections.rowCount())
                .uniqueResult();
        return result == null ? 0 : result.intValue();
    }

    /**
     * A null or blank filter adds no name condition, leaving only the pairs; otherwise the filter
     * is trimmed first, e.g. ' ab ' searches for 'ab'.
     */
    private <T> Criteria createPartialNameSearchCriteria(Class<T> clazz, String filter, Object... attrNameValuePairs) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz);
        Junction target = Restrictions.conjunction();
        if (filter != null && !filter.trim().isEmpty()) {
            target.add(CustomRestrictions.ilike("name", filter.trim(), MatchMode.ANYWHERE));
        }
        applyNameValuePairs(null, target, attrNameValuePairs);
        c.add(target);
        return c;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> List<T> searchByPartialSortedByName(Class<T> clazz, String filter, String attribute) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz).
                add(CustomRestrictions.ilike(attribute, filter, MatchMode.ANYWHERE));
        c.addOrder(Order.asc("name").ignoreCase());
        sortByIdIfNeeded(c, "name");
        return c.list();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> List<T> searchByStartingSortedByName(Class<T> clazz, String filter, String attribute) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz).
                add(CustomRestrictions.ilike(attribute, filter, MatchMode.START));
        c.addOrder(Order.asc("name").ignoreCase());
        sortByIdIfNeeded(c, "name");
        return c.list();
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> List<T> searchByEndingSortedByName(Class<T> clazz, String filter, String attribute) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz).
                add(CustomRestrictions.ilike(attribute, filter, MatchMode.END));
        c.addOrder(Order.asc("name").ignoreCase());
        sortByIdIfNeeded(c, "name");
        return c.list();
    }

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void write(ExecuteClosure closure) throws Exception {
        closure.execute();
    }

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void writeInNew(ExecuteClosure closure) throws Exception {
        closure.execute();
    }

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public <T> T writeAndReturn(ExecuteAndReturnClosure closure) throws Exception {
        return (T) closure.execute();
    }

    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public <T> T writeInNewAndReturn(ExecuteAndReturnClosure closure) throws Exception {
        return (T) closure.execute();
    }

    @Override
    public void detach(List<?> instances) {
        if (instances != null) {
            for (Object item : instances) sessionFactory.getCurrentSession().evict(item);
        }
    }

    /**
     * Shared by the collection delete methods; a null collection is ignored and no flush happens
     * here.
     */
    private <T> void removeCollection(Collection<T> instances) {
        if (instances != null) {
            for (T item : instances) sessionFactory.getCurrentSession().delete(item);
        }
    }

    /**
     * Row count with the filter's aliases and criteria but never its sort or paging; the Long from
     * rowCount is converted to Integer through its text, and an empty result gives 0.
     */
    private <T> Integer getInstanceCountInternal(Class<T> clazz, @N Filter filter) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz)
                .setProjection(Projections.rowCount());
        // apply criteria
        if (filter != null) {
            applyFilterRestrictions(c, filter);
        }
        List totalCount = c.list();
        return totalCount != null && !totalCount.isEmpty() ? Integer.parseInt(totalCount.get(0).toString()) : 0;
    }

    /**
     * The count runs first on the bare criteria so it covers every matching row, and getTotalCount
     * restores entity results before sort and paging are added; a count of 0 skips the list query.
     * Example: 57 matches with start 50 and count 10 give ListResult(57, 7 rows); with
     * loadTotalCount false the first value is the page size, here 7.
     */
    private <T> ListResult getListResult(Class<T> clazz, Filter filter, boolean loadTotalCount, boolean loadIdsOnly) {
        Criteria c = sessionFactory.getCurrentSession().createCriteria(clazz);
        // apply criteria
        applyFilterRestrictions(c, filter);
        // Query cache is off for this criteria, so each call runs against the database.
        c.setCacheable(false);
        int totalCount = 0;
        if (loadTotalCount) {
            totalCount = getTotalCount(c);
            if (totalCount == 0) return new ListResult(totalCount, Collections.EMPTY_LIST);
        }
        // apply sort
        applyFilterSort(c, filter);
        // apply pagination
        applyFilterPagination(c, filter);
        // apply compaction
        if (loadIdsOnly) {
            // The id projection replaces entity selection, so the list holds id values; it comes
            // after getTotalCount because that method clears any projection.
            c.setProjection(Projections.property("id"));
        }
        // execute
        List result = c.list();
        return new ListResult(loadTotalCount ? totalCount : result.size(), result);
    }

    /**
     * Names and directions are parallel lists matched by index, so sortsAsc needs at least as many
     * entries as sorts, and each order ignores case. Example: sorts [state, id] with asc [true,
     * false] give state asc, id desc, then id asc appended because state is not id; if either list
     * is null or empty no order is added.
     */
    private void applyFilterSort(Criteria c, Filter filter) {
        List<String> attributeNameList = filter.getSorts();
        List<Boolean> attributeOrderList = filter.getSortsAsc();
        if (attributeNameList != null && !attributeNameList.isEmpty() && attributeOrderList != null && !attributeOrderList.isEmpty()) {
            boolean addSortById = false;
            for (int i = 0; i < attributeNameList.size(); i++) {
                String attributeName = attributeNameList.get(i);
                c.addOrder(attributeOrderList.get(i) ? Order.asc(attributeName).ignoreCase() : Order.desc(attributeName).ignoreCase());
                if (!isIdAttributeOrEmpty(attributeName)) {
                    addSortById = true;
                }
            }
            // ensure sort by id if needed
            if (addSortById) sortById(c);
        }
    }

    /**
     * getUniqueResults sets DISTINCT_ROOT_ENTITY so an entity repeated by joined rows appears
     * once. Unless unlimited count is set, count must be positive: start 0 and count 25 give at
     * most the first 25 rows, count 0 throws; with unlimited count no maximum is set whatever
     * count holds.
     */
    private void applyFilterPagination(Criteria c, Filter filter) {
        if (filter.getUniqueResults()) {
            c.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        }
        c.setFirstResult(filter.getStart());
        int count = filter.getCount();
        if (!filter.isUseUnlimitedCount()) { // 0 is valid count only if unlimited count
            if (count > 0)  {
                c.setMaxResults(count);
            } else {
                throw new FeatureNotSupportedException("count=0 is not supported");
            }
        }
    }

    /**
     * Each alias becomes a LEFT OUTER JOIN named after its own path, e.g. alias owner lets pairs
     * use owner.name while rows without an owner stay in the result. The restriction's order goes
     * before the id tiebreak, a maxResults of 0 sets no limit, and a null restriction leaves the
     * criteria unchanged.
     */
    private Criteria applyRestriction(Restriction restriction, Criteria c) {
        if (restriction != null) {
            if (restriction.isContainsAliases()) {
                for (String s : restriction.getAliases()) {
                    c.createAlias(s, s, JoinType.LEFT_OUTER_JOIN);
                }
            }
            // apply order if specified
            if (restriction.hasOrder()) {
                c.addOrder(restriction.getOrder());
                sortByIdIfNeeded(c, restriction.getOrder().getPropertyName());
            }
            // apply limit if specified
            if (restriction.getMaxResults()!=0) {
                c.setMaxResults(restriction.getMaxResults());
            }
        }
        return c;
    }

    /**
     * Reads the array two at a time, name at the even index and value after it, so its length must
     * be even; each pair becomes one criterion added to target. Collections and arrays become IN,
     * an empty one is made always false by the SQL 1=2, and other non-null values use equality
     * that ignores case only when the restriction asks for it.
     */
    private void applyNameValuePairs(@N Restriction restriction, Junction target, Object[] attrNameValuePairs) {
        for (int i = 0; i < attrNameValuePairs.length; i+=2) {
            String attrName = (String) attrNameValuePairs[i];
            Object value = attrNameValuePairs[i+1];
            Criterion o = null;
            if (value == null) {
                o = Restrictions.isNull(attrName); // match NULL if needed (not supposed to match NULL value, but match NULL attribute)
            } else if (value instanceof Collection) {
                // Null elements are split out because SQL IN never matches NULL: [A, null] becomes
                // attr IN (A) OR attr IS NULL, and [null] alone becomes 1=2 OR attr IS NULL,
                // matching only NULLs.
                boolean nullFound = false;
                for (Object o1 : (Collection) value) {
                    if (o1 == null) {
                        nullFound = true;
                        break;
                    }
                }
                if (nullFound) {
                    List copy = (List) ((Collection) value).stream().filter(o2 -> !Objects.isNull(o2)).collect(Collectors.toList());
                    if (copy.isEmpty()) {
                        o = Restrictions.or(Restrictions.sqlRestriction("1=2"), Restrictions.isNull(attrName));
                    } else {
                        o = Restrictions.or(Restrictions.in(attrName, copy), Restrictions.isNull(attrName));
                    }
                } else {
                    if (((Collection) value).isEmpty()) {
                        o = Restrictions.sqlRestriction("1=2"); // produce FALSE for empty collection
                    } else {
                        o = Restrictions.in(attrName, (Collection) value);
                    }
                }
            } else if (value instanceof Object[]) {
                // Arrays follow the same rules as collections, with the null-free copy built
                // through Arrays.stream.
                boolean nullFound = false;
                for (Object o1 : (Object[]) value) {
                    if (o1 == null) {
                        nullFound = true;
                        break;
                    }
                }
                if (nullFound) {
                    List copy = Arrays.stream((Object[])value).filter(o2 -> !Objects.isNull(o2)).collect(Collectors.toList());
                    if (copy.isEmpty()) {
                        o = Restrictions.or(Restrictions.sqlRestriction("1=2"), Restrictions.isNull(attrName));
                    } else {
                        o = Restrictions.or(Restrictions.in(attrName, copy), Restrictions.isNull(attrName));
                    }
                } else {
                    if (((Object[]) value).length == 0) {
                        o = Restrictions.sqlRestriction("1=2"); // produce FALSE for empty array
                    } else {
                        o = Restrictions.in(attrName, (Object[]) value);
                    }
                }
            } else {
                o = restriction != null && restriction.isIgnoreCaseInEq() ? Restrictions.eq(attrName, value).ignoreCase() : Restrictions.eq(attrName, value);
            }
            target.add(o);
        }
    }

    /**
     * Casts raw values through the filter's castValue from their text: a list becomes an array
     * with each element cast in turn, a null value stays null, and a null filter gives null.
     */
    private Object convertValue(BasicFilter filter, Object valueRaw) throws NoSuchFieldException {
        if (filter == null) return null;
        Object result;
        if (valueRaw == null) {
            result = null;
        } else {
            if (valueRaw instanceof List) {
                Object[] valueArray = new Object[((List) valueRaw).size()];
                for (int k = 0; k < ((List) valueRaw).size(); k++) {
                    valueArray[k] = filter.castValue(((List) valueRaw).get(k).toString());
                }
                result = valueArray;
            } else {
                result = filter.castValue(valueRaw.toString());
            }
        }
        return result;
    }

    /**
     * Aliases become left outer joins as in applyRestriction, then each top-level criterion is
     * added to the criteria separately, which Hibernate combines with AND; a null filter or null
     * lists add nothing.
     */
    private void applyFilterRestrictions(Criteria c, Filter filter) {
        if (filter != null) {
            if (filter.getAliases() != null) {
                for (String alias : filter.getAliases()) {
                    c.createAlias(alias, alias, JoinType.LEFT_OUTER_JOIN);
                }
            }
            if (filter.getCriteria() != null) {
                for (FilterCriterion fc : filter.getCriteria()) {
                    c.add(extractCriterion(fc));
                }
            }
        }
    }

    /**
     * Recursively turns one FilterCriterion node into a Hibernate criterion: AND and OR nest their
     * children in a junction through applyCriterion, NOT wraps exactly one child, and the other
     * types map onto single comparisons. Example: OR(EQ state OPEN, NULL owner) gives state = OPEN
     * OR owner IS NULL.
     */
    private Criterion extractCriterion(FilterCriterion fc) {
        Criterion o;
        switch (fc.getType()) {
            case AND:
            case OR:
                if (fc.getCriteria() == null || fc.getCriteria().size() == 0) {
                    throw new IllegalArgumentException("Criterion list is empty.");
                }
                o = fc.getType() == FilterCriterion.TYPE.AND ? Restrictions.conjunction() : Restrictions.disjunction();
                applyCriterion((Junction) o, fc.getCriteria());
                break;
            case NOT:
                if (fc.getCriteria() == null || fc.getCriteria().isEmpty()) {
                    throw new IllegalArgumentException("Criterion list is empty.");
                }
                if (fc.getCriteria().size() != 1) {
                    throw new IllegalArgumentException("Only 1 negated criterion is supported.");
                }
                o = Restrictions.not(extractCriterion(fc.getCriteria().get(0)));
                break;
            case EQ:
                // A null value becomes IS NULL for EQ and IEQ and IS NOT NULL for NEQ and INEQ,
                // since an SQL comparison with NULL never matches.
                o = fc.getValue() == null ? Restrictions.isNull(fc.getName()) : Restrictions.eq(fc.getName(), fc.getValue());
                break;
            case IEQ:
                o = fc.getValue() == null ? Restrictions.isNull(fc.getName()) : Restrictions.eq(fc.getName(), fc.getValue()).ignoreCase();
                break;
            case NEQ:
                o = fc.getValue() == null ? Restrictions.isNotNull(fc.getName()) : Restrictions.ne(fc.getName(), fc.getValue());
                break;
            case INEQ:
                o = fc.getValue() == null ? Restrictions.isNotNull(fc.getName()) : Restrictions.ne(fc.getName(), fc.getValue()).ignoreCase();
                break;
            case LIKE:
                // The LIKE family calls toString on the value, so these types need a non-null
                // value.
                o = CustomRestrictions.like(fc.getName(), fc.getValue().toString(), MatchMode.ANYWHERE);
                break;
            case NOTLIKE:
                o = Restrictions.not(CustomRestrictions.like(fc.getName(), fc.getValue().toString(), MatchMode.ANYWHERE));
                break;
            case ILIKE:
                o = CustomRestrictions.ilike(fc.getName(), fc.getValue().toString(), MatchMode.ANYWHERE);
                break;
            case INOTLIKE:
                o = Restrictions.not(Restrictions.ilike(fc.getName(), fc.getValue().toString(), MatchMode.ANYWHERE));
                break;
            case STARTWITH:
                o = CustomRestrictions.like(fc.getName(), fc.getValue().toString(), MatchMode.START);
                break;
            case ENDWITH:
                o = CustomRestrictions.like(fc.getName(), fc.getValue().toString(), MatchMode.END);
                break;
            case ISTARTWITH:
                o = CustomRestrictions.ilike(fc.getName(), fc.getValue().toString(), MatchMode.START);
                break;
            case IENDWITH:
                o = CustomRestrictions.ilike(fc.getName(), fc.getValue().toString(), MatchMode.END);
                break;
            case NOT_NULL:
                o = Restrictions.isNotNull(fc.getName());
                break;
            case NULL:
                o = Restrictions.isNull(fc.getName());
                break;
            case IN:
                // An empty value list would give an invalid IN (); the always-false 1=2 matches no
                // row instead.
                if (fc.getValues() == null || fc.getValues().isEmpty()) {
                    o = Restrictions.sqlRestriction("1=2");
                } else {
                    o = Restrictions.in(fc.getName(), fc.getValues());
                }
                break;
            case NIN:
                if (fc.getValues() == null || fc.getValues().isEmpty()) {
                    // An empty or null NOT IN list excludes nothing, so it becomes the always-true "1=1".
                    o = Restrictions.sqlRestriction("1=1");
                } else {
                    o = Restrictions.not(Restrictions.in(fc.getName(), fc.getValues()));
                }
                break;
            case BETWEEN:
                // The first two entries of values are the inclusive lower and upper bounds; any
                // further entries are ignored.
                o = Restrictions.between(fc.getName(), fc.getValues().get(0), fc.getValues().get(1));
                break;
            case GTE:
                o = Restrictions.ge(fc.getName(), fc.getValue());
                break;
            case GT:
                o = Restrictions.gt(fc.getName(), fc.getValue());
                break;
            case LTE:
                o = Restrictions.le(fc.getName(), fc.getValue());
                break;
            case LT:
                o = Restrictions.lt(fc.getName(), fc.getValue());
                break;
            // Reached by a type with no case above.
            default:
                throw new FeatureNotSupportedException("Unknown filter type " + fc.getType());
        }
        return o;
    }

    private void applyCriterion(Junction junction, List<FilterCriterion> criteria) {
        // Adds each child in order; the recursion through extractCriterion allows nesting to any
        // depth.
        for (FilterCriterion fc : criteria) {
            junction.add(extractCriterion(fc));
        }
    }

    private Integer getTotalCount(Criteria c) {
        // Sets a row-count projection on the same criteria to count, then clears the projection
        // and sets ROOT_ENTITY so the next list() returns entities again instead of the count; the
        // Long result is returned as an int, 0 when null.
        Long totalCount = (Long) c.setProjection(Projections.rowCount()).uniqueResult();
        c.setProjection(null);
        c.setResultTransformer(Criteria.ROOT_ENTITY);
        return totalCount != null ? Integer.parseInt(totalCount.toString()) : 0;
    }

    private static Class resolveClass(Object object) {
        // A Spring AOP proxy reports its target class; otherwise HibernateProxyHelper gives the
        // entity class behind a Hibernate proxy, or the object's own class, without initializing
        // the proxy.
        if (object instanceof TargetClassAware) {
            return ((TargetClassAware) object).getTargetClass();
        }
        return HibernateProxyHelper.getClassWithoutInitializingProxy(object);
    }

    private <T> void iterateResultSet(IteratorCallback<T> callback, Session session, Criteria criteria, boolean evictFromSession, boolean flushOnEvict, boolean readOnly) {
        // Forward-only scroll with the fetch-size hint and read-only flag; column 0 of each row is
        // the root entity handed to the callback. try-with-resources closes the scroll even when
        // the callback throws, and the exception then propagates. With eviction on, each processed
        // entity leaves the session so memory does not grow with the row count, and flushOnEvict
        // first flushes so the callback's changes are written.
        try (ScrollableResults results = criteria.setReadOnly(readOnly).setFetchSize(ITERATION_FETCH_SIZE).scroll(ScrollMode.FORWARD_ONLY)) {
            while (results.next()) {
                T item = (T) results.get()[0];
                callback.process(item);
                if (evictFromSession) {
                    if (flushOnEvict) {
                        session.flush();
                    }
                    session.evict(item);
                }
            }
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public Long max(Class<?> clazz, String columnName) {
        Session session = sessionFactory.getCurrentSession();
        Criteria criteria = session.createCriteria(clazz);
        criteria.setProjection(Projections.max(columnName != null ? columnName : "id"));
        Long result = (Long) criteria.uniqueResult();
        if (Objects.isNull(result)) {
            result = 0L;
        }
        return result;
    }

}
