/* Stand-in for JBoss Seam 2, which no registry serves: only the members that this project calls. */
package org.jboss.seam.annotations;

import org.jboss.seam.ScopeType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Scope {
    ScopeType value();
}
