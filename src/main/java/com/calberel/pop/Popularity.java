/*
 * Stores one precomputed score for an object of an environment over a dateFrom–dateTo window; it
 * is written through the full constructor and read back by popularity queries, which select rows
 * by environment, object class and exact window.
 */
package com.calberel.pop;

import com.calberel.kiwi.Environment;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The score of one object of an environment over the window dateFrom to dateTo.
 */
@Entity
public class Popularity implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Environment environment;

    /**
     * Holds a class name, not a Class, so queries match it as a string such as the name of
     * Environment.
     */
    private String objectClass;

    private Long objectId;

    private String objectUid;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateFrom;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateTo;

    private Long score;

    public Popularity() {
    }

    /**
     * Takes a Class and keeps only its getName(), so a null objectClass throws here.
     */
    public Popularity(Environment environment, Class objectClass, Long objectId, String objectUid, Date dateFrom, Date dateTo, Long score) {
        this.environment = environment;
        this.objectClass = objectClass.getName();
        this.objectId = objectId;
        this.objectUid = objectUid;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.score = score;
    }

    public String getObjectUid() {
        return objectUid;
    }
}
