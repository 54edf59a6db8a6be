/*
 * Tests the hit statistics of HitService and the HitSourceCounter value type. Each test stores
 * five-minute Hit rows in a fresh environment, then asks the service for counters or per-object
 * sums over a StatisticsFilter window. The filter's calendar field sets the interval size, and its
 * direction and interval count set which buckets come back. The expected strings fix bucket
 * starts, per-source counts and totals. The last two tests build counters straight from rows and
 * check their ordering, JSON and XML forms.
 */
package com.calberel.pop;

import static com.calberel.example.Example.call;
import static org.junit.Assert.assertEquals;

import com.calberel.kiwi.Environment;
import com.calberel.utils.domain.StatisticsFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatisticsTest extends PopTestCase {

    /**
     * Only stored as the object class of Hit rows; no class of that name has to exist.
     */
    private static final String ITEM = "a.b.LineItem";
    private static final String PAGE = "x.Page";

    /**
     * Bundles the four window settings every test needs; class-name and uid filters are set
     * afterwards on the returned object where a test needs them.
     */
    private static StatisticsFilter filter(int calendarField, Date start, boolean forward, int intervals) {
        StatisticsFilter filter = new StatisticsFilter();
        filter.setCalendarField(calendarField);
        filter.setStart(start);
        filter.setForward(forward);
        filter.setIntervals(intervals);
        return filter;
    }

    /**
     * Each counter as "class start: standard/fragment/rss=total", sorted.
     */
    private static List<String> counters(Environment environment, StatisticsFilter filter, Environment object) throws Exception {
        // Uses the default time zone, as the date helper's Calendar does, so a bucket start prints
        // with the same wall-clock fields it was built from.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<String> lines = new ArrayList<String>();
        for (HitSourceCounter counter : call(HitService.class, service -> service.getHitSourceCounters(environment, filter, object))) {
            lines.add(counter.getObjectClass() + " " + format.format(counter.getStart()) + ": " + counter.getStandardCount() + "/"
                    + counter.getFragmentCount() + "/" + counter.getRssCount() + "=" + counter.getTotalCount());
        }
        // Sorting makes the assertions independent of the order in which the service returns
        // counters.
        Collections.sort(lines);
        return lines;
    }

    /**
     * Three hourly buckets from 00:00 cover 00:00 to 03:00, so the PAGE hit at exactly 03:00 falls
     * outside. Empty hours still appear as 0/0/0=0 for each class. The 02:00 bucket sums RSS 3 and
     * STANDARD 5 into 5/0/3=8.
     */
    @Test
    public void hourlyForwardZeroFilledPerClass() throws Exception {
        Environment environment = environment();
        store(environment, ITEM, environment, HitSource.STANDARD, 2, date(2025, 3, 10, 0, 10));
        store(environment, ITEM, environment, HitSource.RSS, 3, date(2025, 3, 10, 2, 0));
        store(environment, ITEM, environment, HitSource.STANDARD, 5, date(2025, 3, 10, 2, 30));
        store(environment, PAGE, environment, HitSource.FRAGMENT, 4, date(2025, 3, 10, 1, 30));
        store(environment, PAGE, environment, HitSource.FRAGMENT, 9, date(2025, 3, 10, 3, 0));
        assertEquals(Arrays.asList(
                ITEM + " 2025-03-10 00:00: 2/0/0=2", ITEM + " 2025-03-10 01:00: 0/0/0=0", ITEM + " 2025-03-10 02:00: 5/0/3=8",
                PAGE + " 2025-03-10 00:00: 0/0/0=0", PAGE + " 2025-03-10 01:00: 0/4/0=4", PAGE + " 2025-03-10 02:00: 0/0/0=0"),
                counters(environment, filter(Calendar.HOUR_OF_DAY, date(2025, 3, 10, 0, 0), true, 3), null));
    }

    /**
     * Going back two days from the 12th gives buckets for the 10th and 11th. The RSS 7 at 00:00 on
     * the 12th lies at the start instant and is expected to be left out. The 23:50 hit still
     * counts on the 11th.
     */
    @Test
    public void dailyBackwardWithClassNameFilter() throws Exception {
        Environment environment = environment();
        store(environment, ITEM, environment, HitSource.STANDARD, 5, date(2025, 3, 10, 10, 0));
        store(environment, ITEM, environment, HitSource.RSS, 1, date(2025, 3, 11, 23, 50));
        store(environment, ITEM, environment, HitSource.RSS, 7, date(2025, 3, 12, 0, 0));
        store(environment, PAGE, environment, HitSource.STANDARD, 6, date(2025, 3, 11, 8, 0));
        StatisticsFilter filter = filter(Calendar.DATE, date(2025, 3, 12, 0, 0), false, 2);
        // The expected lines hold only LineItem counters, with no zero-filled Page rows, so this
        // text narrows the classes reported.
        filter.setClassNames("Item, ");
        assertEquals(Arrays.asList(ITEM + " 2025-03-10 00:00: 5/0/0=5", ITEM + " 2025-03-11 00:00: 0/0/1=1"),
                counters(environment, filter, null));
    }

    /**
     * March 10, 2025 is a Monday, so the two weekly buckets run from the 10th and from the 17th.
     * The hit at 23:00 on the 23rd still belongs to the second week, giving 6/1/0=7.
     */
    @Test
    public void weeklyFromMonday() throws Exception {
        Environment environment = environment();
        store(environment, ITEM, environment, HitSource.STANDARD, 2, date(2025, 3, 12, 9, 0));
        store(environment, ITEM, environment, HitSource.STANDARD, 6, date(2025, 3, 17, 0, 0));
        store(environment, ITEM, environment, HitSource.FRAGMENT, 1, date(2025, 3, 23, 23, 0));
        assertEquals(Arrays.asList(ITEM + " 2025-03-10 00:00: 2/0/0=2", ITEM + " 2025-03-17 00:00: 6/1/0=7"),
                counters(environment, filter(Calendar.WEEK_OF_YEAR, date(2025, 3, 10, 0, 0), true, 2), null));
    }

    /**
     * March 5 and March 31 both land in the March bucket, 4+1=5. The April 2 RSS hit forms the
     * April bucket.
     */
    @Test
    public void monthlyFromTheFirst() throws Exception {
        Environment environment = environment();
        store(environment, ITEM, environment, HitSource.STANDARD, 4, date(2025, 3, 5, 12, 0));
        store(environment, ITEM, environment, HitSource.STANDARD, 1, date(2025, 3, 31, 23, 0));
        store(environment, ITEM, environment, HitSource.RSS, 3, date(2025, 4, 2, 0, 0));
        assertEquals(Arrays.asList(ITEM + " 2025-03-01 00:00: 5/0/0=5", ITEM + " 2025-04-01 00:00: 0/0/3=3"),
                counters(environment, filter(Calendar.MONTH, date(2025, 3, 1, 0, 0), true, 2), null));
        // One month back from April 1 yields only the March bucket, so the April hit is not
        // counted.
        assertEquals(Arrays.asList(ITEM + " 2025-03-01 00:00: 5/0/0=5"),
                counters(environment, filter(Calendar.MONTH, date(2025, 4, 1, 0, 0), false, 1), null));
    }

    /**
     * All hits share the outer environment but name different objects, so the object argument and
     * the uid subquery each pick out one of them.
     */
    @Test
    public void pathFilterAndObjectForm() throws Exception {
        Environment environment = environment();
        Environment first = environment();
        Environment second = environment();
        store(environment, ITEM, first, HitSource.STANDARD, 2, date(2025, 3, 10, 10, 0));
        store(environment, ITEM, second, HitSource.STANDARD, 3, date(2025, 3, 10, 11, 0));
        StatisticsFilter filter = filter(Calendar.DATE, date(2025, 3, 10, 0, 0), true, 1);
        // Passing the second object keeps only its hit of 3.
        assertEquals(Arrays.asList(ITEM + " 2025-03-10 00:00: 3/0/0=3"), counters(environment, filter, second));
        // The subquery selects uids through a named parameter; here it matches the first object's
        // uid, leaving its 2 hits.
        filter.setUidSubQuery("SELECT uid FROM Environment WHERE uid LIKE :path", Collections.singletonMap("path", first.getUid()));
        assertEquals(Arrays.asList(ITEM + " 2025-03-10 00:00: 2/0/0=2"), counters(environment, filter, null));
    }

    /**
     * Over two days from the 10th, the STANDARD rows of the first object sum to 2+3=5, and RSS
     * stays a separate entry of 1. The PAGE hit of 8 on the 12th is outside the window.
     */
    @Test
    public void hitsByTypePerObjectAndSource() throws Exception {
        Environment environment = environment();
        Environment first = environment();
        Environment second = environment();
        store(environment, ITEM, first, HitSource.STANDARD, 2, date(2025, 3, 10, 10, 0));
        store(environment, ITEM, first, HitSource.STANDARD, 3, date(2025, 3, 11, 11, 0));
        store(environment, ITEM, first, HitSource.RSS, 1, date(2025, 3, 10, 12, 0));
        store(environment, PAGE, second, HitSource.FRAGMENT, 4, date(2025, 3, 10, 13, 0));
        store(environment, PAGE, second, HitSource.FRAGMENT, 8, date(2025, 3, 12, 13, 0));
        List<String> lines = new ArrayList<String>();
        for (Hit hit : call(HitService.class, service -> service.getHitsByType(environment, filter(Calendar.DATE, date(2025, 3, 10, 0, 0), true, 2)))) {
            lines.add(hit.getObjectClass() + " " + hit.getObjectId() + " " + hit.getObjectUid() + " " + hit.getSource() + "=" + hit.getHits());
        }
        Collections.sort(lines);
        assertEquals(Arrays.asList(ITEM + " " + first.getId() + " " + first.getUid() + " RSS=1", ITEM + " " + first.getId() + " " + first.getUid() + " STANDARD=5",
                PAGE + " " + second.getId() + " " + second.getUid() + " FRAGMENT=4"), lines);
    }

    /**
     * The rows are key, source and count arrays. The expected key is the last row's, and the
     * expected total 3 is the later STANDARD count 1 plus RSS 2, so the earlier STANDARD 4 is not
     * added in.
     */
    @Test
    public void counterFromRowsSortsByTotal() {
        HitSourceCounter counter = new HitSourceCounter(Arrays.asList(
                new Object[]{"first", HitSource.STANDARD, 4L}, new Object[]{"second", HitSource.RSS, 2L}, new Object[]{"third", HitSource.STANDARD, 1L}));
        assertEquals("third", counter.getKey());
        assertEquals(Long.valueOf(3), counter.getTotalCount());
        // A single FRAGMENT row of 10 gives the highest total.
        HitSourceCounter high = new HitSourceCounter(Collections.singletonList(new Object[]{"high", HitSource.FRAGMENT, 10L}));
        List<HitSourceCounter> counters = new ArrayList<HitSourceCounter>(Arrays.asList(counter, new HitSourceCounter("none"), high));
        // Natural ordering is expected to put the largest total first: high with 10, third with 3,
        // then none, built from a key alone.
        Collections.sort(counters);
        assertEquals(Arrays.asList("high", "third", "none"), Arrays.asList(counters.get(0).getKey(), counters.get(1).getKey(), counters.get(2).getKey()));
    }

    /**
     * One row per source gives counts 1, 2 and 4, so the total is 7. The JSON holds each count as
     * a string.
     */
    @Test
    public void counterAsJsonAndXml() throws Exception {
        HitSourceCounter counter = new HitSourceCounter(Arrays.asList(
                new Object[]{"key", HitSource.STANDARD, 1L}, new Object[]{"key", HitSource.FRAGMENT, 2L}, new Object[]{"key", HitSource.RSS, 4L}));
        assertEquals(new JSONObject("{key:'key',totalCount:'7',standardCount:'1',fragmentCount:'2',rssCount:'4'}").toString(),
                new JSONObject(counter.getJSONObject().toMap()).toString());
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element element = counter.getElement(document);
        assertEquals("HitSourceCounter", element.getTagName());
        StringBuilder text = new StringBuilder();
        // Concatenates every child element's name and text, so the assertion also fixes their
        // order and capitalised names.
        for (int i = 0; i < element.getChildNodes().getLength(); i++) {
            text.append(element.getChildNodes().item(i).getNodeName()).append('=').append(element.getChildNodes().item(i).getTextContent()).append(' ');
        }
        assertEquals("Key=key TotalCount=7 StandardCount=1 FragmentCount=2 RssCount=4 ", text.toString());
    }
}
