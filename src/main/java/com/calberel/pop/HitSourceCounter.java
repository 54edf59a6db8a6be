/*
 * Tallies hit counts for one key by hit source and exposes them as JSON or as an XML element. Rows
 * of key, source and count are stored in the standard, fragment and RSS fields through setValue.
 * updateTotal must then run to refresh the sum, because setValue leaves totalCount unchanged.
 * Equality and hashing use only the key, while ordering uses the total. The optional start and end
 * dates are kept on the object but are not written to either output.
 */
package com.calberel.pop;

import com.calberel.utils.domain.APIUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HitSourceCounter implements Serializable, Comparable {

    private String key = "";
    private String objectClass = "";
    private Long totalCount = 0L;
    private Long standardCount = 0L;
    private Long fragmentCount = 0L;
    private Long rssCount = 0L;
    private Date start = null;
    private Date end = null;

    public HitSourceCounter() {
    }

    public HitSourceCounter(String key) {
        this();
        setKey(key);
    }

    /**
     * Each row's key overwrites the previous one, so the last row decides the key. Index 1 must
     * hold a HitSource and index 2 a Long, or the casts throw ClassCastException. An empty list
     * leaves the key empty and every count at zero.
     */
    public HitSourceCounter(List<Object[]> results) {
        this();
        // each row holds the key, the hit source and its count
        for (Object[] o : results) {
            key = "" + o[0];
            HitSource hitSource = (HitSource) o[1];
            Long value = (Long) o[2];
            setValue(hitSource, value);
        }
        updateTotal();
    }

    /**
     * Sources other than these three are ignored, and the total is not recalculated here.
     */
    public void setValue(HitSource hitSource, Long value) {
        if (hitSource == HitSource.STANDARD) {
            standardCount = value;
        } else if (hitSource == HitSource.FRAGMENT) {
            fragmentCount = value;
        } else if (hitSource == HitSource.RSS) {
            rssCount = value;
        }
    }

    /**
     * If setValue stored a null count, unboxing in this addition throws NullPointerException.
     */
    public void updateTotal() {
        // tally the total
        totalCount = standardCount + fragmentCount + rssCount;
    }

    public HitSourceCounter(List<Object[]> results, Date start, Date end) {
        this(results);
        setStart(start);
        setEnd(end);
    }

    public String toString() {
        return "HitSource";
    }

    /**
     * Only the key decides equality, which keeps equals consistent with hashCode whatever the
     * counts or dates are.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HitSourceCounter)) return false;
        HitSourceCounter hsc = (HitSourceCounter) o;
        return getKey().equals(hsc.getKey());
    }

    /**
     * The comparison is reversed so that higher totals sort first: totals of 9 and 5 put the 9
     * counter before the 5 one.
     */
    public int compareTo(Object obj) {
        HitSourceCounter other = (HitSourceCounter) obj;
        return other.getTotalCount().compareTo(getTotalCount());
    }

    public int hashCode() {
        return getKey().hashCode();
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("key", getKey());
        // Each count is written as a JSON string rather than a number.
        obj.put("totalCount", getTotalCount().toString());
        obj.put("standardCount", getStandardCount().toString());
        obj.put("fragmentCount", getFragmentCount().toString());
        obj.put("rssCount", getRssCount().toString());
        return obj;
    }

    /**
     * Builds the same key and four counts as child elements of a single HitSourceCounter element.
     */
    public Element getElement(Document document) {
        Element cellElement = document.createElement("HitSourceCounter");
        cellElement.appendChild(APIUtils.getElement(document, "Key", getKey()));
        cellElement.appendChild(APIUtils.getElement(document, "TotalCount", getTotalCount().toString()));
        cellElement.appendChild(APIUtils.getElement(document, "StandardCount", getStandardCount().toString()));
        cellElement.appendChild(APIUtils.getElement(document, "FragmentCount", getFragmentCount().toString()));
        cellElement.appendChild(APIUtils.getElement(document, "RssCount", getRssCount().toString()));
        return cellElement;
    }

    // getters and setters

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public Long getStandardCount() {
        return standardCount;
    }

    public Long getFragmentCount() {
        return fragmentCount;
    }

    public Long getRssCount() {
        return rssCount;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }
}
