/*
 * Gives every mapped subclass an identity-generated id and a uid column; the id stays null until
 * the provider inserts the row.
 */
package com.calberel.utils.domain;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * What every stored object has: a generated id and a uid.
 */
@MappedSuperclass
public abstract class PersistentObject implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Set by callers through setUid; nothing here makes it unique or non-null.
     */
    private String uid;

    public Long getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
