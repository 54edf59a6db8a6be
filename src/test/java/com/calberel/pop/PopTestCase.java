package com.calberel.pop;

import static com.calberel.example.Example.transaction;

import com.calberel.kiwi.Environment;
import com.calberel.example.Example;

import java.util.Calendar;
import java.util.Date;

/**
 * Helpers of the tests: each test works in environments of its own, made through the start.
 */
public abstract class PopTestCase {

    private static int count;

    protected static Environment environment() throws Exception {
        return Example.getEnvironment("test-" + System.nanoTime() + "-" + count++);
    }

    protected static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    /**
     * Today's midnight moved by that many days and minutes.
     */
    protected static Date today(int days, int minutes) {
        Calendar calendar = PopularityService.getDayStartCalendar();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * Writes a Hit row of the object for the five minutes from the date.
     */
    protected static Hit store(Environment environment, String objectClass, Environment object, HitSource source, long hits, Date from) throws Exception {
        Hit hit = new Hit();
        hit.setEnvironment(environment);
        hit.setObjectClass(objectClass);
        hit.setObjectId(object.getId());
        hit.setObjectUid(object.getUid());
        hit.setSource(source);
        hit.setHits(hits);
        hit.setDateFrom(from);
        hit.setDateTo(new Date(from.getTime() + 300000L));
        return transaction(entityManager -> {
            entityManager.persist(hit);
            return hit;
        });
    }
}
