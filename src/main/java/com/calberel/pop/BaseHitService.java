/*
 * Counts hits per environment, object and source in an in-memory cache, and reads, buckets and
 * condenses the Hit rows that are later written from those counters. hit() only bumps a cached
 * counter under a key from getKey. The HitService subclass drains these counters into Hit rows.
 * The getTotalHits methods sum stored rows, either for a whole environment or for one object.
 * getHitSourceCounters and getHitsByType run native SQL over the HIT table for a StatisticsFilter
 * range. consolidateHits chooses one day and uses getAndConsolidateHits to replace raw rows in
 * that day with merged ones, either daily or hourly.
 */
package com.calberel.pop;

import com.calberel.kiwi.Environment;
import com.calberel.kiwi.environment.EnvironmentService;
import com.calberel.utils.cache.CacheHelper;
import com.calberel.utils.domain.PersistentObject;
import com.calberel.utils.domain.StatisticsFilter;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.jboss.seam.annotations.In;

public class BaseHitService implements Serializable {

    /**
     * checkLoad allows work only when "show processlist" returns fewer rows than this; the field
     * is neither private nor final, so code in the package can change it.
     */
    static int MAX_PROCESS_THRESHOLD = 100;

    protected static final Logger log = Logger.getLogger(BaseHitService.class);

    @In(create = true)
    protected transient EntityManager entityManager;

    @In(create = true)
    protected transient EnvironmentService environmentService;

    /**
     * The counter lives in the "HitCounters" cache, and a new Hit is added the first time a key is
     * seen. The database is not touched here; rows appear only when HitService.persistHits clears
     * the counters.
     */
    public void hit(Environment environment, PersistentObject persistentObject, HitSource source) {
        String key = getKey(environment, persistentObject, source);
        Hit hit = (Hit) CacheHelper.getInstance().getAndBlock("HitCounters", key);
        if (hit == null) {
            log.debug("Adding: " + key);
            hit = new Hit(persistentObject, environment.getUid(), source);
            CacheHelper.getInstance().add("HitCounters", key, hit);
        }
        hit.increment();
    }

    public Long getTotalHits(Environment environment) {
        return getTotalHits(environment, 0);
    }

    /**
     * With days <= 0 there is no date condition, so every row of the environment is summed. SUM
     * over no rows gives null, and this variant returns that null unchanged.
     */
    public Long getTotalHits(Environment environment, int days) {
        Date earliestDate = getEarliestDate(days);
        String hql = "SELECT SUM(h.hits) FROM Hit h WHERE h.environment.id = :environmentId ";
        if (earliestDate != null) {
            hql = hql + "AND h.dateFrom >= :earliestDate";
        }
        Query query = entityManager.createQuery(hql);
        query.setParameter("environmentId", environment.getId());
        if (earliestDate != null) {
            query.setParameter("earliestDate", earliestDate);
        }
        // set query as cacheable with "hitService" region
        query.setHint("org.hibernate.cacheable", true);
        query.setHint("org.hibernate.cacheRegion", "query.hitService");
        return ((Long) query.getSingleResult());
    }

    /**
     * Starts at midnight today, moves one day forward, then back by days, so the window is today
     * plus the days - 1 days before it. For example, days = 1 gives midnight today and days = 7
     * gives midnight six days ago; days <= 0 gives null, meaning no lower bound.
     */
    protected Date getEarliestDate(int days) {
        if (days > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.add(Calendar.DAY_OF_YEAR, +1);
            calendar.add(Calendar.DAY_OF_YEAR, -1 * days);
            return calendar.getTime();
        }
        return null;
    }

    public Long getTotalHits(Environment environment, PersistentObject persistentObject) {
        Long totalHits = 0L;

        try {
            // Objects are matched by runtime class name and id. Either exception, or the null SUM
            // of no rows, leaves the 0 default in place.
            totalHits = (Long) entityManager.createQuery("SELECT SUM(h.hits) FROM Hit h WHERE h.environment.id = :environmentId AND h.objectClass = :objectClass AND h.objectId = :objectId")
                    .setParameter("environmentId", environment.getId())
                    .setParameter("objectClass", persistentObject.getClass().getName())
                    .setParameter("objectId", persistentObject.getId())
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.hitService")
                    .getSingleResult();
        } catch (NoResultException e) {
        } catch (NonUniqueResultException e) {
        }
        // A null SUM becomes 0, so this overload never returns null.
        return totalHits == null ? 0L : totalHits;
    }

