/*
 * Runs bulk Hibernate updates and deletes over stored events, mostly alarms. Dismissing sets
 * dismissed to 'true' on rows that are still 'false', while removing deletes the rows. Alarms are
 * split into job-bound ones and job-less ones by whether jobId is set. Most methods build their
 * HQL or native SQL by appending optional clauses and then bind only the parameters of the clauses
 * they added, so each clause condition and its binding condition must stay in step. Every method
 * works on the session factory's current session, so one must be bound when it is called.
 */
package com.company.product.services.event.core;

import static com.company.product.utils.CollectionUtils.isNotNullAndNotEmpty;

import com.company.product.PlatformConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.PlatformEventConstants.TYPE;
import com.company.product.services.event.core.model.Event;
import com.company.product.utils.hibernate.HibernateUtils;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
class EventDao {

    /**
     * Injected by Spring. Every query below runs on its current session.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Native SQL, so the type column is compared with the TYPE ordinal. The last condition skips
     * rows already holding the target hidden value, so only rows that change are written.
     */
    static final String TOGGLE_JOB_NON_DISMISSED_ALARMS_SQL =
            "UPDATE Events SET hidden = :hidden WHERE type = :type AND dismissed = :dismissed AND jobId = :jobId AND (hidden IS NULL OR hidden <> :hidden)";
    /**
     * Dismisses the open alarms of the given job ids. A null severity matches every severity, and
     * dismissibleOnly restricts the update to dismissible rows.
     */
    public void clearJobAlarms(SEVERITY severity, boolean dismissibleOnly, Long... id) {
        Query query = sessionFactory.getCurrentSession().createQuery("UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' " +
                                                                             (severity != null ? "AND e.severity = :severity " : "") +
                                                                     (dismissibleOnly ? " AND e.dismissible = 'true' ": "") + "AND jobId in (:list)")
                .setParameterList("list", id)
                .setParameter("type", TYPE.ALARM);
        // Bound under the same condition that appended its clause, which keeps the query text and
        // its parameters in step.
        if (severity != null) {
            query.setParameter("severity", severity);
        }
        query.executeUpdate();
    }

    /**
     * Dismisses every open alarm bound to any job, optionally only the dismissible ones.
     */
    public void clearAllJobAlarms(boolean dismissibleOnly) {
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.jobId is not null AND e.dismissed = 'false'" + (dismissibleOnly ? " AND e.dismissible = 'true' ": ""))
                .setParameter("type", TYPE.ALARM)
                .executeUpdate();
    }

