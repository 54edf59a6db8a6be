package com.calberel.utils.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What a statistics request asks for: the classes, the start, the interval (a Calendar field), the
 * direction and number of intervals, and the path filter as a uid subquery with its parameters.
 */
public class StatisticsFilter implements Serializable {

    private String classNames;
    private Date start;
    private int calendarField = Calendar.DATE;
    private boolean forward = true;
    private int intervals = 1;
    private String uidSubQuery;
    private Map<String, Object> uidSubQueryParameters;

    /**
     * The comma-separated class names, trimmed; empty when there are none.
     */
    public List<String> getClassNamesAsList() {
        List<String> list = new ArrayList<String>();
        if (classNames != null) {
            for (String name : classNames.split(",")) {
                name = name.trim();
                if (!name.isEmpty()) {
                    list.add(name);
                }
            }
        }
        return list;
    }

    public void setClassNames(String classNames) {
        this.classNames = classNames;
    }

    public Calendar getStartCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(start);
        return calendar;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public int getCalendarField() {
        return calendarField;
    }

    public void setCalendarField(int calendarField) {
        this.calendarField = calendarField;
    }

    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public int getIntervals() {
        return intervals;
    }

    public void setIntervals(int intervals) {
        this.intervals = intervals;
    }

    public boolean isFilteredByPath() {
        return uidSubQuery != null;
    }

    public String getUidSubQuery() {
        return uidSubQuery;
    }

    public Map<String, Object> getUidSubQueryParameters() {
        return uidSubQueryParameters;
    }

    /**
     * Filters by path: a native query that selects the uids to keep, and the values of its named
     * parameters.
     */
    public void setUidSubQuery(String uidSubQuery, Map<String, Object> uidSubQueryParameters) {
        this.uidSubQuery = uidSubQuery;
        this.uidSubQueryParameters = uidSubQueryParameters;
    }
}