    public List<HitSourceCounter> getHitSourceCounters(Environment environment, StatisticsFilter statisticsFilter) {
        // A null object means the query gets no OBJECT_UID condition.
        return getHitSourceCounters(environment, statisticsFilter, null);
    }

    /**
     * Groups HIT rows in SQL by time bucket, object class and source. Rows with the same class and
     * bucket start are then folded into one HitSourceCounter, with one value per source. The
     * result holds, for each interval in turn, one counter per class seen in the results, and an
     * empty counter is made wherever a class had no row in that interval.
     */
    public List<HitSourceCounter> getHitSourceCounters(Environment environment, StatisticsFilter statisticsFilter, PersistentObject object) {
        Map<String, Map<Date, HitSourceCounter>> hscMaps = new HashMap<String, Map<Date, HitSourceCounter>>();
        List<HitSourceCounter> hscList = new ArrayList<HitSourceCounter>();
        Calendar calendar;
        List<String> classNames = statisticsFilter.getClassNamesAsList();
        calendar = statisticsFilter.getStartCalendar();
        Date start = calendar.getTime();
        Calendar wkCal = Calendar.getInstance();
        wkCal.setFirstDayOfWeek(Calendar.MONDAY);
        wkCal.setTime(start);
        // The range runs intervals units forward or back from the filter start. realStart and
        // realEnd order the two ends, so a backward filter that starts at day D with 7 daily
        // intervals covers D-7 to D.
        wkCal.add(statisticsFilter.getCalendarField(), (statisticsFilter.isForward() ? 1 : -1) * statisticsFilter.getIntervals());
        Date end = wkCal.getTime();
        Date realStart = start.before(end) ? start : end;
        Date realEnd = end.after(start) ? end : start;
        String dateSelectSql = "";
        String dateGroupBySql = "";
        // Each bucket kind selects different leading columns, and the row parsing below reads them
        // in the same order, so these branches and those must change together. Any other calendar
        // field falls back to per-day buckets.
        if (statisticsFilter.getCalendarField() == Calendar.HOUR_OF_DAY) {
            dateSelectSql = "DATE(DATE_FROM) AS DATE, HOUR(DATE_FROM) AS HOUR";
            dateGroupBySql = "DATE, HOUR";
        } else if (statisticsFilter.getCalendarField() == Calendar.WEEK_OF_YEAR) {
            dateSelectSql = "YEARWEEK(DATE_FROM, 3) AS YEARWEEK";
            dateGroupBySql = "YEARWEEK";
        } else if (statisticsFilter.getCalendarField() == Calendar.MONTH) {
            dateSelectSql = "YEAR(DATE_FROM) AS YEAR, MONTH(DATE_FROM) AS MONTH";
            dateGroupBySql = "YEAR, MONTH";
        } else { // DATE
            dateSelectSql = "DATE(DATE_FROM) AS DATE";
            dateGroupBySql = "DATE";
        }
        String sql = "SELECT " + dateSelectSql + ", OBJECT_CLASS, SOURCE, CAST(SUM(HITS) AS UNSIGNED) AS HITS " +
                "FROM HIT " +
                "WHERE ENVIRONMENT_ID = :environmentId ";
        if (object != null) {
            sql += "AND OBJECT_UID = :objectUid ";
        }
        // "1 = 2" is false, so the group reduces to an OR of LIKE tests. Each pattern is "%" +
        // name, which matches any class name ending in that text, so "Page" also matches a class
        // named HomePage. An empty list adds no class condition.
        if (!classNames.isEmpty()) {
            sql += "AND (1 = 2 ";
            for (int i = 0; i < classNames.size(); i++) {
                sql += "OR OBJECT_CLASS LIKE :objectClass_" + i + " ";
            }
            sql += ") ";
        }
        if (statisticsFilter.isFilteredByPath()) {
            // The filter's own subquery text is inserted as is; its named parameters are bound
            // below from getUidSubQueryParameters.
            sql += " AND OBJECT_UID IN (" + statisticsFilter.getUidSubQuery() + ") ";
        }
        // A row counts only if it lies wholly inside the range, so a row whose span crosses
        // realStart or realEnd is left out.
        sql += "AND DATE_FROM >= :start AND DATE_TO <= :end GROUP BY " + dateGroupBySql + ", OBJECT_CLASS, SOURCE";
        Query query = entityManager.createNativeQuery(sql);
        query.setParameter("environmentId", environment.getId());
        if (statisticsFilter.isFilteredByPath()) {
            for (String key : statisticsFilter.getUidSubQueryParameters().keySet()) {
                query.setParameter(key, statisticsFilter.getUidSubQueryParameters().get(key));
            }
        }
        if (object != null) {
            query.setParameter("objectUid", object.getUid());
        }
        query.setParameter("start", realStart);
        query.setParameter("end", realEnd);
        if (!classNames.isEmpty()) {
            for (int i = 0; i < classNames.size(); i++) {
                query.setParameter("objectClass_" + i, "%" + classNames.get(i));
            }
        }
        // Each row holds the bucket columns, then OBJECT_CLASS, the SOURCE ordinal, and HITS as a
        // BigInteger produced by the unsigned cast.
        List<Object[]> results = query.getResultList();
        Date date;
        HitSourceCounter hitSourceCounter;
        for (Object[] o : results) {
            int index = 0;
            if (statisticsFilter.getCalendarField() == Calendar.HOUR_OF_DAY) {
                date = (Date) o[index++];
                Calendar c = Calendar.getInstance();
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.setTime(date);
                // The bucket starts at the day's midnight plus the hour; for example, hour 14
                // gives 14:00 of that date.
                c.add(Calendar.HOUR_OF_DAY, ((Integer) o[index++]));
                date = c.getTime();
            } else if (statisticsFilter.getCalendarField() == Calendar.WEEK_OF_YEAR) {
                String yearWeek = "" + o[index++];
                Calendar c = Calendar.getInstance();
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.set(Calendar.MILLISECOND, 0);
                // YEARWEEK mode 3 gives six digits, the ISO week-based year followed by the ISO
                // week. Weeks of at least four days that start on Monday make the calendar's weeks
                // ISO weeks, so the bucket starts at midnight on the Monday of that week.
                c.setMinimalDaysInFirstWeek(4);
                // The time of day is zeroed first because setWeekDate changes only the week fields
                // and keeps the hour, minute and second already set.
                c.set(Integer.valueOf(yearWeek.substring(0, 4)), 0, 1, 0, 0, 0);
                c.setWeekDate(Integer.valueOf(yearWeek.substring(0, 4)), Integer.valueOf(yearWeek.substring(4, 6)), Calendar.MONDAY);
                date = c.getTime();
            } else if (statisticsFilter.getCalendarField() == Calendar.MONTH) {
                Calendar c = Calendar.getInstance();
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.set(Calendar.MILLISECOND, 0);
                // MONTH gives 1 to 12, and Calendar counts months from 0.
                c.set(((Integer) o[index++]), ((Integer) o[index++]) - 1, 1, 0, 0, 0);
                date = c.getTime();
            } else { // DATE
                date = (Date) o[index++];
            }
            // index now points past the bucket columns, whatever their number. SOURCE is an
            // ordinal into HitSource.values(), so the enum's constant order must match the stored
            // numbers.
            String objectClass = (String) o[index++];
            // get map
            Map<Date, HitSourceCounter> hscMap = hscMaps.get(objectClass);
            if (hscMap == null) {
                hscMap = new HashMap<Date, HitSourceCounter>();
                hscMaps.put(objectClass, hscMap);
            }
            // Counters are keyed by exact Date, so rows for different sources in the same class
            // and bucket land on one counter, with one setValue per source.
            hitSourceCounter = hscMap.get(date);
            if (hitSourceCounter == null) {
                hitSourceCounter = new HitSourceCounter();
                hitSourceCounter.setStart(date);
                hscMap.put(date, hitSourceCounter);
            }
            hitSourceCounter.setObjectClass(objectClass);
            hitSourceCounter.setValue(HitSource.values()[((Integer) o[index++])], ((BigInteger) o[index]).longValue());
            hitSourceCounter.updateTotal();
        }
        // send back single ArrayList with all data all zero filled
        calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(realStart);
        realStart = calendar.getTime();
        for (int i = 0; i < statisticsFilter.getIntervals(); i++) {
            calendar.add(statisticsFilter.getCalendarField(), 1);
            realEnd = calendar.getTime();
            for (String s : hscMaps.keySet()) {
                Map<Date, HitSourceCounter> hscMap = hscMaps.get(s);
                if (hscMap != null) {
                    hitSourceCounter = hscMap.get(realStart);
                    if (hitSourceCounter == null) {
                        hitSourceCounter = new HitSourceCounter();
                        hitSourceCounter.setStart(realStart);
                        hitSourceCounter.setObjectClass(s);
                    }
                    hitSourceCounter.setEnd(realEnd);
                    hscList.add(hitSourceCounter);
                }
            }
            realStart = realEnd;
        }
        return hscList;
    }

