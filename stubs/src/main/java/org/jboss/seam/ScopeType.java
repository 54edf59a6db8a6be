/* Stand-in for JBoss Seam 2, which no registry serves: only the members that this project calls. */
package org.jboss.seam;

public enum ScopeType {
    EVENT
}
