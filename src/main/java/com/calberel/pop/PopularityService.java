/*
 * Reads and deletes stored popularity rows for one object class in one environment, each row tied
 * to a time window of local-midnight boundaries. Static helpers compute the day, seven-day and
 * 31-day windows, and the public today, week and month queries pass those exact bounds to one
 * shared lookup. Database work goes through the injected entity manager, and deletion also uses
 * the environment service to turn an environment uid into an id.
 */
package com.calberel.pop;

import com.calberel.kiwi.Environment;
import com.calberel.kiwi.environment.EnvironmentService;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("popularityService")
@Scope(ScopeType.EVENT)
public class PopularityService implements Serializable {

    private static final Logger log = Logger.getLogger(PopularityService.class);

    @In(create = true)
    private transient EntityManager entityManager;

    @In(create = true)
    private transient EnvironmentService environmentService;

    /**
     * Truncates the current local time to midnight, e.g. 15:42:07.310 on the 10th becomes
     * 00:00:00.000 on the 10th; the other window helpers build on this value.
     */
    public static Calendar getDayStartCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar;
    }

    public static Date getDayStart() {
        return getDayStartCalendar().getTime();
    }

    /**
     * The next midnight, so today's window runs from 00:00 today to 00:00 tomorrow.
     */
    public static Date getDayEnd() {
        Calendar calendar = getDayStartCalendar();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    public static Calendar getWeekStartCalendar() {
        Calendar calendar = getDayStartCalendar();
        // Six days back, so together with getDayEnd the week window covers seven calendar days
        // including today, e.g. from the 4th when today is the 10th.
        calendar.add(Calendar.DAY_OF_YEAR, -6);
        return calendar;
    }

    public static Date getWeekStart() {
        return getWeekStartCalendar().getTime();
    }

    public static Calendar getMonthStartCalendar() {
        Calendar calendar = getDayStartCalendar();
        // Thirty days back, giving a 31-day window with today when paired with getDayEnd.
        calendar.add(Calendar.DAY_OF_YEAR, -30);
        return calendar;
    }

    public static Date getMonthStart() {
        return getMonthStartCalendar().getTime();
    }

    /**
     * One calendar month before the month start, e.g. a month start of 10 March gives 10 February.
     */
    public static Calendar getTwoMonthsAgo() {
        Calendar calendar = getMonthStartCalendar();
        calendar.add(Calendar.MONTH, -1);
        return calendar;
    }

    public List<Popularity> getMostPopularToday(Environment environment, Class objectClass, Integer maxResults) {
        return getMostPopular(environment, objectClass, getDayStart(), getDayEnd(), maxResults);
    }

    public List<Popularity> getMostPopularWeek(Environment environment, Class objectClass, Integer maxResults) {
        return getMostPopular(environment, objectClass, getWeekStart(), getDayEnd(), maxResults);
    }

    public List<Popularity> getMostPopularMonth(Environment environment, Class objectClass, Integer maxResults) {
        return getMostPopular(environment, objectClass, getMonthStart(), getDayEnd(), maxResults);
    }

    private List<Popularity> getMostPopular(Environment environment, Class objectClass, Date dateFrom, Date dateTo, Integer maxResults) {
        // dateFrom and dateTo must equal the stored values exactly, so a row is returned only if
        // it was saved with these same window bounds; results are sorted by score, highest first,
        // and cached in a named Hibernate query region.
        Query query = entityManager.createQuery(
                "FROM Popularity p " +
                        "WHERE p.objectClass = :objectClass " +
                        "AND p.environment.id = :environmentId " +
                        "AND p.dateFrom = :dateFrom " +
                        "AND p.dateTo = :dateTo " +
                        "ORDER BY p.score DESC")
                .setParameter("environmentId", environment.getId())
                .setParameter("objectClass", objectClass.getName())
                .setParameter("dateFrom", dateFrom)
                .setParameter("dateTo", dateTo)
                .setHint("org.hibernate.cacheable", true)
                .setHint("org.hibernate.cacheRegion", "query.popularityService");
        // A null or zero limit returns every matching row.
        if (maxResults != null && maxResults != 0) {
            query.setMaxResults(maxResults);
        }
        return query.getResultList();
    }

    /**
     * The comparison is strictly greater-than, so rows whose dateFrom equals the given date are
     * kept; the environment is first looked up by uid to get its id.
     */
    public void deletePopularitiesFromDate(Date dateFrom, Class objectClass, String environmentUid) {
        entityManager.createQuery("DELETE FROM Popularity p " +
                "WHERE p.objectClass = :objectClass " +
                "AND p.environment.id = :envId " +
                "AND p.dateFrom > :dateFrom")
                .setParameter("envId", environmentService.getEnvironmentByUid(environmentUid).getId())
                .setParameter("objectClass", objectClass.getName())
                .setParameter("dateFrom", dateFrom)
                .executeUpdate();
    }
}
