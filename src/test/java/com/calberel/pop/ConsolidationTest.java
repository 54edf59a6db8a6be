/*
 * Runs consolidation and popularity lookups end to end: data goes in through Example.transaction
 * or the PopTestCase helpers, the services run through Example.call, and the rows left in the
 * database are read back and compared as lists of formatted strings. Each test makes its own
 * environments with environment() and reads back only their rows, so data from other tests stays
 * out of the comparisons.
 */
package com.calberel.pop;

import static com.calberel.example.Example.call;
import static com.calberel.example.Example.transaction;
import static org.junit.Assert.assertEquals;

import com.calberel.kiwi.Environment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ConsolidationTest extends PopTestCase {

    private static final String ITEM = "a.b.LineItem";
    /**
     * Minute precision, so expected and stored dates compare at whole minutes.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * One row as a string, so assertEquals on lists shows the whole difference at once.
     */
    private static String row(Date from, Date to, HitSource source, long hits, boolean consolidated) {
        return FORMAT.format(from) + " " + FORMAT.format(to) + " " + source + "=" + hits + (consolidated ? " consolidated" : "");
    }

    private static List<String> rows(Environment environment) throws Exception {
        // Ordering by dateFrom, then by the stored source ordinal, puts STANDARD (0) before RSS
        // (2) when both start together, as the first two expected rows need.
        List<Object[]> results = transaction(entityManager -> entityManager.createQuery(
                "SELECT h.dateFrom, h.dateTo, h.source, h.hits, h.consolidated FROM Hit h WHERE h.environment.id = :id ORDER BY h.dateFrom, h.source")
                .setParameter("id", environment.getId()).getResultList());
        List<String> rows = new ArrayList<String>();
        for (Object[] o : results) {
            rows.add(row((Date) o[0], (Date) o[1], (HitSource) o[2], (Long) o[3], (Boolean) o[4]));
        }
        return rows;
    }

    private static List<String> uids(List<Popularity> popularities) {
        List<String> uids = new ArrayList<String>();
        for (Popularity popularity : popularities) {
            uids.add(popularity.getObjectUid());
        }
        return uids;
    }

    /**
     * Each row goes in its own committed transaction with objectId fixed at 1, so the service
     * queries below see it.
     */
    private static void popularity(Environment environment, Class objectClass, String uid, Date from, Date to, long score) throws Exception {
        transaction(entityManager -> {
            entityManager.persist(new Popularity(environment, objectClass, 1L, uid, from, to, score));
            return null;
        });
    }

    @Test
    public void consolidatesOlderDaysDailyAndThisWeekHourly() throws Exception {
        // Seven rows: three on day -7, three on day -6 and one at today(0, 0).
        Environment environment = environment();
        store(environment, ITEM, environment, HitSource.STANDARD, 3, today(-7, 60));
        store(environment, ITEM, environment, HitSource.STANDARD, 4, today(-7, 13 * 60));
        store(environment, ITEM, environment, HitSource.RSS, 1, today(-7, 14 * 60));
        store(environment, ITEM, environment, HitSource.STANDARD, 2, today(-6, 70));
        store(environment, ITEM, environment, HitSource.STANDARD, 5, today(-6, 80));
        store(environment, ITEM, environment, HitSource.STANDARD, 1, today(-6, 300));
        store(environment, ITEM, environment, HitSource.STANDARD, 9, today(0, 0));
        // Consolidation is run three times and the expected rows stay the same, so a second or
        // third run must not add or double counts.
        for (int i = 0; i < 3; i++) {
            call(HitService.class, service -> {
                service.consolidateHits(environment);
                return null;
            });
        }
        // Day -7 becomes one daily row per source: STANDARD 3+4=7 and RSS 1. Day -6 becomes hourly
        // rows: the hits at minutes 70 and 80 fall in 60–120, giving 2+5=7, and the hit at 300
        // stays alone in 300–360. Today's row is expected untouched and not consolidated.
        assertEquals(Arrays.asList(
                row(today(-7, 0), today(-6, 0), HitSource.STANDARD, 7, true),
                row(today(-7, 0), today(-6, 0), HitSource.RSS, 1, true),
                row(today(-6, 60), today(-6, 120), HitSource.STANDARD, 7, true),
                row(today(-6, 300), today(-6, 360), HitSource.STANDARD, 1, true),
                row(today(0, 0), today(0, 5), HitSource.STANDARD, 9, false)), rows(environment));
    }

    @Test
    public void timerSkipsConsolidationWhenTheServerIsBusy() throws Exception {
        Environment environment = environment();
        store(environment, ITEM, environment, HitSource.STANDARD, 3, today(-9, 60));
        store(environment, ITEM, environment, HitSource.STANDARD, 4, today(-9, 120));
        // The static threshold is saved before lowering it, and restored in finally, so later
        // tests see the original value even when the assertion fails.
        int threshold = BaseHitService.MAX_PROCESS_THRESHOLD;
        try {
            BaseHitService.MAX_PROCESS_THRESHOLD = 1;
            call(HitService.class, service -> service.consolidateHits(new Date(), "0 0 3 * * ?", environment.getUid()));
            // With the threshold at 1, the timer entry point is expected to leave both rows
            // unconsolidated.
            assertEquals(2, rows(environment).size());
        } finally {
            BaseHitService.MAX_PROCESS_THRESHOLD = threshold;
        }
        // With the threshold restored, the same call merges 3+4=7 into one daily row from day -9
        // to day -8.
        call(HitService.class, service -> service.consolidateHits(new Date(), "0 0 3 * * ?", environment.getUid()));
        assertEquals(Arrays.asList(row(today(-9, 0), today(-8, 0), HitSource.STANDARD, 7, true)), rows(environment));
    }

    @Test
    public void mostPopularOfExactlyTheWindowHighestFirst() throws Exception {
        Environment environment = environment();
        Environment other = environment();
        Date dayStart = PopularityService.getDayStart();
        Date dayEnd = PopularityService.getDayEnd();
        popularity(environment, Environment.class, "a", dayStart, dayEnd, 5);
        popularity(environment, Environment.class, "b", dayStart, dayEnd, 9);
        popularity(environment, Environment.class, "c", dayStart, dayEnd, 1);
        popularity(environment, Environment.class, "shifted", today(0, 60), dayEnd, 70);
        popularity(environment, Environment.class, "week", PopularityService.getWeekStart(), dayEnd, 20);
        popularity(environment, Environment.class, "month", PopularityService.getMonthStart(), dayEnd, 30);
        popularity(environment, Hit.class, "other class", dayStart, dayEnd, 50);
        popularity(other, Environment.class, "other environment", dayStart, dayEnd, 60);
        // With a limit of 2, the result is b (9) then a (5). shifted (70), other class (50) and
        // other environment (60) are expected to be left out, because the window must match
        // exactly and the class and environment must be the same.
        assertEquals(Arrays.asList("b", "a"), uids(call(PopularityService.class, service -> service.getMostPopularToday(environment, Environment.class, 2))));
        // A limit of 0 is expected to return all three rows of the window, highest score first.
        assertEquals(Arrays.asList("b", "a", "c"), uids(call(PopularityService.class, service -> service.getMostPopularToday(environment, Environment.class, 0))));
        // A null limit still returns only the row whose window starts at the week start.
        assertEquals(Arrays.asList("week"), uids(call(PopularityService.class, service -> service.getMostPopularWeek(environment, Environment.class, null))));
        assertEquals(Arrays.asList("month"), uids(call(PopularityService.class, service -> service.getMostPopularMonth(environment, Environment.class, 5))));
    }

    @Test
    public void deletesOnlyLaterPopularitiesOfThatClassAndEnvironment() throws Exception {
        Environment environment = environment();
        Environment other = environment();
        popularity(environment, Environment.class, "before", today(-11, 0), today(-10, 0), 1);
        popularity(environment, Environment.class, "at", today(-10, 0), today(-9, 0), 1);
        popularity(environment, Environment.class, "after", today(-9, 0), today(-8, 0), 1);
        popularity(environment, Hit.class, "other class", today(-9, 0), today(-8, 0), 1);
        popularity(other, Environment.class, "other environment", today(-9, 0), today(-8, 0), 1);
        // The cut date equals the start of "at": "at" and "before" are expected to stay and only
        // "after" to go. The rows of the other class and the other environment must also stay,
        // even though they start on the same day as "after".
        call(PopularityService.class, service -> {
            service.deletePopularitiesFromDate(today(-10, 0), Environment.class, environment.getUid());
            return null;
        });
        // Both environments are read so the surviving row of the other environment is visible;
        // ORDER BY objectUid gives the alphabetical order asserted below.
        List<String> kept = transaction(entityManager -> entityManager.createQuery(
                "SELECT p.objectUid FROM Popularity p WHERE p.environment.id IN (:ids) ORDER BY p.objectUid")
                .setParameter("ids", Arrays.asList(environment.getId(), other.getId())).getResultList());
        assertEquals(Arrays.asList("at", "before", "other class", "other environment"), kept);
    }
}