    /**
     * Applies the same range, class filter and path filter as getHitSourceCounters, but without
     * time buckets. It sums each object class, id and source over the whole range and returns new,
     * unsaved Hit objects whose dates span realStart to realEnd.
     */
    public List<Hit> getHitsByType(Environment environment, StatisticsFilter statisticsFilter) {
        List<Hit> hits = new ArrayList<Hit>();
        List<String> classNames = statisticsFilter.getClassNamesAsList();
        Calendar calendar = statisticsFilter.getStartCalendar();
        Date start = calendar.getTime();
        Calendar wkCal = Calendar.getInstance();
        wkCal.setFirstDayOfWeek(Calendar.MONDAY);
        wkCal.setTime(start);
        wkCal.add(statisticsFilter.getCalendarField(), (statisticsFilter.isForward() ? 1 : -1) * statisticsFilter.getIntervals());
        Date end = wkCal.getTime();
        Date realStart = start.before(end) ? start : end;
        Date realEnd = end.after(start) ? end : start;
        String sql = "SELECT OBJECT_CLASS, OBJECT_ID, OBJECT_UID, SOURCE, CAST(SUM(HITS) AS UNSIGNED) AS HITS FROM HIT WHERE ENVIRONMENT_ID = :environmentId ";
        if (!classNames.isEmpty()) {
            sql += "AND (1 = 2 ";
            for (int i = 0; i < classNames.size(); i++) {
                sql += "OR OBJECT_CLASS LIKE :objectClass_" + i + " ";
            }
            sql += ") ";
        }
        sql += "AND DATE_FROM >= :start ";
        sql += "AND DATE_TO <= :end ";
        if (statisticsFilter.isFilteredByPath()) {
            sql += " AND OBJECT_UID IN (" + statisticsFilter.getUidSubQuery() + ") ";
        }
        sql += "GROUP BY OBJECT_CLASS, OBJECT_ID, SOURCE";
        Query query = entityManager.createNativeQuery(sql);
        query.setParameter("environmentId", environment.getId());
        query.setParameter("start", realStart);
        query.setParameter("end", realEnd);
        if (statisticsFilter.isFilteredByPath()) {
            for (String key : statisticsFilter.getUidSubQueryParameters().keySet()) {
                query.setParameter(key, statisticsFilter.getUidSubQueryParameters().get(key));
            }
        }
        if (!classNames.isEmpty()) {
            for (int i = 0; i < classNames.size(); i++) {
                query.setParameter("objectClass_" + i, "%" + classNames.get(i));
            }
        }
        List<Object[]> results = query.getResultList();
        for (Object[] o : results) {
            Hit hit = new Hit();
            hit.setObjectClass((String) o[0]);
            // The column order follows the SELECT: class, id as BigInteger, uid, source ordinal,
            // summed hits.
            hit.setObjectId(((BigInteger) o[1]).longValue());
            hit.setObjectUid((String) o[2]);
            hit.setSource(HitSource.values()[((Integer) o[3])]);
            hit.setHits(((BigInteger) o[4]).longValue());
            hit.setDateFrom(realStart);
            hit.setDateTo(realEnd);
            hit.setEnvironment(environment);
            hits.add(hit);
        }
        return hits;
    }

