/* Stand-in for JBoss Seam 2, which no registry serves: only the members that this project calls. */
package org.jboss.seam.async;

/**
 * The handle that an asynchronous method returns for its timer. Nothing here reads it.
 */
public class QuartzTriggerHandle {
}