    /**
     * Dismisses open alarms chosen by source, severities and lParam. The source picks the scope:
     * null matches only job-less alarms, 0 adds no job or source filter at all, and any other
     * value matches job-less alarms from that source. For example, source 5 appends 'AND e.jobId =
     * null AND e.source = :source'. A null or empty severities list and a null lParam add no
     * filter.
     */
    public void clearAlarmsWithSource(Integer source, List<SEVERITY> severities, Long lParam) {
        Query query = sessionFactory.getCurrentSession().createQuery("UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' " +
                (source != null ? (source != 0 ? "AND e.jobId = null AND e.source = :source " : " ") : "AND e.jobId = null ") +
                (isNotNullAndNotEmpty(severities) ? "AND e.severity in :severities " : "") +
                (lParam != null ? "AND e.lParam = :lParam " : ""))
                .setParameter("type", TYPE.ALARM);
        // Source is bound only when it is non-null and non-zero, the same rule that appended its
        // clause.
        if(source != null && source != 0) {
            query.setParameter("source", source);
        }
        if (isNotNullAndNotEmpty(severities)) {
            query.setParameterList("severities", severities);
        }
        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }
        query.executeUpdate();
    }

    /**
     * Dismisses open job-less alarms with the given rParam, which is always compared. A null
     * lParam or severity adds no filter. Include and exclude name lists can both apply at once.
     */
    public void clearAlarms(@N Long lParam, Long rParam, @N SEVERITY severity, boolean dismissibleOnly, @N String[] excludeNames, @N String[] includeNames) {
        // Null and empty arrays are treated alike, so an empty include list means no name
        // restriction rather than matching nothing.
        boolean hasIncludeNameFilter = (includeNames != null && includeNames.length > 0);
        boolean hasExcludeNameFilter = (excludeNames != null && excludeNames.length > 0);
        Query query = sessionFactory.getCurrentSession().createQuery("UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' AND e.jobId = null AND e.rParam = :rParam " +
                (lParam != null ? "AND e.lParam = :lParam " : "") +
                (severity != null ? "AND e.severity = :severity " : "") +
                (dismissibleOnly ? " AND e.dismissible = 'true' ": "") +
                (hasIncludeNameFilter ? " AND e.name in (:includeName) " : "") +
                (hasExcludeNameFilter ? " AND e.name not in (:excludeName) " : "")
                )
                .setParameter("rParam", rParam)
                .setParameter("type", TYPE.ALARM);

        if (severity != null) {
            query.setParameter("severity", severity);
        }

        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }

        if (hasIncludeNameFilter) {
            query.setParameterList("includeName", includeNames);
        }

        if (hasExcludeNameFilter) {
            query.setParameterList("excludeName", excludeNames);
        }

        query.executeUpdate();
    }

    /**
     * Dismisses the listed events only if they are alarms that are still open. Other ids in the
     * list are left untouched by the where clause.
     */
    public void clearAlarms(List<Long> eventIds) {
        Query query = sessionFactory.getCurrentSession().createQuery("UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' AND e.id in (:eventIds) ")
            .setParameter("eventIds", eventIds)
            .setParameter("type", TYPE.ALARM);

        query.executeUpdate();
    }

    /**
     * Dismisses the open alarms of this job that carry any of the names. The job must be non-null
     * because its id is read.
     */
    public void clearAlarmsWithName(Identifiable job, String... name) {
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' AND e.jobId = :jobId AND e.name in (:name)")
                .setParameter("type", TYPE.ALARM)
                .setParameterList("name", name)
                .setParameter("jobId", job.getId())
                .executeUpdate();
    }

    /**
     * Same as the job variant, but only for alarms not bound to any job.
     */
    public void clearAlarmsWithName(String... name) {
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE Event e SET e.dismissed = 'true' WHERE e.dismissed = 'false' AND e.type = :type AND e.jobId = null AND e.name in (:name)")
                .setParameter("type", TYPE.ALARM)
                .setParameterList("name", name)
                .executeUpdate();
    }

    /**
     * Tells whether a not-dismissed event with this name exists for exactly this job, lParam and
     * rParam. A null argument matches only rows where that column is null, not any value. There is
     * no type filter, so plain events count as well as alarms. At most one row is fetched,
     * read-only, just to test presence.
     */
    public boolean existsNotDismissed(String name, @N Long jobId, @N Long lParam, @N Long rParam) {
        Object result = sessionFactory.getCurrentSession()
                                      .createCriteria(Event.class)
                                      .add(Restrictions.eq("dismissed", false))
                                      .add(Restrictions.eq("name", name))
                                      .add(jobId == null ? Restrictions.isNull("jobId") : Restrictions.eq("jobId", jobId))
                                      .add(lParam == null ? Restrictions.isNull("lParam") : Restrictions.eq("lParam", lParam))
                                      .add(rParam == null ? Restrictions.isNull("rParam") : Restrictions.eq("rParam", rParam))
                                      .setMaxResults(1)
                                      .setReadOnly(true)
                                      .uniqueResult();
        return result != null;
    }

    /**
     * Deletes every event added at or before the cutoff, alarm or not, and returns the number of
     * deleted rows. The cutoff is bound through the custom Hibernate type named in
     * PlatformConstants rather than the default mapping.
     */
    public int removeOlderThan(DateTime killAllBefore) {
        int removed = sessionFactory.getCurrentSession().createQuery("DELETE FROM Event e WHERE e.added <= :added")
                .setParameter("added", killAllBefore, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS)).executeUpdate();

        sessionFactory.getCurrentSession().flush();
        return removed;
    }

    /**
     * Native TRUNCATE empties the whole Events table, whatever the type or job.
     */
    public void removeAll() {
        sessionFactory.getCurrentSession().createSQLQuery("TRUNCATE TABLE Events").executeUpdate();
    }

    /**
     * Native UPDATE, run through {@link HibernateUtils#runWithoutH2UndoLog}.
     */
    public void toggleJobNonDismissedAlarms(boolean hidden, Long jobId) {
        // Sets hidden on the job's non-dismissed alarms. Because this is native SQL, type is bound
        // as the enum ordinal, whereas the HQL methods bind the TYPE value itself.
        Session session = sessionFactory.getCurrentSession();
        Query query = session.createNativeQuery(TOGGLE_JOB_NON_DISMISSED_ALARMS_SQL)
                .setParameter("hidden", hidden)
                .setParameter("type", TYPE.ALARM.ordinal())
                .setParameter("jobId", jobId)
                .setParameter("dismissed", false);
        // The update is passed as a callback so that it runs inside the HibernateUtils wrapper
        // instead of directly here.
        HibernateUtils.runWithoutH2UndoLog(session, query::executeUpdate);
    }

    /**
     * Updates the progress and/or description of one event. A null argument leaves that column
     * unchanged.
     */
    public void updateProgressAndDescription(Long id, Integer progress, String description) {
        // With both values null the set clause would be empty, and the substring call below would
        // get an end index of -1 and throw.
        if (progress == null && description == null) {
            return;
        }
        // Each fragment ends with a comma, which is trimmed next. With both values set the result
        // is 'progress = :progress,description = :description'.
        String setClause = (progress != null ? "progress = :progress," : "") + (description != null ? "description = :description," : "");
        setClause = setClause.substring(0, setClause.length() - 1);
        Query query = sessionFactory.getCurrentSession().createQuery("UPDATE Event SET " + setClause + " WHERE id = :id");
        query.setParameter("id", id);
        if (progress != null) {
            query.setParameter("progress", progress);
        }
        if (description != null) {
            query.setParameter("description", description);
        }
        query.executeUpdate();
    }

    /**
     * Deletes alarms not bound to a job for the given rParam (and lParam, if set).
     */
    public void removeAlarms(@N Long lParam, Long rParam) {
        // Native DELETE, so type is bound as the ordinal. Only job-less alarms with this rParam
        // are removed, further narrowed by lParam when it is given.
        Session session = sessionFactory.getCurrentSession();
        Query query = session.createSQLQuery("DELETE FROM Events WHERE type = :type AND jobId is null AND rParam = :rParam " +
                (lParam != null ? "AND lParam = :lParam " : ""))
                .setParameter("rParam", rParam)
                .setParameter("type", TYPE.ALARM.ordinal());

        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }

        query.executeUpdate();
        // Flushing first writes any pending changes, and then clear drops the loaded entities,
        // which may no longer match the rows the native delete removed.
        session.flush();
        session.clear();
    }

    /**
     * Deletes alarms not bound to a job with the given names. Unlike {@link #clearAlarmsWithName}, which
     * only marks them dismissed, this removes the rows.
     */
    public void removeAlarmsWithName(String... name) {
        // Same flush-and-clear pattern as removeAlarms, here selecting job-less alarms by name.
        Session session = sessionFactory.getCurrentSession();
        Query query = session.createSQLQuery("DELETE FROM Events WHERE type = :type AND jobId is null AND name in (:name)")
                .setParameter("type", TYPE.ALARM.ordinal())
                .setParameterList("name", name);
        query.executeUpdate();
        session.flush();
        session.clear();
    }

}
