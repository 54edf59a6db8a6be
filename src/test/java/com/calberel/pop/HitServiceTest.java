/*
 * Exercises HitService's in-memory counters and totals: hits go through Example.call, one new
 * component and transaction each, and the counters are inspected straight in the JVM-wide
 * CacheHelper region "HitCounters". persistHits drains them into HIT rows, which are then counted
 * and totalled. Because the HIT table is shared by all tests, row counts are compared as
 * differences.
 */
package com.calberel.pop;

import static com.calberel.example.Example.call;
import static com.calberel.example.Example.transaction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calberel.example.Example;
import com.calberel.kiwi.Environment;
import com.calberel.utils.cache.CacheHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class HitServiceTest extends PopTestCase {

    /**
     * Each hit uses a new HitService, so the counts that counter() sees must outlive the instance
     * in the cache.
     */
    private static void hit(Environment environment, Environment object, HitSource source) throws Exception {
        call(HitService.class, service -> {
            service.hit(environment, object, source);
            return null;
        });
    }

    /**
     * Returns the row count over the whole table after persisting, not only the rows of this
     * environment.
     */
    private static Long persist(String environmentUid) throws Exception {
        call(HitService.class, service -> service.persistHits(300000L, environmentUid));
        return rows();
    }

    private static Long rows() throws Exception {
        return transaction(entityManager -> (Long) entityManager.createQuery("SELECT COUNT(h) FROM Hit h").getSingleResult());
    }

    /**
     * get reads without taking the key's lock, so a missing counter gives null instead of blocking
     * later callers. A plain new HitService is used only to build the key.
     */
    private static Long counter(Environment environment, Environment object, HitSource source) {
        Hit hit = (Hit) CacheHelper.getInstance().get("HitCounters", new HitService().getKey(environment, object, source));
        return hit == null ? null : hit.getHits();
    }

    @Test
    public void countsPersistsAndTotalsPerObjectAndSource() throws Exception {
        Environment environment = environment();
        Environment first = environment();
        Environment second = environment();
        // Four hits on three keys: first/STANDARD twice, first/RSS once, second/STANDARD once.
        hit(environment, first, HitSource.STANDARD);
        hit(environment, first, HitSource.STANDARD);
        hit(environment, first, HitSource.RSS);
        hit(environment, second, HitSource.STANDARD);
        assertEquals(Long.valueOf(2), counter(environment, first, HitSource.STANDARD));
        assertEquals(Long.valueOf(1), counter(environment, first, HitSource.RSS));
        assertNull(counter(environment, second, HitSource.RSS));

        long before = rows();
        // One row per non-zero counter: 3 rows for the 3 keys that were hit.
        assertEquals(before + 3, (long) persist(environment.getUid()));
        // After draining, the counter is still in the cache with 0 hits, not removed, so the
        // lookup gives 0 rather than null.
        assertEquals(Long.valueOf(0), counter(environment, first, HitSource.STANDARD));
        // Totals: 2+1+1=4 for the environment, 2+1=3 for first, 1 for second, and 0 for the
        // environment as an object, since it was never hit.
        assertEquals(Long.valueOf(4), call(HitService.class, service -> service.getTotalHits(environment)));
        assertEquals(Long.valueOf(3), call(HitService.class, service -> service.getTotalHits(environment, first)));
        assertEquals(Long.valueOf(1), call(HitService.class, service -> service.getTotalHits(environment, second)));
        assertEquals(Long.valueOf(0), call(HitService.class, service -> service.getTotalHits(environment, environment)));

        // the counters are now 0: no row is written
        assertEquals(before + 3, (long) persist(environment.getUid()));
    }

    @Test
    public void nullUidDrainsEveryKnownEnvironment() throws Exception {
        Environment first = environment();
        Environment second = environment();
        // Never persisted, so only its uid is set and no stored environment has it.
        Environment unknown = new Environment();
        unknown.setUid("unknown-" + System.nanoTime());
        hit(first, first, HitSource.FRAGMENT);
        hit(second, second, HitSource.RSS);
        hit(unknown, first, HitSource.STANDARD);
        persist(null);
        assertEquals(Long.valueOf(1), call(HitService.class, service -> service.getTotalHits(first)));
        assertEquals(Long.valueOf(1), call(HitService.class, service -> service.getTotalHits(second)));
        // Persisting with a null uid drains the stored environments, but the counter under the
        // unknown environment is expected to keep its 1.
        assertEquals(Long.valueOf(1), counter(unknown, first, HitSource.STANDARD));
    }

    @Test
    public void totalOverDaysLeavesOutEarlierRows() throws Exception {
        Environment environment = environment();
        store(environment, Environment.class.getName(), environment, HitSource.STANDARD, 5, today(0, 0));
        store(environment, Environment.class.getName(), environment, HitSource.STANDARD, 7, today(-1, 0));
        store(environment, Environment.class.getName(), environment, HitSource.STANDARD, 11, today(-2, 0));
        // Rows of 5, 7 and 11 on today, day -1 and day -2: one day gives 5, two days give 5+7=12,
        // and no limit gives 5+7+11=23.
        assertEquals(Long.valueOf(5), call(HitService.class, service -> service.getTotalHits(environment, 1)));
        assertEquals(Long.valueOf(12), call(HitService.class, service -> service.getTotalHits(environment, 2)));
        assertEquals(Long.valueOf(23), call(HitService.class, service -> service.getTotalHits(environment)));
    }

    @Test
    public void exampleCountsTheHitsOfItsInput() throws Exception {
        // A fresh uid makes Example.main create a new environment, so the printed total counts
        // only this input.
        String uid = "example-" + System.nanoTime();
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Four lines with one blank: main skips the blank line, so 3 hits are expected.
            System.setIn(new ByteArrayInputStream("STANDARD\nRSS\n\nFRAGMENT\n".getBytes()));
            System.setOut(new PrintStream(printed, true));
            Example.main(new String[]{uid});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // The captured output is the failure message, so a mismatch shows what main printed.
        assertTrue(printed.toString(), printed.toString().contains("Total hits of " + uid + ": 3"));
    }
}