    protected List<Hit> getAndConsolidateHits(Environment environment, Date start, int calendarField) {
        // This overload covers one calendar unit forward from start, with no class filter; it
        // compacts and also writes the result, as consolidateHits needs.
        return getAndConsolidateHits(environment, start, calendarField, true, 1, null, true, true);
    }

    /**
     * Loads Hit rows that lie wholly in the range. With compactResults, it merges them into one
     * consolidated Hit per run of equal rows, and each merged Hit spans the full range. With
     * consolidate as well, it deletes the originals and persists the merged rows. Without
     * compactResults, the raw rows are returned and consolidate has no effect.
     */
    protected List<Hit> getAndConsolidateHits(Environment environment, Date start, int calendarField, boolean forward, int intervals, List<String> classNames, boolean compactResults, boolean consolidate) {
        List<Hit> hits = new ArrayList<Hit>();
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(start);
        if (forward) {
            calendar.add(calendarField, intervals);
        } else {
            calendar.add(calendarField, -1 * intervals);
        }
        Date end = calendar.getTime();
        Date realStart = start.before(end) ? start : end;
        Date realEnd = end.after(start) ? end : start;
        Map<String, Object> parameters = new HashMap<String, Object>();
        // The same clause and parameters serve both the select and the delete below, so the delete
        // removes exactly the rows that were merged.
        String queryString = "FROM Hit h WHERE h.environment.id = :environmentId ";
        if (classNames != null && !classNames.isEmpty()) {
            queryString += "AND (1 = 2 ";
            for (int i = 0; i < classNames.size(); i++) {
                queryString += "OR h.objectClass LIKE :objectClass_" + i + " ";
            }
            queryString += ") ";
        }
        queryString += "AND h.dateFrom >= :start ";
        queryString += "AND h.dateTo <= :end ";
        parameters.put("start", realStart);
        parameters.put("end", realEnd);
        parameters.put("environmentId", environment.getId());
        if (classNames != null && !classNames.isEmpty()) {
            for (int i = 0; i < classNames.size(); i++) {
                parameters.put("objectClass_" + i, "%" + classNames.get(i));
            }
        }
        // The ORDER BY keeps rows of one class, uid and source next to each other, which the
        // run-based merge below depends on.
        Query selectQuery = entityManager.createQuery(queryString + " ORDER BY objectClass, objectUid, source");
        for (String key : parameters.keySet()) {
            selectQuery.setParameter(key, parameters.get(key));
        }
        List<Hit> results = selectQuery.getResultList();
        if (compactResults) {
            Hit currentHit = null;
            for (Hit hit : results) {
                // A new group starts whenever a row does not equal the current merged Hit, and the
                // finished group is added to hits first.
                if ((currentHit == null) || !currentHit.equals(hit)) {
                    if (currentHit != null) {
                        hits.add(currentHit);
                    }
                    currentHit = new Hit();
                    currentHit.setEnvironment(environment);
                    currentHit.setObjectClass(hit.getObjectClass());
                    currentHit.setObjectId(hit.getObjectId());
                    currentHit.setObjectUid(hit.getObjectUid());
                    currentHit.setDateFrom(realStart);
                    currentHit.setDateTo(realEnd);
                    currentHit.setConsolidated(true);
                    currentHit.setSource(hit.getSource());
                }
                currentHit.setHits(currentHit.getHits() + hit.getHits());
            }
            // The last group is kept too.
            if (currentHit != null) {
                hits.add(currentHit);
            }
            if (consolidate) {
                // delete old Hits i.e. the ones consolidated into new consolidated Hits
                Query deleteQuery = entityManager.createQuery("DELETE " + queryString);
                for (String key : parameters.keySet()) {
                    deleteQuery.setParameter(key, parameters.get(key));
                }
                int hitCount = deleteQuery.executeUpdate();
                log.info("Maintenance: Deleted " + hitCount + " old Hits");
                // persist new consolidated Hits
                for (Hit hit : hits) {
                    entityManager.persist(hit);
                }
                log.info("Maintenance: Persisted " + hits.size() + " new consolidated Hits");
            }
        } else {
            hits = results;
        }
        return hits;
    }

