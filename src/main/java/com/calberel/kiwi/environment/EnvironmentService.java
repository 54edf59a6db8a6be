/*
 * Looks up an Environment by its uid through the EntityManager placed in the entityManager field,
 * which the container fills by field name before any call.
 */
package com.calberel.kiwi.environment;

import com.calberel.kiwi.Environment;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("environmentService")
@Scope(ScopeType.EVENT)
public class EnvironmentService implements Serializable {

    @In(create = true)
    private transient EntityManager entityManager;

    /**
     * Returns null when no Environment has that uid.
     */
    public Environment getEnvironmentByUid(String uid) {
        // setMaxResults(1) caps the result at one row even when several environments share a uid;
        // with no ORDER BY, which of them comes back is left to the database.
        List<Environment> environments = entityManager.createQuery("FROM Environment e WHERE e.uid = :uid")
                .setParameter("uid", uid)
                .setMaxResults(1)
                .getResultList();
        // An empty result list gives null, so callers such as Example.getEnvironment must handle
        // that case and create the environment themselves.
        return environments.isEmpty() ? null : environments.get(0);
    }
}
