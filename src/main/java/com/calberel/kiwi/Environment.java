/*
 * Environment entity whose id and uid come from PersistentObject.
 */
package com.calberel.kiwi;

import com.calberel.utils.domain.PersistentObject;

import javax.persistence.Entity;

@Entity
public class Environment extends PersistentObject {
}