    protected String getKey(Environment environment, PersistentObject persistentObject, HitSource source) {
        // The key format is environment uid, runtime class name, object uid and source name joined
        // by "_". persistHits relies on the environment uid coming first when it selects keys by
        // prefix.
        return environment.getUid() + "_" + persistentObject.getClass().getName() + "_" + persistentObject.getUid() + "_" + source.getName();
    }

    /**
     * Returns true only when the process list has fewer rows than MAX_PROCESS_THRESHOLD; a null
     * list counts as overloaded.
     */
    protected Boolean checkLoad() {
        Boolean ret = false;
        List procList = entityManager.createNativeQuery(
                "show processlist").getResultList();
        if (procList != null && procList.size() < MAX_PROCESS_THRESHOLD)
            ret = true;
        return ret;
    }

    /**
     * Does one day of work per call. The day is the day of the oldest unconsolidated Hit or,
     * failing that, of the oldest consolidated Hit from the last eight days, unless that Hit
     * already spans a whole day. With today as T, sevenDaysAgo is midnight of T-6 and eightDaysAgo
     * is midnight of T-7. A day before T-6 is merged into one daily span, days T-6 to T-1 are
     * merged hour by hour, and today is skipped. An hourly row from T-7 is found through the
     * second query and merged into a daily row.
     */
    public void consolidateHits(Environment environment) {

        log.info("Maintenance: Consolidating Hits...");

        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        Date midnightLastNight = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, +1);
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        Date sevenDaysAgo = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date eightDaysAgo = calendar.getTime();

