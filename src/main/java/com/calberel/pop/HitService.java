/*
 * Runs scheduled maintenance for hit counting as the Seam component "hitService". persistHits
 * clears the in-memory counters filled by BaseHitService.hit and writes each non-zero count as a
 * Hit row covering the last interval. consolidateHits runs one base consolidation step, but only
 * when checkLoad finds the database lightly loaded. Both asynchronous entry points run in a new
 * transaction with a long timeout and return the injected timer handle.
 */
package com.calberel.pop;

import com.calberel.kiwi.Environment;
import com.calberel.utils.cache.CacheHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.jboss.annotation.ejb.TransactionTimeout;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.TransactionPropagationType;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalCron;
import org.jboss.seam.async.QuartzTriggerHandle;

@Name("hitService")
@Scope(ScopeType.EVENT)
public class HitService extends BaseHitService implements Serializable {

    @In(required = false)
    QuartzTriggerHandle timer;

    /**
     * The scheduler calls this with an expiration and a cron expression; interval is passed on as
     * the window length in milliseconds.
     */
    @Asynchronous
    @Transactional(TransactionPropagationType.REQUIRED)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @TransactionTimeout(3600000)
    public QuartzTriggerHandle persistHits(@Expiration Date when, @IntervalCron String cron, Long interval, String environmentUid) {
        persistHits(interval, environmentUid);
        return timer;
    }

    /**
     * The window ends at the current minute, with seconds and milliseconds zeroed, and starts
     * duration ms earlier. For example, duration 300000 at 10:07:42 gives 10:02:00 to 10:07:00. A
     * null environmentUid leaves the prefix empty, so every cached counter is processed.
     */
    public QuartzTriggerHandle persistHits(Long duration, String environmentUid) {
        log.info("Maintenance: Persisting Hits...");
        Environment environment = null;
        long totalHits = 0;
        String keyPrefix = "";
        if (environmentUid != null) {
            keyPrefix = keyPrefix + environmentUid + "_";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        Date end = calendar.getTime();
        calendar.setTimeInMillis(calendar.getTimeInMillis() - duration);
        Date start = calendar.getTime();
        List<String> keys = CacheHelper.getInstance().getKeys("HitCounters");
        Hit hit;
        Hit newHit;
        for (String key : keys) {
            // The prefix is uid + "_", which matches the start of keys built by getKey.
            if ((key != null) && key.startsWith(keyPrefix)) {
                hit = (Hit) CacheHelper.getInstance().get("HitCounters", key);
                if (hit != null) {
                    environment = environmentService.getEnvironmentByUid(hit.getEnvironmentUid());
                    // A counter whose environment cannot be found is not cleared, so its count
                    // stays in the cache.
                    if (environment != null) {
                        newHit = new Hit();
                        // The value returned by clear() becomes the row's count, and a zero count
                        // creates no row.
                        newHit.setHits(hit.clear());
                        if (newHit.getHits() > 0) {
                            newHit.setEnvironment(environment);
                            newHit.setObjectClass(hit.getObjectClass());
                            newHit.setObjectId(hit.getObjectId());
                            newHit.setObjectUid(hit.getObjectUid());
                            newHit.setSource(hit.getSource());
                            newHit.setDateFrom(start);
                            newHit.setDateTo(end);
                            entityManager.persist(newHit);
                            totalHits += newHit.getHits();
                        }
                    }
                }
            }
        }
        // Flushing pushes every insert to the database before the total is logged.
        entityManager.flush();
        log.info("Maintenance: Persisting Hits... DONE! (" + totalHits + " hits)");
        return timer;
    }

    @Asynchronous
    @Transactional(TransactionPropagationType.REQUIRED)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @TransactionTimeout(3600000)
    public QuartzTriggerHandle consolidateHits(@Expiration Date when, @IntervalCron String cron, String environmentUid) {
        // When the process list is at or above the threshold, this run does nothing and the work
        // waits for the next trigger.
        if (checkLoad()) {
            consolidateHits(environmentService.getEnvironmentByUid(environmentUid));
        }
        return timer;
    }

}
