/*
 * A Hit row holds a count for one object and source; a live counter is built from the object by
 * the constructor, raised by increment and drained by clear, while stored rows also carry the
 * environment and a date range. increment, clear, getHits and setHits all hold the instance lock,
 * so reading, adding and resetting on one Hit never interleave. equals and hashCode use only the
 * object class, object uid and source.
 */
package com.calberel.pop;

import com.calberel.kiwi.Environment;
import com.calberel.utils.domain.PersistentObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * The hits of one object from one source over DATE_FROM to DATE_TO. In the cache it is the
 * running counter of one environment, object and source.
 */
@Entity
@Table(name = "HIT")
public class Hit implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "ENVIRONMENT_ID")
    private Environment environment;

    /**
     * Not mapped to a column, so it exists only in memory and is null on any Hit read back from
     * the database.
     */
    @Transient
    private String environmentUid;

    @Column(name = "OBJECT_CLASS")
    private String objectClass;

    @Column(name = "OBJECT_ID")
    private Long objectId;

    @Column(name = "OBJECT_UID")
    private String objectUid;

    @Column(name = "SOURCE")
    private HitSource source;

    /**
     * Starts at 0, so a new counter's first increment gives 1.
     */
    @Column(name = "HITS")
    private Long hits = 0L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_FROM")
    private Date dateFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_TO")
    private Date dateTo;

    @Column(name = "CONSOLIDATED")
    private boolean consolidated;

    public Hit() {
    }

    /**
     * Takes the runtime class name, so an instance of a subclass is keyed under the subclass; the
     * id is null while the object is not yet stored, and the date range and environment are left
     * unset.
     */
    public Hit(PersistentObject object, String environmentUid, HitSource source) {
        this.objectClass = object.getClass().getName();
        this.objectId = object.getId();
        this.objectUid = object.getUid();
        this.environmentUid = environmentUid;
        this.source = source;
    }

    /**
     * hits is a boxed Long, so hits++ reads, adds and boxes a new value; the lock keeps two
     * concurrent calls from losing one.
     */
    public synchronized void increment() {
        hits++;
    }

    /**
     * Returns the count and starts it again from 0.
     */
    public synchronized Long clear() {
        // Read and reset happen under the same lock as increment, so each increment lands either
        // in this return value or in the next clear. Example: at 5, clear returns 5 and leaves 0.
        Long count = hits;
        hits = 0L;
        return count;
    }

    /**
     * Hits of the same object class, uid and source are equal, whatever their dates and counts.
     */
    public boolean equals(Object o) {
        // Environment, id, counts and dates are left out, so Hits of the same object and source in
        // two environments compare equal.
        if (this == o) return true;
        if (!(o instanceof Hit)) return false;
        Hit hit = (Hit) o;
        return Objects.equals(objectClass, hit.objectClass) && Objects.equals(objectUid, hit.objectUid) && source == hit.source;
    }

    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal Hits share a hash.
        return Objects.hash(objectClass, objectUid, source);
    }

    // getters and setters

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public String getEnvironmentUid() {
        return environmentUid;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public String getObjectUid() {
        return objectUid;
    }

    public void setObjectUid(String objectUid) {
        this.objectUid = objectUid;
    }

    public HitSource getSource() {
        return source;
    }

    public void setSource(HitSource source) {
        this.source = source;
    }

    /**
     * Synchronized so a read never sees a value in the middle of increment or clear.
     */
    public synchronized Long getHits() {
        return hits;
    }

    public synchronized void setHits(Long hits) {
        this.hits = hits;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public void setConsolidated(boolean consolidated) {
        this.consolidated = consolidated;
    }
}