        // get the oldest Hit with consolidated flag false and in the selected Environment

        List<Hit> hits = entityManager.createQuery("FROM Hit h WHERE h.consolidated = :consolidated AND h.environment.id = :environmentId ORDER BY h.dateFrom")
                .setParameter("consolidated", false)
                .setParameter("environmentId", environment.getId())
                .setMaxResults(1)
                .getResultList();
        if (hits.size() == 0) {
            // otherwise get the oldest consolidated Hit from the last eight days
            hits = entityManager.createQuery("FROM Hit h WHERE h.consolidated = :consolidated AND h.environment.id = :environmentId AND h.dateFrom >= :eightDaysAgo ORDER BY h.dateFrom")
                    .setParameter("consolidated", true)
                    .setParameter("environmentId", environment.getId())
                    .setParameter("eightDaysAgo", eightDaysAgo)
                    .setMaxResults(1)
                    .getResultList();
            if (hits.size() == 0) {
                // end process if no other work to do
                log.info("Maintenance: No Hits to consolidate... DONE");
                return;
            } else {
                Hit hit = hits.get(0);
                // if that Hit already covers a whole day there is nothing left to consolidate
                if ((hit.getDateTo().getTime() - hit.getDateFrom().getTime()) == 86400000L) {
                    // end process if no other work to do
                    log.info("Maintenance: No Hits to consolidate... DONE");
                    return;
                }
            }
        }
        Hit hit = hits.get(0);

        // set to midnight on day of first hit with consolidated flag false or not daily
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(hit.getDateFrom());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        Date consolidationDailyStart = cal.getTime();

        if (consolidationDailyStart.before(sevenDaysAgo)) {
            log.info("Maintenance: Consolidating Hits over seven days old for a daily timeframe");
            getAndConsolidateHits(environment, consolidationDailyStart, Calendar.DAY_OF_YEAR);
            log.info("Maintenance: Consolidating Hits... DONE");
        } else if ((consolidationDailyStart.equals(sevenDaysAgo) || consolidationDailyStart.after(sevenDaysAgo)) && consolidationDailyStart.before(midnightLastNight)) {
            log.info("Maintenance: Consolidating Hits less than seven days old but not from today for an hourly timeframe");
            // consolidate each hour of the day
            Calendar consolidateHourlyStart = Calendar.getInstance();
            consolidateHourlyStart.setFirstDayOfWeek(Calendar.MONDAY);
            consolidateHourlyStart.setTime(consolidationDailyStart);
            // Each of the 24 calls covers one hour, starting from the day's midnight.
            for (int hour = 0; hour < 24; hour++) {
                consolidateHourlyStart.set(Calendar.HOUR_OF_DAY, hour);
                getAndConsolidateHits(environment, consolidateHourlyStart.getTime(), Calendar.HOUR_OF_DAY);
            }
            log.info("Maintenance: Consolidating Hits... DONE");
        } else {
            // end process if nothing to do
            log.info("Maintenance: No Hits to consolidate... DONE");
        }
    }

}
