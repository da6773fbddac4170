/*
 * Runs Hibernate bulk statements over Event rows. Most of them mark undismissed alarms dismissed
 * under combinations of job, source, severity, name and lParam/rParam filters; the rest check
 * existence, hide alarms, update progress or delete rows. Every method uses getCurrentSession, so
 * a session must already be bound to the current context, typically by a surrounding transaction.
 * HQL bulk updates bypass the persistence context, so Event entities already loaded in the session
 * do not see their changes. Optional clauses are built by string concatenation, and each named
 * parameter is bound under the same test that added its clause, because Hibernate rejects a
 * parameter name the query lacks.
 */
package com.company.product.services.event.core;

import com.company.product.PlatformConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.utils.CollectionUtils;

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

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Dismisses undismissed alarms of the given job ids. A null severity matches any severity, and
     * dismissibleOnly keeps only alarms flagged dismissible.
     */
    public void clearJobAlarms(PlatformEventConstants.SEVERITY severity, boolean dismissibleOnly, Long... id) {
        Query query = sessionFactory.getCurrentSession().createQuery(
            "UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' " +
                ((severity != null) ? ("AND e.severity = :severity ") : "") +
                (dismissibleOnly ? (" AND e.dismissible = 'true' ") : "") +
                "AND jobId in (:list)"
        ).setParameterList("list", id).setParameter("type", PlatformEventConstants.TYPE.ALARM);
        if (severity != null) {
            query.setParameter("severity", severity);
        }
        query.executeUpdate();
    }

    /**
     * Dismisses undismissed alarms that have a non-null jobId; alarms without a job are untouched.
     */
    public void clearAllJobAlarms(boolean dismissibleOnly) {
        sessionFactory.getCurrentSession().createQuery(
            "UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.jobId is not null AND e.dismissed = 'false'" +
                (dismissibleOnly ? (" AND e.dismissible = 'true' ") : "")
        ).setParameter("type", PlatformEventConstants.TYPE.ALARM).executeUpdate();
    }

    /**
     * The source picks one of three scopes. Null limits the update to alarms without a job. 0 adds
     * no job or source condition, so alarms of every source and job match. Any other value, say 5,
     * limits it to job-less alarms with source 5. Null or empty severities and a null lParam add
     * no condition.
     */
    public void clearAlarmsWithSource(Integer source, List<PlatformEventConstants.SEVERITY> severities, Long lParam) {
        Query query = sessionFactory.getCurrentSession().createQuery(
            "UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' " +
                ((source != null) ? ((source != 0) ? "AND e.jobId = null AND e.source = :source " : " ") : "AND e.jobId = null ") +
                (CollectionUtils.isNotNullAndNotEmpty(severities) ? "AND e.severity in :severities " : "") +
                ((lParam != null) ? ("AND e.lParam = :lParam ") : "")
        ).setParameter("type", PlatformEventConstants.TYPE.ALARM);
        if (source != null && source != 0) {
            query.setParameter("source", source);
        }
        if (CollectionUtils.isNotNullAndNotEmpty(severities)) {
            query.setParameterList("severities", severities);
        }
        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }
        query.executeUpdate();
    }


    /**
     * Dismisses job-less alarms with this rParam. A null lParam drops the lParam condition rather
     * than matching null. Include and exclude lists can both apply, so a name must be in the first
     * and absent from the second.
     */
    public void clearAlarms(@N Long lParam, Long rParam, @N PlatformEventConstants.SEVERITY severity, boolean dismissibleOnly, @N String[] excludeNames,  @N String[] includeNames) {

        // Null and empty arrays are treated alike, so an empty IN list never reaches the query.
        boolean hasIncludeNameFilter = includeNames != null && includeNames.length > 0;
        boolean hasExcludeNameFilter = excludeNames != null && excludeNames.length > 0;

        Query query = sessionFactory.getCurrentSession().createQuery(
            "UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' AND e.jobId = null AND e.rParam = :rParam " +
                (lParam != null ? "AND e.lParam = :lParam " : "") +
                (severity != null ? "AND e.severity = :severity " : "") +
                (dismissibleOnly ? (" AND e.dismissible = 'true' ") : "") +
                (hasIncludeNameFilter ? (" AND e.name in (:includeName) ") : "") +
                (hasExcludeNameFilter ? (" AND e.name not in (:excludeName) ") : "")
        ).setParameter("rParam", rParam).setParameter("type", PlatformEventConstants.TYPE.ALARM);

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
     * Only undismissed alarms among the listed ids change; other events with those ids are left as
     * they are.
     */
    public void clearAlarms(List<Long> eventIds) {
        Query query = sessionFactory.getCurrentSession().createQuery(
            "UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' AND e.id in (:eventIds) "
        ).setParameter("eventIds", eventIds).setParameter("type", PlatformEventConstants.TYPE.ALARM);
        query.executeUpdate();
    }

    /**
     * The job is dereferenced for its id, so a null job throws NullPointerException.
     */
    public void clearAlarmsWithName(Identifiable job, String... name) {
        sessionFactory.getCurrentSession().createQuery(
            "UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' AND e.jobId = :jobId AND e.name in (:name)"
        ).setParameter("type", PlatformEventConstants.TYPE.ALARM).setParameterList("name", name).setParameter("jobId", job.getId()).executeUpdate();
    }

    public void clearAlarmsWithName(String... name) {
        sessionFactory.getCurrentSession().createQuery(
            "UPDATE Event e SET e.dismissed = 'true' WHERE e.dismissed = 'false' AND e.type = :type AND e.jobId = null AND e.name in (:name)"
        ).setParameter("type", PlatformEventConstants.TYPE.ALARM).setParameterList("name", name).executeUpdate();
    }

    /**
     * Unlike the update methods, a null jobId, lParam or rParam matches rows where that column is
     * null instead of dropping the condition. No type filter is applied, so plain events count as
     * well as alarms.
     */
    public boolean existsNotDismissed(String name, @N Long jobId, @N Long lParam, @N Long rParam) {
        // setMaxResults(1) keeps uniqueResult from failing when several rows match.
        Object result = sessionFactory.getCurrentSession().createCriteria(Event.class)
                                        .add(Restrictions.eq("dismissed", false)).add(Restrictions.eq("name", name))
                                        .add(jobId == null ? Restrictions.isNull("jobId") : Restrictions.eq("jobId", jobId))
                                        .add(lParam == null ? Restrictions.isNull("lParam") : Restrictions.eq("lParam", lParam))
                                        .add(rParam == null ? Restrictions.isNull("rParam") : Restrictions.eq("rParam", rParam))
                                        .setMaxResults(1).setReadOnly(true).uniqueResult();
        return result != null;
    }

    /**
     * Deletes every event, alarm or not and dismissed or not, added at or before the cutoff. The
     * Joda DateTime is bound through the custom type class named in PlatformConstants.
     */
    public void removeOlderThan(DateTime killAllBefore) {
        sessionFactory.getCurrentSession().createQuery("DELETE FROM Event e WHERE e.added <= :added")
            .setParameter("added", killAllBefore, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
            .executeUpdate();
        sessionFactory.getCurrentSession().flush();
    }

    /**
     * Native TRUNCATE empties the Events table outside the entity mapping and leaves Event
     * entities already loaded in the session as they were.
     */
    public void removeAll() {
        sessionFactory.getCurrentSession().createSQLQuery("TRUNCATE TABLE Events").executeUpdate();
    }

    /**
     * Sets the hidden flag on one job's undismissed alarms; dismissed alarms keep their flag.
     */
    public void toggleJobNonDismissedAlarms(boolean hidden, Long jobId) {
        sessionFactory.getCurrentSession().createQuery(
            "UPDATE Event e SET e.hidden = :hidden WHERE e.type = :type AND e.dismissed = :dismissed AND e.jobId = :jobId"
        ).setParameter("hidden", hidden).setParameter("type", PlatformEventConstants.TYPE.ALARM).setParameter("jobId", jobId)
            .setParameter("dismissed", false).executeUpdate();
    }

    /**
     * Updates progress, description or both on the event with this id, whatever its type.
     */
    public void updateProgressAndDescription(Long id, Integer progress, String description) {
        // This return is required: with neither field the clause would be empty, and the substring
        // below would get index -1 and throw.
        if (progress == null && description == null) {
            return;
        }
        // With both fields set this yields "progress = :progress,description = :description,", and
        // the next line cuts the trailing comma.
        String filter = (progress != null ? "progress = :progress," : "") + (description != null ? "description = :description," : "");
        filter = filter.substring(0, filter.length() - 1);
        Query query = sessionFactory.getCurrentSession().createQuery("UPDATE Event SET " + filter + " WHERE id = :id");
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
     * Native delete of job-less alarms with this rParam, and this lParam when given. Native SQL
     * bypasses the entity's enum mapping, so the type is bound as its ordinal.
     */
    public void removeAlarms(@N Long lParam, Long rParam) {
        Session session = sessionFactory.getCurrentSession();
        Query query = session.createSQLQuery(
            "DELETE FROM Events WHERE type = :type AND jobId is null AND rParam = :rParam " +
                (lParam != null ? "AND lParam = :lParam " : "")
        ).setParameter("rParam", rParam).setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());

        if (lParam != null) {
            query.setParameter("lParam", lParam);
        }
        query.executeUpdate();
        // Flushing before clearing writes pending changes instead of discarding them. The clear
        // detaches every entity, so Event objects loaded before the delete are not reused.
        session.flush();
        session.clear();
    }

    /**
     * Uses the same ordinal binding and flush-then-clear as removeAlarms, matching any of the
     * names.
     */
    public void removeAlarmsWithName(String... name) {
        Session session = sessionFactory.getCurrentSession();
        Query query = session.createSQLQuery("DELETE FROM Events WHERE type = :type AND jobId is null AND name in (:name)")
            .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal()).setParameterList("name", name);
        query.executeUpdate();
        session.flush();
        session.clear();
    }


}
